/*
 * Relays track info results for one item: a result is applied through applyTrackResult, while only
 * read and data-source errors are kept in trackInfoError and other codes are ignored.
 */
package com.mivorio.dev710560.app829175;

final class Audio362424$16 implements TrackInfoLoader.AudioLoadListener
{
	final Audio362424 audio;
	final AudioItem item;

	Audio362424$16(Audio362424 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		Audio362424.applyTrackResult(audio, item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// Only these error codes are remembered
		if (code != TrackInfoLoader.ERROR_READ && code != TrackInfoLoader.ERROR_DATA_SOURCE) {
			return;
		}
		audio.trackInfoError = error;
	}
}
