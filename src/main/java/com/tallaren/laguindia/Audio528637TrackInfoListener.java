/*
 * TrackInfoListener that fills audio's trackInfo fields from the item and the received TrackInfo,
 * using empty strings for artist, album and year when info is null. It then saves playback state,
 * marks track info as shown, starts progress refresh and shows dialog 2.
 */
package com.tallaren.laguindia;

final class Audio528637TrackInfoListener
	implements TrackInfoListener
{
	final AudioItem item;
	final Audio528637 audio;

	Audio528637TrackInfoListener(Audio528637 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.savePlaybackState();
		audio.showingTrackInfo = true;
		audio.startRefreshProgress();
		audio.showDialog(2);
	}
}
