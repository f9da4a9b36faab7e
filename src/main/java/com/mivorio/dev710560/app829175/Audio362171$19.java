/*
 * Runnable for a failed track-info lookup; the owning Audio362171 also serves as the toast's
 * Context.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362171$19 implements Runnable {
  final /* synthetic */ Audio362171 this$0;
  
  Audio362171$19(Audio362171 paramAudio362171) {
    this.this$0 = paramAudio362171;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3, then shows a long toast.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
