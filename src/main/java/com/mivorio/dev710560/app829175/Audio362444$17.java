/*
 * Fills the Audio362444 info fields for one AudioItem once its track info arrives, then marks the
 * info ready, removes one dialog and shows another.
 */
package com.mivorio.dev710560.app829175;

final class Audio362444$17
        implements TrackInfoCallback {

    Audio362444$17(Audio362444 audio362444, AudioItem audioitem) {
        audio = audio362444;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio362444.resetTrackInfo(audio);
        audio.infoTitle = item.title;
        // Title and description always come from the item. Artist, album and genre come from the
        // track info, or are blanked when it is null, and the comment is always cleared.
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio362444.updateTrackInfoDialog(audio);
        audio.trackInfoReady = true;
        Audio362444.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    final Audio362444 audio;
    final AudioItem item;
}
