package com.tallaren.laguindia;

import android.widget.Toast;

final class Audio528642ErrorRunnable implements Runnable {

    	final Audio528642 owner;

    	Audio528642ErrorRunnable(Audio528642 owner) {
    		this.owner = owner;
    	}

    	@Override
    	public final void run() {
    		// Dismisses the lookup dialog and reports the failure with a long toast instead of opening
    		// the track info dialog.
    		this.owner.removeDialog(Audio528642.DIALOG_GETTING_TRACK_INFO);
    		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    }
