package com.tallaren.laguindia;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * The app's own display settings, read from resources.
 */
public class AdConfig {
	/** The colour a screen may give its window. */
	public static int getCustomWindowColor(Context context) {
		return ContextCompat.getColor(context, R.color.custom_window_color);
	}
}
