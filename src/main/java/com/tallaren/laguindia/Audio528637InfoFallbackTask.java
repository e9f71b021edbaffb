/*
 * Runnable that shows track info built only from the item's title and description: it removes
 * dialog 3, stops blinking, blanks the other trackInfo fields, saves playback state and shows
 * dialog 2.
 */
package com.tallaren.laguindia;

final class Audio528637InfoFallbackTask
	implements Runnable
{
	final AudioItem item;
	final Audio528637 audio;

	Audio528637InfoFallbackTask(Audio528637 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.startRefreshProgress();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.savePlaybackState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
