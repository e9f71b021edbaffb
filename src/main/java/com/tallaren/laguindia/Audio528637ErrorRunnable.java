/*
 * Runnable that removes dialog 3 from the given Audio528637 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.tallaren.laguindia;

import android.widget.Toast;

final class Audio528637ErrorRunnable
	implements Runnable
{
	final Audio528637 audio;

	Audio528637ErrorRunnable(Audio528637 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
