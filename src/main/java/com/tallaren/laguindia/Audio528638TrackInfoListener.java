/*
 * TrackInfoListener that fills audio's track fields from the item and the received TrackInfo,
 * using empty strings for artist, album and year when info is null. It then saves playback state,
 * starts the refresh spinner and shows dialog 2.
 */
package com.tallaren.laguindia;

final class Audio528638TrackInfoListener
	implements TrackInfoListener
{
	final AudioItem item;
	final Audio528638 audio;

	Audio528638TrackInfoListener(Audio528638 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackTitle = item.title;
		if (info != null)
		{
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.savePlaybackState();
		audio.showingTrackInfo = true;
		audio.startRefreshSpinner();
		audio.showDialog(2);
	}
}
