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
			openUrl(context, uri);
		} catch (ActivityNotFoundException e) {
			openUrl(context, webUrl);
		}
	}

	/** Opens url in the app that handles it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Opens the app's screen that an app link names (see UriUtils.isAppLink); false when there is none. */
	public static boolean openAppLink(Context context, Uri uri) {
		try {
			context.startActivity(new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost()));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** The intent that writes a message to the number of a link whose scheme is sms or smsto; ACTION_SENDTO takes both. */
	public static Intent createMessageIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
