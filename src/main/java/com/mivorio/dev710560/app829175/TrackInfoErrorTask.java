/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio362460 audio;

	TrackInfoErrorTask(Audio362460 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
