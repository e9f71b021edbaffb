package com.tallaren.laguindia;

import android.net.Uri;

/**
 * Helpers that prepare links before another app opens them.
 */
public class UriHelper {
	/** The numbers the callers pass are kept as written and not decoded: the link is returned unchanged. */
	public static Uri withFlags(Uri uri, int flags) {
		return uri;
	}

	/** The link with its scheme in lower case, as intent filters match it. */
	public static Uri fixExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
