package com.mivorio.dev710560.app829175;

final class Audio362438$17 implements TrackInfoCallback {
	
	Audio362438$17(Audio362438 audio362438, AudioItem audioitem) {
		owner = audio362438;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the now-playing fields are refreshed and dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.nowPlayingTitle = item.title;
		if (trackinfo != null) {
			owner.nowPlayingAlbum = trackinfo.album;
			owner.nowPlayingArtist = trackinfo.artist;
			owner.nowPlayingGenre = trackinfo.genre;
		} else {
			// No track info: clear the details
			owner.nowPlayingAlbum = "";
			owner.nowPlayingArtist = "";
			owner.nowPlayingGenre = "";
		}
        // The description is cleared whether or not track info arrived.
        owner.nowPlayingDescription = "";
		owner.nowPlayingUrl = item.url;
	    owner.updateTrackInfoDialog();
	    // The fields are marked valid only after updateTrackInfoDialog has run.
	    owner.nowPlayingValid = true;
	    owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	final Audio362438 owner;
	final AudioItem item;
}
