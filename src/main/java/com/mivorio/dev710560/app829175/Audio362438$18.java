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
		owner.nowPlayingTitle = item.title;
		owner.nowPlayingAlbum = "";
		owner.nowPlayingArtist = "";
		owner.nowPlayingGenre = "";
		owner.nowPlayingDescription = "";
		owner.nowPlayingUrl = item.url;
	    owner.updateTrackInfoDialog();
	    owner.nowPlayingValid = true;
		owner.showDialog(2);
	}

	final Audio362438 owner;
	final AudioItem item;
}
