package com.mivorio.dev710560.app829175;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when no track info was found.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio362419 audio;

    TrackInfoErrorRunnable(Audio362419 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Display an error message that no track info could be found
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
