/*
 * Runnable bound to one activity and item that replaces dialog 3 with dialog 2, filling the
 * track-info fields from the item before the dialog is shown.
 */
package com.mivorio.dev710560.app829175;

final class ShowTrackDialogTask implements Runnable {

    final Audio362460 audio;
    final AudioItem item;
    
    ShowTrackDialogTask(Audio362460 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio362460.resetTrackInfo(this.audio);
        Audio362460.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Only title and URL come from the item; the tag fields start empty.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoUrl = this.item.url;
        Audio362460.updateTrackInfoDialog(this.audio);
        this.audio.trackInfoAvailable = true;
        this.audio.showDialog(2);
    }
    
}
