/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using audio as
 * the Context.
 */
package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362430$19
	implements Runnable
{
	final Audio362430 audio;

	Audio362430$19(Audio362430 audio1)
	{
		super();
		this.audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
