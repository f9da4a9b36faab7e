/*
 * Handles the track-info callback for one AudioItem: dialog 3 is removed, the track-info fields
 * are reset and refilled, and dialog 2 is shown.
 */
package com.mivorio.dev710560.app829175;

final class Audio362434$17 implements TrackInfoCallback {
    final /* synthetic */ Audio362434 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio362434$17(final Audio362434 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio362434.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null TrackInfo leaves artist, album and year empty, while the title and description
        // still come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio362434.updateTrackInfoDialog(this.this$0);
        // The flag is set after updateTrackInfoDialog and before prepareTrackInfoDialog and
        // showDialog(2).
        this.this$0.trackInfoShown = true;
        Audio362434.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
