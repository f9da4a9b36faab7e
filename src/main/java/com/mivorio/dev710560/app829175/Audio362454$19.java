/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362454$19 implements Runnable {
	final Audio362454 outer;

	Audio362454$19(final Audio362454 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
