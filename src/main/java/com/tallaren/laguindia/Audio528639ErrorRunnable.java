package com.tallaren.laguindia;

import android.widget.Toast;

final class Audio528639ErrorRunnable implements Runnable
{

  final Audio528639 this$0;

  Audio528639ErrorRunnable(Audio528639 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
