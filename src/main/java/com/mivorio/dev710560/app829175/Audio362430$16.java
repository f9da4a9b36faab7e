/*
 * Listener for one AudioItem's track load: onResult passes the captured audio and item, with the
 * result, to Audio362430.applyTrackResult. Only the ERROR_READ and ERROR_DATA_SOURCE codes store
 * the message in audio.errorMessage, and any other code is ignored.
 */
package com.mivorio.dev710560.app829175;

final class Audio362430$16
	implements TrackInfoLoader.AudioLoadListener
{
	final Audio362430 audio;
	final AudioItem item;

	Audio362430$16(Audio362430 audio1, AudioItem audioitem)
	{
		super();
		this.audio = audio1;
		this.item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audio362430.applyTrackResult(audio, item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
			case TrackInfoLoader.ERROR_READ: 
			case TrackInfoLoader.ERROR_DATA_SOURCE: 
				audio.errorMessage = s;
				break;
		}
	}
}
