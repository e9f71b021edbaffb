/*
 * Fetcher listener tied to one Audio528639 and AudioItem. A result is shown through showTrackInfo
 * for that item, and only error codes -3 and -1 record the error string in lastBadHtml.
 */
package com.tallaren.laguindia;

final class Audio528639StreamInfoListener implements Fetcher.Listener
{

  final Audio528639 audio;
  final AudioItem item;

  Audio528639StreamInfoListener(Audio528639 audio, AudioItem audioitem)
  {
    this.audio = audio;
    this.item = audioitem;
  }

  @Override
  public final void onResult(AudioData fileinfo)
  {
    audio.showTrackInfo(item, fileinfo);
  }

  @Override
  public final void onError(String s, int i)
  {
    if (i == -3)
    {
    } else
    if (i == -1)
    {
    } else
    {
      return;
    }
    audio.lastBadHtml = s;
  }
}
