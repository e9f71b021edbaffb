package com.tallaren.laguindia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {
	static LocalBroadcastManager localBroadcastManager;
	static AudioServiceReceiver audioServiceReceiver;
	/** Set while waiting for the next pause event, which includes the current play item details. */
	static boolean awaitingPausedItem = false;
	static AudioItem currentAudioItem;

	/**
	 * Acts only on STATE_CHANGED broadcasts. It records the current item from the first Paused
	 * event after awaitingPausedItem is set.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ((intent == null) || !"com.tallaren.laguindia.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				// Unexpected or invalid broadcast action
				return;
			}
			// Handle the PlaybackState (extra) provided in the intent
			String stateStr = intent.getStringExtra("com.tallaren.laguindia.extra.STATE");
			// The state extra must name a PlaybackState constant, because valueOf throws for any
			// other string.
			switch (AudioService.PlayerState.valueOf(stateStr)) {
				case Playing:
				case Preparing:					
				case Stopped:
					// Other states are ignored
					break;
				
				// Only Paused carries the current item this helper records.
				case Paused:
					// Record the current item once, when waiting for it
					if (awaitingPausedItem) {
						currentAudioItem = intent.getParcelableExtra("com.tallaren.laguindia.extra.CURRENT_ITEM");
						awaitingPausedItem = false;
					}

					break;
			}
		}
	}
}
