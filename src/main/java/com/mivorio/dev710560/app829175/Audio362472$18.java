/*
 * Shows dialog 2 for one item with only its title and description filled, after removing dialog 3
 * and resetting and preparing the track-info fields.
 */
package com.mivorio.dev710560.app829175;

final class Audio362472$18 implements Runnable {
	final Audio362472 audio;
	final AudioItem item;
	
	Audio362472$18(Audio362472 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Audio362472.resetTrackInfo(audio);
		Audio362472.prepareTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio362472.updateTrackInfoDialog(audio);
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
