package com.tallaren.laguindia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the audio cache's helper services: runs each start's job in turn on one worker thread,
 * answers through LocalBroadcastManager, and stops once the job of the latest start is done.
 */
abstract class CacheJobService extends Service {
	static final String EXTRA = "com.tallaren.laguindia.extra.";
	/** The channel AudioCacheService creates. */
	static final String CHANNEL = "audio_cache";

	final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private boolean foreground;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	/** Runs the job on the worker thread, then stops the service unless a later start came in. */
	void runJob(final int startId, final Runnable job) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					job.run();
				} finally {
					main.post(new Runnable() {
						@Override
						public void run() {
							if (stopSelfResult(startId) && foreground) {
								foreground = false;
								stopForeground(true);
							}
						}
					});
				}
			}
		});
	}

	/** Sends a reply to AudioCacheService (its filters ask for CATEGORY_DEFAULT). */
	void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Services started with startForegroundService call it at once from onStartCommand. */
	void startForegroundNow() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (manager.getNotificationChannel(CHANNEL) == null)) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(this, CHANNEL)
				.setContentTitle(getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(R.id.audio_cache_notification, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			startForeground(R.id.audio_cache_notification, notification);
		}
		foreground = true;
	}
}
