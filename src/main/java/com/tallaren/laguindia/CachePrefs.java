package com.tallaren.laguindia;

import android.content.Context;

import java.io.File;

/**
 * The app's own settings for the offline audio cache, read from resources (bools.xml). Until
 * {@link #init} has been given a context, both settings answer true.
 */
public final class CachePrefs {
	private static volatile Context context;

	private CachePrefs() {
	}

	/** Keeps the application context; AudioCacheService calls it when it is created. */
	static void init(Context anyContext) {
		context = anyContext.getApplicationContext();
	}

	/** Downloaded audio is kept in the cache. */
	public static boolean isCachingEnabled() {
		Context c = context;
		return (c == null) || c.getResources().getBoolean(R.bool.caching_enabled);
	}

	/** QUEUED downloads may be handed to the downloader again. */
	public static boolean isAutoDownloadEnabled() {
		Context c = context;
		return (c == null) || c.getResources().getBoolean(R.bool.auto_download_enabled);
	}

	/** The directory of the cached audio files, inside the app's files dir. */
	static String getCacheDirectory() {
		Context c = context;
		File base = (c != null) ? c.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
		return new File(base, "audio_cache").getPath();
	}
}
