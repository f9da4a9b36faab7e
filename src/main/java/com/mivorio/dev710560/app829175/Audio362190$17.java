package com.mivorio.dev710560.app829175;

final
class Audio362190$17
		implements TrackInfoCallback {

	final Audio362190 owner;
	final AudioItem item;

	Audio362190$17(Audio362190 parent, AudioItem audioItem) {
		owner = parent;  item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the track info reset before the fields are filled.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackLocation = item.url;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackTitle = trackInfo.title;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackTitle = "";
		}
		owner.trackDescription = "";
		owner.trackType = item.type;
		// All track fields must be set before the dialog is updated and shown.
		owner.updateTrackInfoDialog();
		owner.trackInfoShown = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
