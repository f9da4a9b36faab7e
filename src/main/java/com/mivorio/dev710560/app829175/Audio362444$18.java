/*
 * Fills the Audio362444 info fields for one AudioItem without any fetched details, taking only the
 * title and description from the item and blanking the rest, then shows the dialog.
 */
package com.mivorio.dev710560.app829175;

final class Audio362444$18
        implements Runnable {

    Audio362444$18(Audio362444 audio362444, AudioItem audioitem) {
        audio = audio362444;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio362444.resetTrackInfo(audio);
        // Unlike the callback that receives track info, this calls prepareTrackInfoDialog before
        // the fields are filled.
        Audio362444.prepareTrackInfoDialog(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio362444.updateTrackInfoDialog(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

    final Audio362444 audio;
    final AudioItem item;
}
