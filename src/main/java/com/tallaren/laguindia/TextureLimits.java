package com.tallaren.laguindia;

/**
 * The largest bitmap size the hardware canvas allows, written on the first hardware-accelerated
 * draw of a MaxTextureSizeLinearLayout; 0 until then.
 */
public class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;
}
