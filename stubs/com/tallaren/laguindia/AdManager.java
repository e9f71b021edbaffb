package com.tallaren.laguindia;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ads are shown.
 */
public class AdManager {
	public static void loadAds() {
	}

	public static void resume() {
	}
}
