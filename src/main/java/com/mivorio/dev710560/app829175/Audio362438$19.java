package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362438$19 implements Runnable {

	Audio362438$19(Audio362438 audio362438) {
		owner = audio362438;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The message is shown after dialog 3 is removed.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio362438 owner;
}
