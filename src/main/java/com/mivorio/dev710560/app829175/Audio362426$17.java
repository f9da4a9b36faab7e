/*
 * Fills the outer Audio362426's track-info fields from a lookup result for one AudioItem, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class Audio362426$17 implements TrackInfoCallback {
    
    final Audio362426 outer;
    final AudioItem item;
    
    Audio362426$17(Audio362426 arg0, AudioItem arg1) {
        outer = arg0;
        item = arg1;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio362426.resetTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank; the title
        // and location always come from the item.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.url;
        // The fields are all set before updateTrackInfoDialog and prepareTrackInfoDialog run, and
        // showDialog comes last.
        Audio362426.updateTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        Audio362426.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
