/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	UnableToGetTrackInfoRunnable(Audio362457 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio362457 owner;
}
