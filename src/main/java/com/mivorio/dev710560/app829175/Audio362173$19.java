/*
 * Runnable for a failed track-info lookup; the owning Audio362173 also serves as the toast's
 * Context.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362173$19 implements Runnable {
  final /* synthetic */ Audio362173 this$0;
  
  Audio362173$19(Audio362173 paramAudio362173) {
    this.this$0 = paramAudio362173;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3, then shows a long toast.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
