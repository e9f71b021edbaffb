package com.tallaren.laguindia;

import android.widget.Toast;

final class Audio528642ErrorRunnable implements Runnable {

    	final Audio528642 owner;

    	Audio528642ErrorRunnable(Audio528642 owner) {
    		this.owner = owner;
    	}

    	@Override
    	public final void run() {
    		// Dismisses dialog 3 and reports the failure with a long toast instead of opening
    		// dialog 2.
    		this.owner.removeDialog(Audio528642.DIALOG_GETTING_TRACK_INFO);
    		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    }
