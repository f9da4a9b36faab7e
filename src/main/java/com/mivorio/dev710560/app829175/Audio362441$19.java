/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Audio362441 instance as context.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362441$19 implements Runnable {

	final Audio362441 audio;

	Audio362441$19(Audio362441 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
