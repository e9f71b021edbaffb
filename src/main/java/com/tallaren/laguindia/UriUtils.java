package com.tallaren.laguindia;

import android.net.Uri;

/**
 * Helpers that read links found on the app's pages.
 */
public class UriUtils {
	/** Links to one of the app's own screens use the andromo scheme and the screen's class as host. */
	public static boolean isAppLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** The link as shown to the user. */
	public static String getDisplayUrl(Uri uri) {
		return uri.toString();
	}

	/** The display URL without a trailing slash. */
	public static String formatDisplayUrl(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** The URI ACTION_DIAL takes for a tel: link: the link itself. */
	public static Uri getDialUri(Uri uri) {
		return uri;
	}

	/** Only the app's bundled pages stay in the WebView when links open outside. */
	public static boolean shouldLoadInWebView(Uri uri) {
		return "file".equals(uri.getScheme());
	}
}
