/*
 * Runs the same steps as the TrackInfo callback with every detail empty, showing dialog 2 with
 * only the item's title and path; here prepareTrackInfoDialog runs before the fields are filled.
 */
package com.mivorio.dev710560.app829175;

final class Audio362441$18 implements Runnable {

	final AudioItem item;

	final Audio362441 audio;

	Audio362441$18(Audio362441 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio362441.resetTrackInfo(audio);
		Audio362441.prepareTrackInfoDialog(audio);
		audio.itemTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.itemPath = item.url;
		Audio362441.updateTrackInfoDialog(audio);
		audio.infoReady = true;
		audio.showDialog(2);
	}
}
