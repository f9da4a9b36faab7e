/*
 * Shows dialog 2 for one AudioItem when only its title and URL are known. It removes dialog 3,
 * resets and prepares the track info, clears the artist, album, year and comment fields, and sets
 * the shown flag.
 */
package com.mivorio.dev710560.app829175;

final class Audio362185$18 implements Runnable {

    private final Audio362185 audio;
    private final AudioItem item;

    Audio362185$18(final Audio362185 this$0, AudioItem item) {
        audio = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Audio362185.resetTrackInfo(audio);
        Audio362185.prepareTrackInfoDialog(audio);

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackUrl = item.url;

        // The dialog is updated after all six fields are assigned, so it shows the item's values
        // and not the ones from before the reset.
        Audio362185.updateTrackInfoDialog(audio);

        audio.trackInfoDialogShown = true;
        audio.showDialog(2);
    }
}
