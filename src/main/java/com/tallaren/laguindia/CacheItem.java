package com.tallaren.laguindia;

/**
 * One entry of the audio cache index: the cached file of an audio URL and its status. The fields
 * are written under the lock of the owning {@link AudioCacheMap} and read by the screens from any
 * thread.
 */
public class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** The download is complete and the file at filePath holds it. */
	public volatile boolean pinned;
	/** The full path of the cached file; null before a file name is given. */
	public volatile String filePath;
	public volatile CacheState state = CacheState.NONE;
	/** The saved playback position, in ms. */
	public volatile int progress;

	/** A blank entry, given instead of null when there is no entry or no map. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.pinned = pinned;
		item.filePath = filePath;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
