package com.tallaren.laguindia;

final class Audio528639TrackInfoListener
    implements TrackInfoListener
{

  final Audio528639 this$0;
  final AudioItem val$item;

  Audio528639TrackInfoListener(Audio528639 audio, AudioItem audioitem)
  {
    this.this$0 = audio;
    this.val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed first. Dialog 2 is shown last, after showingTrackInfo is set.
    this$0.removeDialog(3);
    this$0.stopBlinking();
    this$0.trackInfoTitle = val$item.title;
    // With no track info, artist, album and year become empty. Title and description always come
    // from the item.
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.savePlaybackState();
    this$0.showingTrackInfo = true;
    this$0.updateRefreshItem();
    this$0.showDialog(2);
  }
}
