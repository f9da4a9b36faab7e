/*
 * Fills Audio362467's track fields when track info arrives for one item, then shows the dialog.
 * Title and URL always come from the item; artist, album and year come from the info, or become
 * empty strings when it is null.
 */
package com.mivorio.dev710560.app829175;

final class Audio362467$17 implements TrackInfoCallback {
    Audio362467 this$0;
    final AudioItem item;

    Audio362467$17(Audio362467 audio,
                   AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and trackInfoReady is set only after
        // updateTrackInfoDialog has received the new fields.
        this$0.removeDialog(3);
        Audio362467.resetTrackInfo(this$0);
        this$0.trackTitle = item.title;
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = item.url;
        Audio362467.updateTrackInfoDialog(this$0);
        this$0.trackInfoReady = true;
        Audio362467.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
