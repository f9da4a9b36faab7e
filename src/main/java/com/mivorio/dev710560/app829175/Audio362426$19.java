/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362426$19 implements Runnable {
    
    final Audio362426 outer;
    
    Audio362426$19(Audio362426 arg0) {
        outer = arg0;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
