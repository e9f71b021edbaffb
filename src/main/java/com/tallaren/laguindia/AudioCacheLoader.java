package com.tallaren.laguindia;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads a cache index file from the app's files dir, puts the map in AudioCacheService's static
 * cache under the file name, and answers LOADED, FILE_NOT_FOUND or ERROR (each with FILENAME and
 * MERGE_AND_DELETE echoed).
 */
public class AudioCacheLoader extends CacheJobService {
	static final String BROADCAST = "com.tallaren.laguindia.AudioCacheLoader.broadcast.";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		final boolean merge = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
		runJob(startId, new Runnable() {
			@Override
			public void run() {
				AudioCacheMap map = null;
				String result = "ERROR";
				try {
					map = AudioCacheMap.readFrom(getFileStreamPath(fileName));
					result = "LOADED";
				} catch (FileNotFoundException e) {
					result = "FILE_NOT_FOUND";
				} catch (Exception e) {
					// unreadable, or no usable name: ERROR
				}
				final AudioCacheMap loaded = map;
				final Intent reply = new Intent(BROADCAST + result).putExtra(EXTRA + "FILENAME", fileName)
						.putExtra(EXTRA + "MERGE_AND_DELETE", merge);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null) {
							// AudioCacheService finds the result only through getCache
							AudioCacheService.putCache(fileName, loaded);
						}
						send(reply);
					}
				});
			}
		});
		return START_NOT_STICKY;
	}
}
