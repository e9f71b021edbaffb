package com.tallaren.laguindia;

/**
 * A tag lookup with its failure and finish events, on the UI thread: onMetadata or
 * onMetadataFailed, then always onMetadataFinished. uri is null for an asset.
 */
public interface MetadataResultListener {
	/** metadata is null when the file holds no tags. */
	void onMetadata(String uri, TrackInfo metadata);

	void onMetadataFailed(String uri, Exception e);

	void onMetadataFinished();
}
