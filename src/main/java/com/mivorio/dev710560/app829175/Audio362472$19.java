/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362472$19 implements Runnable {
	final Audio362472 audio;
	
	Audio362472$19(Audio362472 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
