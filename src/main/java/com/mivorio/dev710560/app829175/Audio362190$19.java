/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final
class Audio362190$19
		implements Runnable {

	final Audio362190 owner;

	Audio362190$19(Audio362190 parent) {
		owner = parent;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
