/*
 * Fills the Audio362430 track fields for one item from a TrackInfo, then shows dialog 2 after
 * removing dialog 3. Title and location always come from the item, and comment is always cleared.
 * A null info leaves artist, album and genre as empty strings.
 */
package com.mivorio.dev710560.app829175;

final class Audio362430$17
	implements TrackInfoCallback
{
	final Audio362430 audio;
	final AudioItem item;

	Audio362430$17(Audio362430 audio1, AudioItem audioitem)
	{
		super();
		this.audio = audio1;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio362430.resetTrackInfo(audio);
		audio.trackTitle = item.title;
		if (info != null)
		{
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackLocation = item.url;
		Audio362430.updateTrackInfoDialog(audio);
		audio.trackInfoLoaded = true;
		Audio362430.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
