/*
 * Shows dialog 2 for an item with no track details. It fills the owner's fields from the item's
 * title and url and empties the others.
 */
package com.mivorio.dev710560.app829175;

final class Audio362438$18 implements Runnable {

	Audio362438$18(Audio362438 audio362438, AudioItem audioitem) {
		owner = audio362438;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
	    owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackAlbum = "";
		owner.trackArtist = "";
		owner.trackGenre = "";
		owner.trackDescription = "";
		owner.trackUrl = item.url;
	    owner.updateTrackInfoDialog();
	    // The fields are marked valid only after updateTrackInfoDialog has run.
	    owner.trackInfoValid = true;
		owner.showDialog(2);
	}

	final Audio362438 owner;
	final AudioItem item;
}
