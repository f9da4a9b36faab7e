/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, after removing
 * dialog 3 and resetting the fields, then prepares and shows dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class Audio362472$17 implements TrackInfoCallback {	
	final Audio362472 audio;
	final AudioItem item;
	
	Audio362472$17(Audio362472 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio362472.resetTrackInfo(audio);
		audio.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and genre blank.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio362472.updateTrackInfoDialog(audio);
		audio.trackInfoShowing = true;
		Audio362472.prepareTrackInfoDialog(audio);
		audio.showDialog(2);        	
	}
}
