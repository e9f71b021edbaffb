package com.tallaren.laguindia;

/**
 * Marker for the audio cache's listeners; AudioCacheService is one.
 */
public interface AudioCacheListener {
	/** Told of every change of an entry's status. */
	interface AudioCacheStatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
}
