package com.tallaren.laguindia;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * The app's own display settings, read from resources.
 */
public class AdConfig {
	/** The name shown for a source id (a string resource), or the app's own name for -1. */
	public static String getAppName(Context context, int id) {
		return context.getString(id > 0 ? id : R.string.app_name);
	}

	/** The source id of the app's own name. */
	public static int getDefaultIndex(Context context) {
		return -1;
	}

	/** The colour a screen may give its window. */
	public static int getCustomWindowColor(Context context) {
		return ContextCompat.getColor(context, R.color.custom_window_color);
	}
}
