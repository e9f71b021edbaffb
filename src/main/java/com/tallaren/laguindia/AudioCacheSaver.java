package com.tallaren.laguindia;

import android.content.Intent;

/**
 * Writes the map that AudioCacheService keeps under FILENAME to that file in the app's files dir,
 * and answers SAVED or ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends CacheJobService {
	static final String BROADCAST = "com.tallaren.laguindia.AudioCacheSaver.broadcast.";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForegroundNow();
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		final AudioCacheMap map = AudioCacheService.getCache(fileName);
		runJob(startId, new Runnable() {
			@Override
			public void run() {
				String result = "ERROR";
				if (map != null) {
					try {
						map.writeTo(getFileStreamPath(fileName));
						result = "SAVED";
					} catch (Exception e) {
						// ERROR
					}
				}
				send(new Intent(BROADCAST + result).putExtra(EXTRA + "FILENAME", fileName));
			}
		});
		return START_NOT_STICKY;
	}
}
