package com.tallaren.laguindia;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records in a cache index file other than the current one that KEY is downloaded at PATH, then
 * saves that file. Answers SAVED (every received extra echoed) or ERROR (KEY). Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends CacheJobService {
	static final String ACTION_SET_DOWNLOADED = "com.tallaren.laguindia.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST = "com.tallaren.laguindia.AudioCacheUpdater.broadcast.";

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		startForegroundNow();
		final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		final String path = intent.getStringExtra(EXTRA + "PATH");
		final boolean valid = ACTION_SET_DOWNLOADED.equals(intent.getAction()) && !isEmpty(fileName) && !isEmpty(key)
				&& !isEmpty(path);
		// A map that AudioCacheService holds may have its listeners attached: it is changed here, on
		// the main thread. A map read from its file is changed on the worker.
		final AudioCacheMap held = valid ? AudioCacheService.getCache(fileName) : null;
		if (held != null) {
			setDownloaded(held, key, path);
		}
		runJob(startId, new Runnable() {
			@Override
			public void run() {
				boolean saved = false;
				if (valid) {
					try {
						File file = getFileStreamPath(fileName);
						AudioCacheMap map = held;
						if (map == null) {
							try {
								map = AudioCacheMap.readFrom(file);
							} catch (FileNotFoundException e) {
								map = new AudioCacheMap(null);
							}
							setDownloaded(map, key, path);
						}
						map.writeTo(file);
						saved = true;
					} catch (Exception e) {
						// ERROR
					}
				}
				send(saved ? new Intent(BROADCAST + "SAVED").putExtras(intent)
						: new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "KEY", key));
			}
		});
		return START_NOT_STICKY;
	}

	private static void setDownloaded(AudioCacheMap map, String key, String path) {
		map.setFilePath(key, path);
		map.setComplete(key, true);
		map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
	}

	private static boolean isEmpty(String s) {
		return (s == null) || s.isEmpty();
	}
}
