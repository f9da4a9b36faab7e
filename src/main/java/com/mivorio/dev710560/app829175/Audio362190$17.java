package com.mivorio.dev710560.app829175;

final
class Audio362190$17
		implements TrackInfoCallback {

	final Audio362190 owner;
	final AudioItem item;

	Audio362190$17(Audio362190 parent, AudioItem audioItem) {
		owner = parent;  item = audioItem;
	};

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog is removed and the request cancelled before the fields are filled.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.newTrackLocation = item.url;
		if (trackInfo != null) {
			owner.newTrackArtist = trackInfo.artist;
			owner.newTrackAlbum = trackInfo.album;
			owner.newTrackTitle = trackInfo.title;
		}
		else {
			owner.newTrackArtist = "";
			owner.newTrackAlbum = "";
			owner.newTrackTitle = "";
		}
		owner.newTrackDescription = "";
		owner.newTrackType = item.type;
		// All new-track fields must be set before the dialog is updated and shown.
		owner.updateTrackInfoDialog();
		owner.addToPlaylistRequested = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

};
