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

		Audio528640.access$5300(owner);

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

		Audio528640.access$5100(owner);

		owner.showingTrackInfo = true;
		Audio528640.access$5500(owner);
		owner.showDialog(2);
	}
}
