package com.tallaren.laguindia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Helpers that hand links to other apps.
 */
public class IntentUtils {
	/** The URL of the store this build is published in besides Google Play and Amazon; null for none. */
	static final String ALTERNATIVE_MARKET_URL = null;

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The Amazon Appstore id for a Google Play "details?id=..." sublink; "" for any other. */
	public static String getAmazonAppId(String sublink) {
		return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
	}

	public static boolean isAlternativeMarket() {
		return ALTERNATIVE_MARKET_URL != null;
	}

	public static String getAlternativeMarketUrl(Context context, String sublink) {
		return isAlternativeMarket() ? ALTERNATIVE_MARKET_URL + sublink : null;
	}

	/** Opens uri in the app that handles it, or webUrl when none does. */
	public static void openUrlWithFallback(Context context, String uri, String webUrl) {
		try {
			view(context, uri);
		} catch (ActivityNotFoundException e) {
			view(context, webUrl);
		}
	}

	private static void view(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
