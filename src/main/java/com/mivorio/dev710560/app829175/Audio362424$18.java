package com.mivorio.dev710560.app829175;

final class Audio362424$18 implements Runnable
{
	final Audio362424 audio;
	final AudioItem item;
	
	Audio362424$18(Audio362424 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This is the fallback without track info. It shows dialog 2 with only the item's title
		// and description, and every other field is cleared.
		audio.removeDialog(3);
    	Audio362424.resetTrackInfo(audio);
		Audio362424.prepareTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		Audio362424.updateTrackInfoDialog(audio);
		audio.trackInfoDialogShown = true;
		audio.showDialog(2);
	}
}
