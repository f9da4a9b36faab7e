/*
 * Fills the owner's track info fields from a TrackInfo for one item, then shows dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class Audio362180$17 implements TrackInfoCallback {

	final Audio362180 owner;
	final AudioItem item;
	
	Audio362180$17(Audio362180 ownerac, AudioItem audioitem) {
		owner = ownerac;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio362180.resetTrackInfo(owner);
		owner.infoTitle = item.title;
		// A null TrackInfo blanks artist, album and year; title and description always come from
		// the item.
		if(trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoGenre = "";
		owner.infoDescription = item.description;
		Audio362180.updateTrackInfoDialog(owner);
		// trackInfoReady is set before prepareTrackInfoDialog and showDialog run.
		owner.trackInfoReady = true;
		Audio362180.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
