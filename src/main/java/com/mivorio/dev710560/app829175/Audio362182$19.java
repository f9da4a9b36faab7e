/*
 * Runnable that closes dialog 3 on its Audio362182 and shows a long toast saying track info could
 * not be got.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362182$19 implements Runnable {
    final Audio362182 this$0;

    Audio362182$19(Audio362182 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
