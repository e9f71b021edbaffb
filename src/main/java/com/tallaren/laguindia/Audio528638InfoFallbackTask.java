/*
 * Runnable that shows track info built only from the item's title and description: it removes
 * dialog 3, stops blinking, blanks the other track fields, saves playback state and shows dialog
 * 2.
 */
package com.tallaren.laguindia;

final class Audio528638InfoFallbackTask
	implements Runnable
{
	final AudioItem item;
	final Audio528638 audio;

	Audio528638InfoFallbackTask(Audio528638 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.startRefreshSpinner();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.savePlaybackState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
