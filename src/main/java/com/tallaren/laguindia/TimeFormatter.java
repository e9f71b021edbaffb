package com.tallaren.laguindia;

/**
 * Formats a playback position or duration.
 */
public class TimeFormatter {
	/** Milliseconds as m:ss; "0:00" for none. */
	public static String format(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
