/*
 * Runnable that removes dialog 3 from the given Audio528639 and then shows a long toast saying
 * track info could not be fetched.
 */
package com.tallaren.laguindia;

import android.widget.Toast;

final class Audio528639ErrorRunnable implements Runnable
{

  final Audio528639 audio;

  Audio528639ErrorRunnable(Audio528639 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
