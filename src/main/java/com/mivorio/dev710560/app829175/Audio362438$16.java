/*
 * Routes the outcome of a track info load for one AudioItem back to the owner. Results go to
 * applyTrackResult; read and data-source errors store their message.
 */
package com.mivorio.dev710560.app829175;

final class Audio362438$16 implements TrackInfoLoader.AudioLoadListener {

	Audio362438$16(Audio362438 owner_audio362438, AudioItem audioitem) {
		owner = owner_audio362438;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackinfo2) {
		owner.applyTrackResult(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
			// Error codes other than the two below are ignored.
			default:
				break;

			case TrackInfoLoader.ERROR_READ: 
			case TrackInfoLoader.ERROR_DATA_SOURCE:
				owner.loadError = s;
				break;
		}
	}

	final Audio362438 owner;
	final AudioItem item;
}
