/*
 * Receives the outcome of a track info load for one AudioItem on behalf of an Audio362441
 * instance: a result goes with both to Audio362441.applyTrackResult, while an error only records
 * its message for the read and data-source codes.
 */
package com.mivorio.dev710560.app829175;

final class Audio362441$16 implements TrackInfoLoader.AudioLoadListener {

	final AudioItem item;

	final Audio362441 audio;

	Audio362441$16(Audio362441 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult info) {
		Audio362441.applyTrackResult(audio, item, info);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
			case TrackInfoLoader.ERROR_READ:
			case TrackInfoLoader.ERROR_DATA_SOURCE:
				// The message is kept in errorMessage; all other failure codes are ignored.
				audio.errorMessage = message;
			break;
		}
	}
}
