/*
 * Listener for one item's track lookup: a result goes to Audio362457.applyTrackResult. Read and
 * data-source errors store the message in the owner's errorMessage, and other error codes are
 * ignored.
 */
package com.mivorio.dev710560.app829175;

final class AudioLoadCallback implements TrackInfoLoader.AudioLoadListener {

	AudioLoadCallback(Audio362457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onResult(TrackResult info) {
		Audio362457.applyTrackResult(owner, item, info);
	}

	@Override
	public void onError(String message, int errorcode) {
		switch (errorcode) {
		case TrackInfoLoader.ERROR_READ:
		case TrackInfoLoader.ERROR_DATA_SOURCE:
			owner.errorMessage = message;

			break;
		default:
			break;
		}
	}

	final Audio362457 owner;
	final AudioItem item;
}
