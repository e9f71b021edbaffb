/*
 * When track info arrives, it clears dialog 3 and stops blinking. It copies the item's title and
 * description, plus any artist, album and year, into the Audio528639 fields, saves playback state
 * and then shows dialog 2.
 */
package com.tallaren.laguindia;

final class Audio528639TrackInfoListener
    implements TrackInfoListener
{

  final Audio528639 audio;
  final AudioItem item;

  Audio528639TrackInfoListener(Audio528639 audio, AudioItem audioitem)
  {
    this.audio = audio;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    audio.removeDialog(3);
    audio.stopBlinking();
    audio.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else
    {
      // With no track info, the fields are set to empty strings, so dialog 2 does not show values
      // left from an earlier track.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.savePlaybackState();
    audio.showingTrackInfo = true;
    audio.updateRefreshItem();
    audio.showDialog(2);
  }
}
