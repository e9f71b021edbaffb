package com.tallaren.laguindia;

final class Audio528642TrackInfoListener implements TrackInfoListener {

    	final Audio528642 owner;
    	final AudioItem item;

    	Audio528642TrackInfoListener(Audio528642 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(final TrackInfo trackInfo) {
    		// The lookup dialog is dismissed before the track info dialog is shown with the details.
    		this.owner.removeDialog(Audio528642.DIALOG_GETTING_TRACK_INFO);

    		this.owner.stopBlinking();

    		this.owner.trackInfoTitle = this.item.title;

    		// Without track info, artist, album and year become empty strings rather than keeping
    		// values from an earlier track.
    		if (trackInfo != null) {
    			this.owner.trackInfoArtist = trackInfo.artist;
    			this.owner.trackInfoAlbum = trackInfo.album;
    			this.owner.trackInfoYear = trackInfo.year;
    		}
			else {
    			this.owner.trackInfoArtist = "";
    			this.owner.trackInfoAlbum = "";
    			this.owner.trackInfoYear = "";
    		}

    		this.owner.trackInfoShoutcast = "";
    		this.owner.trackInfoDescription = this.item.description;
    		this.owner.savePlaybackState();

    		// The flag is set before the track info dialog is shown.
    		this.owner.showingTrackInfo = true;
            this.owner.startRefreshAction();

    		this.owner.showDialog(Audio528642.DIALOG_TRACK_INFO);
    	}

    }
