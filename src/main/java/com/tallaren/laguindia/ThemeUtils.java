package com.tallaren.laguindia;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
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

	public static Resources.Theme getTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The background colour of a theme, such as the toolbar theme. */
	public static int getThemeBackgroundColor(Context context, int themeRes) {
		TypedArray colors = context.obtainStyledAttributes(themeRes, new int[] { android.R.attr.colorBackground });
		int color = colors.getColor(0, 0);
		colors.recycle();
		return color;
	}

	/** The colour of text and icons on that theme's toolbar. */
	public static int getPrimaryTextColor(Context themed) {
		return getPrimaryTextColor(themed.getTheme());
	}

	public static int getPrimaryTextColor(Resources.Theme theme) {
		TypedArray colors = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = colors.getColor(0, 0xFFFFFFFF);
		colors.recycle();
		return color;
	}

	/** The colour of text and icons on that background: white on dark, black on light. */
	public static int getPrimaryTextColor(int background) {
		return ColorUtils.calculateLuminance(background) < 0.5 ? 0xFFFFFFFF : 0xFF000000;
	}

	/** The primary colour at half strength, for indicators that are off. */
	public static int getSecondaryColor(int background, int primary) {
		return (primary & 0x00FFFFFF) | 0x80000000;
	}

	public static int getSecondaryColor(Context themed, int primary) {
		return getSecondaryColor(0, primary);
	}

	public static int getSecondaryColor(Resources.Theme theme, int primary) {
		return getSecondaryColor(0, primary);
	}
}
