package com.tallaren.laguindia;

import android.content.Context;

/**
 * The audio screens' playback settings.
 */
public class PodcastPreferences {
	/** The app plays every track through its own player, streaming what is not downloaded. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
