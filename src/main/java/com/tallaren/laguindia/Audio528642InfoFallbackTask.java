/*
 * Shows the track info dialog with only the item's own details when no fetched details are
 * available. It dismisses the lookup dialog, stops the blinking, starts the refresh action, fills
 * the title and description from the item, blanks the other fields, saves playback state and opens
 * the dialog.
 */
package com.tallaren.laguindia;

final class Audio528642InfoFallbackTask implements Runnable {

    	final Audio528642 owner;
    	final AudioItem item;

    	Audio528642InfoFallbackTask(Audio528642 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		this.owner.removeDialog(Audio528642.DIALOG_GETTING_TRACK_INFO);

    		this.owner.stopBlinking();
            this.owner.startRefreshAction();

    		this.owner.trackInfoTitle = this.item.title;
    		this.owner.trackInfoArtist = "";
    		this.owner.trackInfoAlbum = "";
    		this.owner.trackInfoYear = "";
    		this.owner.trackInfoShoutcast = "";
    		this.owner.trackInfoDescription = this.item.description;
    		this.owner.savePlaybackState();

    		this.owner.showingTrackInfo = true;
    		this.owner.showDialog(Audio528642.DIALOG_TRACK_INFO);
    	}

    }
