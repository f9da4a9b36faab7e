/*
 * Fills outer's track-info fields with only item's title and URL, leaving the rest empty, then
 * updates the dialog state and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class Audio362454$18 implements Runnable {
	final Audio362454 outer;
	final AudioItem item;

	Audio362454$18(final Audio362454 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio362454.resetTrackInfo(outer);
		Audio362454.prepareTrackInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio362454.updateTrackInfoDialog(outer);
		outer.infoChanged = true;
		outer.showDialog(2);
	}

}
