package com.tallaren.laguindia.ads;

/**
 * Stand-in for the ad service's settings, which are not rebuilt here: no ads are shown.
 */
public class AdSettings {
	/** The ad type. */
	public static int type;
}
