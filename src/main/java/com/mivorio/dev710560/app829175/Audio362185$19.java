/*
 * Removes dialog 3 from an Audio362185 and shows a long toast saying that the track info could not
 * be obtained.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362185$19 implements Runnable {
    private final Audio362185 audio;

    Audio362185$19(final Audio362185 this$0) {
        audio = this$0;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
