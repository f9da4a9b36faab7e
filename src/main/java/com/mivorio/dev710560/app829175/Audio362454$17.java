/*
 * Fills outer's track-info fields from item and the received TrackInfo, updates and prepares the
 * track-info dialog state, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class Audio362454$17 implements TrackInfoCallback {
	final Audio362454 outer;
	final AudioItem item;

	Audio362454$17(final Audio362454 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		outer.removeDialog(3);
		Audio362454.resetTrackInfo(outer);
		outer.infoTitle = item.title;
		// With a null ti, artist, album and genre become empty strings.
		if (ti != null) {
			outer.infoArtist = ti.artist;
			outer.infoAlbum = ti.album;
			outer.infoGenre = ti.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio362454.updateTrackInfoDialog(outer);
		outer.infoChanged = true;
		Audio362454.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}

}
