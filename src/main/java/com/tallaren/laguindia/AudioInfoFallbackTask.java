/*
 * Runnable that swaps the owner's lookup dialog for the track info dialog using only the
 * AudioItem's own title and description: artist, album, year and shoutcast fields are blanked,
 * playback state is saved, and the showing flag is set before the dialog is requested.
 */
package com.tallaren.laguindia;

final class AudioInfoFallbackTask implements Runnable
{
	private final Audio528640 owner;
	private final AudioItem item;

	//----------------------------------------------------------------------------------------------
	AudioInfoFallbackTask(Audio528640 audio528640, AudioItem audioItem)
	{
		owner = audio528640;
		item = audioItem;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void run()
	{
		owner.removeDialog(Audio528640.GET_TRACK_INFO_DIALOG_ID);
		owner.startBlink();
		owner.startRefreshAnimation();

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;

		owner.savePlaybackState();

		owner.mShowingTrackInfoDialog = true;
		owner.showDialog(Audio528640.TRACK_INFO_DIALOG_ID);
	}
}
