/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362449$19 implements Runnable{
  final Audio362449 outer;
  Audio362449$19(Audio362449 p1) {
    super();
    outer=p1;
  }

  @Override
  public final void run(){
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
