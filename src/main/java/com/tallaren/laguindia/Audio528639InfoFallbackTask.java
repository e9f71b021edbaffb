/*
 * Closes dialog 3, stops the blinking and shows dialog 2 with track info built from the item's
 * title and description alone, leaving the other info fields blank.
 */
package com.tallaren.laguindia;

final class Audio528639InfoFallbackTask implements Runnable
{

  final Audio528639 audio;
  final AudioItem item;

  Audio528639InfoFallbackTask(Audio528639 audio, AudioItem audioitem)
  {
    this.audio = audio;
    this.item = audioitem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.stopBlinking();
    audio.updateRefreshItem();
    audio.trackInfoTitle = item.title;
    // Empty strings, not null, overwrite whatever an earlier track left in these fields.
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
