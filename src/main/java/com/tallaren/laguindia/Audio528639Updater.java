package com.tallaren.laguindia;

final class Audio528639Updater implements Runnable
{

  final Audio528639 this$0;
  final AudioItem val$item;

  Audio528639Updater(Audio528639 audio, AudioItem audioitem)
  {
    this.this$0 = audio;
    this.val$item = audioitem;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as the track-info callback, but with no track info, so artist, album,
    // year and shoutcast are empty.
    this$0.removeDialog(3);
    this$0.stopBlinking();
    this$0.updateRefreshItem();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.savePlaybackState();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
