package com.tallaren.laguindia;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the screen's theme.
 */
public class ThemeUtils {
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/** The resource an attribute points to; 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context wrapTheme(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The colour of text and icons on that theme's toolbar. */
	public static int getPrimaryTextColor(Context themed) {
		TypedArray colors = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = colors.getColor(0, 0xFFFFFFFF);
		colors.recycle();
		return color;
	}

	/** The primary colour at half strength, for indicators that are off. */
	public static int getSecondaryColor(Context themed, int primary) {
		return (primary & 0x00FFFFFF) | 0x80000000;
	}

	/** The background colour of that theme. */
	public static int getThemeBackgroundColor(Context context, int themeRes) {
		TypedArray colors = context.obtainStyledAttributes(themeRes, new int[] { android.R.attr.colorBackground });
		int color = colors.getColor(0, 0xFF000000);
		colors.recycle();
		return color;
	}

	/** Black or white, whichever stands out on that background. */
	public static int getPrimaryTextColor(int background) {
		int r = (background >> 16) & 0xFF, g = (background >> 8) & 0xFF, b = background & 0xFF;
		return r * 299 + g * 587 + b * 114 > 128000 ? 0xFF000000 : 0xFFFFFFFF;
	}

	/** The primary colour at half strength, for indicators that are off. */
	public static int getSecondaryColor(int background, int primary) {
		return (primary & 0x00FFFFFF) | 0x80000000;
	}
}
