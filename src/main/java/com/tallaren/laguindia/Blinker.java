package com.tallaren.laguindia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread, every half second, while started.
 */
public class Blinker {
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public Blinker(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		stop();
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
