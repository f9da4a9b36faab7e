/*
 * Fills the track info fields of an Audio362441 instance for one AudioItem and shows dialog 2,
 * after removing dialog 3 and resetting the fields; a null TrackInfo leaves artist, album and
 * genre empty, and the comment is always empty.
 */
package com.mivorio.dev710560.app829175;

final class Audio362441$17 implements TrackInfoCallback {

	final AudioItem item;

	final Audio362441 audio;

	Audio362441$17(Audio362441 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio362441.resetTrackInfo(audio);
		audio.itemTitle = item.title;
		if (trackInfo!=null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.itemPath = item.url;
		Audio362441.updateTrackInfoDialog(audio);
		// Set before prepareTrackInfoDialog and showDialog(2) run, which here come after the fields
		// are filled in.
		audio.infoReady = true;
		Audio362441.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
