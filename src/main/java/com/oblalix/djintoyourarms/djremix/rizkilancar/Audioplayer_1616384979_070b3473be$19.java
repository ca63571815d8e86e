package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast in place of the info dialog.
 */
final class Audioplayer_1616384979_070b3473be$19
  implements Runnable
{
  final Audioplayer_1616384979_070b3473be outer;
  
  Audioplayer_1616384979_070b3473be$19(Audioplayer_1616384979_070b3473be activity)
  {
    outer = activity;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
