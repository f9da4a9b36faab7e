/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using owner as
 * the context.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Audio362177 owner;

    UnableToGetTrackInfoTask(Audio362177 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
