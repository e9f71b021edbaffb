/*
 * Receives a TrackInfo result for an AudioItem and swaps the getting-track-info dialog for the
 * info dialog. It fills the activity's track info fields from the result and from the item.
 */
package com.tallaren.laguindia;

final class AudioItemInfoCallback implements TrackInfoListener
	{
	final Audio528641 audio;
	final AudioItem item;
	
	AudioItemInfoCallback(Audio528641 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) 
	{
		audio.removeDialog(Audio528641.DIALOG_GETTING_TRACK_INFO);
		audio.dismissStreamErrorToast();
		// Set the currently-playing track info values:
		audio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings, so the item's title and
		// description still show without stale values.
		if (trackInfo != null)
			{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
			}
		else
			{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoLayout();
		audio.showingTrackInfo = true;
		audio.setAudioPlayStatusIcon();
		audio.showDialog(Audio528641.DIALOG_INFO);
	}
	
	} // end class AudioItemInfoCallback
