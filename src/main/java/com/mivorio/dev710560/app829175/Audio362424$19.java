/*
 * When track info cannot be got, removes dialog 3 and shows a long toast saying so.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362424$19 implements Runnable
{
	final Audio362424 audio;
	
	Audio362424$19(Audio362424 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
