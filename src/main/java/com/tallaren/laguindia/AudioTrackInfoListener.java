package com.tallaren.laguindia;

final class AudioTrackInfoListener
	implements TrackInfoListener
{
	private final Audio528640 owner;
	private final AudioItem item;

	//----------------------------------------------------------------------------------------------
	AudioTrackInfoListener(Audio528640 audio528640, AudioItem audioItem)
	{
		owner = audio528640;
		item = audioItem;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		owner.startBlink();

		owner.infoTitle = item.title;

		// When there is no track info, the fields are set to empty strings rather than null, so
		// nothing is left over from an earlier track.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		// The shoutcast field is always cleared for tracks.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;

		owner.savePlaybackState();

		owner.mShowingTrackInfoDialog = true;
		owner.startRefreshAnimation();
		owner.showDialog(2);
	}
}
