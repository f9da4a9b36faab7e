/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362446$19
  implements Runnable
{
  final Audio362446 this$0;

  Audio362446$19(Audio362446 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
