/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * over the owner.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362452$19
implements Runnable
{

    Audio362452$19(Audio362452 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio362452 owner;
}
