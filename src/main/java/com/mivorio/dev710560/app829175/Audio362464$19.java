/*
 * Drops dialog 3 and tells the user, with a long toast, that track info could not be got.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362464$19
  implements Runnable
{
  final Audio362464 this$0;

  Audio362464$19(Audio362464 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
