/*
 * Sets up the track fields for one item without any metadata: title and location come from the
 * item, and artist, album, genre and comment are empty. It then marks the info as loaded and shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app829175;

final class Audio362430$18
	implements Runnable
{
	final Audio362430 audio;
	final AudioItem item;

	Audio362430$18(Audio362430 audio1, AudioItem audioitem)
	{
		super();
		this.audio = audio1;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio362430.resetTrackInfo(audio);
		Audio362430.prepareTrackInfoDialog(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackLocation = item.url;
		Audio362430.updateTrackInfoDialog(audio);
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}
