/*
 * Receives the result of a track-info load for one item: a result is applied to that item, and
 * only read or data-source errors store their message in the owner.
 */
package com.mivorio.dev710560.app829175;

final
class Audio362190$16
		implements TrackInfoLoader.AudioLoadListener {

	final Audio362190 owner;
	final AudioItem item;

	Audio362190$16(Audio362190 parent, AudioItem audioItem) {
		owner = parent;  item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		this.owner.applyTrackResult(item, result);
	}

	@Override
	public final void onError(String errorMessage, int resultCode) {
		switch (resultCode) {
			case TrackInfoLoader.ERROR_READ:
			case TrackInfoLoader.ERROR_DATA_SOURCE:
				owner.trackInfoError = errorMessage;
				break;
		}
	}

}
