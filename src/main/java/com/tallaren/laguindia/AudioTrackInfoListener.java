/*
 * Track info callback for one AudioItem that replaces the owner's lookup dialog with the track
 * info dialog, taking title and description from the item and artist, album and year from the
 * TrackInfo.
 */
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
		// The lookup dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio528640.GET_TRACK_INFO_DIALOG_ID);

		owner.startBlink();

		owner.infoTitle = item.title;

		// A null TrackInfo still opens the dialog, with empty artist, album and year, as
		// AudioInfoFallbackTask does.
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

		// Shoutcast text is cleared on every path, and playback state is saved before the dialog
		// opens.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;

		owner.savePlaybackState();

		owner.mShowingTrackInfoDialog = true;
		owner.startRefreshAnimation();
		owner.showDialog(Audio528640.TRACK_INFO_DIALOG_ID);
	}
}
