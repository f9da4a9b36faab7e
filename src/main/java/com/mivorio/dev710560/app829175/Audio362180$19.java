/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362180$19 implements Runnable {
	final Audio362180 owner;
	Audio362180$19(Audio362180 ownerac) {
		owner = ownerac;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
