/*
 * Receives the outcome of a track lookup for one AudioItem, passing a result with the owner and
 * item captured at construction to Audio362180.applyTrackResult.
 */
package com.mivorio.dev710560.app829175;

final class Audio362180$16 implements TrackInfoLoader.AudioLoadListener {

	final Audio362180 owner;
	final AudioItem item;
	
	Audio362180$16(Audio362180 ownerac, AudioItem audioitem) {
		owner = ownerac;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackinfo2)
	{
		Audio362180.applyTrackResult(owner, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only read and data-source errors store the message in trackInfoError; other codes are
		// ignored.
		switch(i)
		{
		case TrackInfoLoader.ERROR_READ: 
		case TrackInfoLoader.ERROR_DATA_SOURCE: 
			owner.trackInfoError = s;
			break;
		}
	}
}
