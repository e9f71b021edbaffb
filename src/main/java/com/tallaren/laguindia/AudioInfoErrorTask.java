package com.tallaren.laguindia;

import android.widget.Toast;

final class AudioInfoErrorTask
	implements Runnable
{
	private final Audio528640 owner;

	//----------------------------------------------------------------------------------------------
	AudioInfoErrorTask(Audio528640 audio528640)
	{
		owner = audio528640;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void run()
	{
		// Only the lookup dialog is removed here. No info dialog is shown, just the toast.
		owner.removeDialog(Audio528640.GET_TRACK_INFO_DIALOG_ID);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
