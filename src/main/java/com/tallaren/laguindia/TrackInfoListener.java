package com.tallaren.laguindia;

/** The result of a tag lookup, delivered on the UI thread. */
public interface TrackInfoListener {
	/** info is null when the file could not be read or holds no tags. */
	void onTrackInfo(TrackInfo info);
}
