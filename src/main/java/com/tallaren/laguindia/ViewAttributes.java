package com.tallaren.laguindia;

/**
 * Attribute sets that the app's views read by index.
 */
public class ViewAttributes {
	public static class Styleable {
		/** adjustMode, heightRatio, parentId, widthRatio: indices 0 to 3. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
