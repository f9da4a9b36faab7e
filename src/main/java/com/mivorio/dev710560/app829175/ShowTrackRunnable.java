/*
 * Shows the track info dialog for an item without fetched tags: title, album, artist and details
 * are empty, while location and description come from the item. It removes dialog 3, marks the
 * info ready, then shows dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class ShowTrackRunnable implements Runnable {

	ShowTrackRunnable(Audio362457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio362457.resetTrackInfo(owner);
		Audio362457.prepareTrackInfoDialog(owner);
		owner.trackLocation = item.url;
		owner.trackTitle = "";
		owner.trackAlbum = "";
		owner.trackArtist = "";
		owner.trackDetails = "";
		owner.trackDescription = item.description;
		Audio362457.updateTrackInfoDialog(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
	
	final Audio362457 owner;
	final AudioItem item;
}
