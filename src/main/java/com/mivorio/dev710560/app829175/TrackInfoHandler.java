/*
 * Fills the owner's track fields from fetched tags and shows the dialog. Location and description
 * always come from the item, and details are always empty.
 */
package com.mivorio.dev710560.app829175;

final class TrackInfoHandler implements TrackInfoCallback {

	TrackInfoHandler(Audio362457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio362457.resetTrackInfo(owner);
		owner.trackLocation = item.url;
		String title;
		String album;
		String artist;
		// A null TrackInfo still shows the dialog, with empty title, album and artist.
		if (trackinfo != null) {
			title = trackinfo.title;
			album = trackinfo.album;
			artist = trackinfo.artist;
		} else {
			title = "";
			album = "";
			artist = "";
		}
		owner.trackTitle = title;
		owner.trackAlbum = album;
		owner.trackArtist = artist;
		owner.trackDetails = "";
		owner.trackDescription = item.description;
		Audio362457.updateTrackInfoDialog(owner);
		owner.trackInfoReady = true;
		// Here the dialog is prepared after its fields are updated, the reverse of
		// ShowTrackRunnable's order.
		Audio362457.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
	
	final Audio362457 owner;
	final AudioItem item;
}
