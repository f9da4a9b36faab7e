/*
 * Shows dialog 2 for one item with only its title and description filled in and the other info
 * fields blanked.
 */
package com.mivorio.dev710560.app829175;

final class Audio362180$18 implements Runnable {

	final Audio362180 owner;
	final AudioItem item;
	
	Audio362180$18(Audio362180 ownerac, AudioItem audioitem) {
		owner = ownerac;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, as in the TrackInfo callback.
		owner.removeDialog(3);
		Audio362180.resetTrackInfo(owner);
		// Here prepareTrackInfoDialog runs before the fields are set, unlike in the callback.
		Audio362180.prepareTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoGenre = "";
		owner.infoDescription = item.description;
		Audio362180.updateTrackInfoDialog(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
