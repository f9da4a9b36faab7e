/*
 * Turns a finished tag lookup into the track-info dialog on audio, using the track item captured
 * at construction.
 */
package com.mivorio.dev710560.app829175;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	/**
	 * Both fields are fixed at construction; the callback writes its results straight into audio's
	 * track-info fields.
	 */
	final Audio362460 audio;
	final AudioItem item;

	TrackInfoDialogCallback(Audio362460 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Null info still shows dialog 2, with blank artist, album and genre. Dialog 3 goes first, and
	 * fields are filled before the views update.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		this.audio.removeDialog(3);
		Audio362460.resetTrackInfo(this.audio);
		// The title always comes from the playlist item, never from the tags, and the comment is
		// always blank.
		this.audio.trackInfoTitle = this.item.title;
		if (ti != null) {
			this.audio.trackInfoArtist = ti.artist;
			this.audio.trackInfoAlbum = ti.album;
			this.audio.trackInfoGenre = ti.genre;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoGenre = "";
		}
		this.audio.trackInfoComment = "";
		this.audio.trackInfoUrl = this.item.url;
		Audio362460.updateTrackInfoDialog(this.audio);
		this.audio.trackInfoAvailable = true;
		Audio362460.prepareTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
	}

}
