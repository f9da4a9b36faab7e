/*
 * Forwards a track-info load result for item to Audio362454.applyTrackResult and keeps the message
 * of data-source and read errors in outer.errorMessage.
 */
package com.mivorio.dev710560.app829175;

final class Audio362454$16 implements TrackInfoLoader.AudioLoadListener {
	final Audio362454 outer;
	final AudioItem item;

	Audio362454$16(final Audio362454 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult ti) {
		Audio362454.applyTrackResult(outer, item, ti);
	}

	@Override
	public final void onError(final String msg, final int result) {
		switch (result) {
		// Any other error code is ignored, leaving errorMessage as it was.
		case TrackInfoLoader.ERROR_DATA_SOURCE:
		case TrackInfoLoader.ERROR_READ:
			outer.errorMessage = msg;
			break;
		}
	}

}
