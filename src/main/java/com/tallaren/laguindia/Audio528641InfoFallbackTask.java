/*
 * A Runnable that swaps the getting-track-info dialog for the info dialog when no track details
 * are available. It blanks the artist, album, year and Shoutcast fields and keeps only the item's
 * title and description.
 */
package com.tallaren.laguindia;

final class Audio528641InfoFallbackTask implements Runnable
	{
	final Audio528641 audio;
	final AudioItem item;
	
	Audio528641InfoFallbackTask(Audio528641 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() 
		{
		audio.removeDialog(Audio528641.DIALOG_GETTING_TRACK_INFO);
		audio.dismissStreamErrorToast();
		audio.setAudioPlayStatusIcon();
		// No track info: show the item's own title and description only.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Called only after every track info field is assigned, so the layout is prepared from
		// this item's values.
		audio.prepareTrackInfoLayout();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio528641.DIALOG_INFO);
		}
	
	} // end class Audio528641InfoFallbackTask
