package com.mivorio.dev710560.app829175;

/**
 * Passes the track-info load's result for one item back to the activity.
 */
final class Audio362472$16 implements TrackInfoLoader.AudioLoadListener {
	final Audio362472 audio;
	final AudioItem item;

	Audio362472$16(Audio362472 audio, AudioItem item) {		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onResult(TrackResult result) {
		Audio362472.applyTrackResult(audio, item, result);
	}
	
	@Override
	public void onError(String errorMsg, int errorType) {
		// Only error types -3 and -1 keep their message
		switch (errorType) {
		// Any other error type is dropped, and trackResultError keeps its previous value.
		case TrackInfoLoader.ERROR_READ:
		case TrackInfoLoader.ERROR_DATA_SOURCE:
			audio.trackResultError = errorMsg;
			break;
		default:
			break;
		}
	}
}
