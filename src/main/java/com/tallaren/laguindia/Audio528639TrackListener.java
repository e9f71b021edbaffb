package com.tallaren.laguindia;

final class Audio528639TrackListener implements Fetcher.Listener
{

  final Audio528639 this$0;
  final AudioItem val$item;

  Audio528639TrackListener(Audio528639 audio, AudioItem audioitem)
  {
    this.this$0 = audio;
    this.val$item = audioitem;
  }

  @Override
  public final void onResult(AudioData fileinfo)
  {
    this$0.showTrackInfo(val$item, fileinfo);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 store the text in lastBadHtml. Every other code is ignored.
    if (i == -3)
    {
    } else
    if (i == -1)
    {
    } else
    {
      return;
    }
    this$0.lastBadHtml = s;
  }
}
