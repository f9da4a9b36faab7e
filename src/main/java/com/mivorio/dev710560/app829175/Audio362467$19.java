package com.mivorio.dev710560.app829175;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 of Audio362467 and shows a long toast saying the track info could
 * not be obtained.
 */
final class Audio362467$19 implements Runnable {
    Audio362467 this$0;

    Audio362467$19(Audio362467 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
