/*
 * Removes the pending dialog from the given Audio362444 and shows a long toast saying that track
 * info could not be obtained.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362444$19
        implements Runnable {

    Audio362444$19(Audio362444 audio362444) {
        audio = audio362444;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio362444 audio;
}
