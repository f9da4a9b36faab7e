/*
 * Shows dialog 2 for one item with only its URL and type filled in, after removing dialog 3 and
 * clearing earlier track info.
 */
package com.mivorio.dev710560.app829175;

final
class Audio362190$18
		implements Runnable {

	final Audio362190 owner;
	final AudioItem item;

	Audio362190$18(Audio362190 parent, AudioItem audioItem) {
		owner = parent;  item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackLocation = item.url;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackTitle = "";
		owner.trackDescription = "";
		owner.trackType = item.type;
		// The fields are all set before the dialog is updated.
		owner.updateTrackInfoDialog();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}

}
