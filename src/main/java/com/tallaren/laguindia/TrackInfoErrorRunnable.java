/*
 * A Runnable that closes the getting-track-info dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.tallaren.laguindia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
	{
	final Audio528641 audio;
	
	TrackInfoErrorRunnable(Audio528641 audio)
	{
		this.audio = audio;
	}

	@Override
	public void run() 
		{
		audio.removeDialog(Audio528641.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
	} // end class TrackInfoErrorRunnable
