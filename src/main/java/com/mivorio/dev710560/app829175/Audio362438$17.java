package com.mivorio.dev710560.app829175;

final class Audio362438$17 implements TrackInfoCallback {
	
	Audio362438$17(Audio362438 audio362438, AudioItem audioitem) {
		owner = audio362438;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the track fields are refreshed and dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		if (trackinfo != null) {
			owner.trackAlbum = trackinfo.album;
			owner.trackArtist = trackinfo.artist;
			owner.trackGenre = trackinfo.genre;
		} else {
			// No track info: clear the details
			owner.trackAlbum = "";
			owner.trackArtist = "";
			owner.trackGenre = "";
		}
        // The description is cleared whether or not track info arrived.
        owner.trackDescription = "";
		owner.trackUrl = item.url;
	    owner.updateTrackInfoDialog();
	    // The fields are marked valid only after updateTrackInfoDialog has run.
	    owner.trackInfoValid = true;
	    owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	final Audio362438 owner;
	final AudioItem item;
}
