/*
 * Fills the track fields of an Audio362185 from a TrackInfo callback for one AudioItem, then shows
 * dialog 2. The title and URL always come from the item; the artist, album and year come from the
 * TrackInfo, or are set to "" when it is null.
 */
package com.mivorio.dev710560.app829175;

final class Audio362185$17 implements TrackInfoCallback {

    private final Audio362185 audio;
    private final AudioItem item;

    Audio362185$17(final Audio362185 this$0, AudioItem item) {
        audio = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);

        // The reset has to come before the assignments, because running it afterwards would clear
        // the values just set.
        Audio362185.resetTrackInfo(audio);

        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackUrl = item.url;

        Audio362185.updateTrackInfoDialog(audio);

        // The shown flag is set before prepareTrackInfoDialog runs and before the dialog is shown.
        audio.trackInfoDialogShown = true;
        Audio362185.prepareTrackInfoDialog(audio);

        audio.showDialog(2);
    }
}
