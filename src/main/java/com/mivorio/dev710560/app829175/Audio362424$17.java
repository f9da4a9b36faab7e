/*
 * Fills the track info fields from the item and the returned TrackInfo, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class Audio362424$17 implements TrackInfoCallback
{
	final Audio362424 audio;
	final AudioItem item;
	
	Audio362424$17(Audio362424 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
    	Audio362424.resetTrackInfo(audio);
		audio.infoTitle = item.title;
		// A null TrackInfo leaves artist, album and genre blank, while title and description still
		// come from the item.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		Audio362424.updateTrackInfoDialog(audio);
		audio.trackInfoDialogShown = true;
		Audio362424.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
