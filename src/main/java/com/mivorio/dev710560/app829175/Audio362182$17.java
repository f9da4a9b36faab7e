/*
 * Fills and shows the track details of an Audio362182 for one AudioItem once track info arrives:
 * it drops dialog 3, clears earlier details, then takes title and track number from the item and
 * the rest from the info.
 */
package com.mivorio.dev710560.app829175;

final class Audio362182$17 implements TrackInfoCallback {
    final Audio362182 this$0;
    final AudioItem val$a;

    Audio362182$17(Audio362182 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio362182.resetTrackInfo(this.this$0);
        this.this$0.detailTitle = this.val$a.title;
        // A null info still opens the dialog, just with artist, album and genre blank.
        if(info != null) {
            this.this$0.detailArtist = info.artist;
            this.this$0.detailAlbum = info.album;
            this.this$0.detailGenre = info.genre;
        } else {
            this.this$0.detailArtist = "";
            this.this$0.detailAlbum = "";
            this.this$0.detailGenre = "";
        }
        this.this$0.detailComment = "";
        this.this$0.detailTrackNumber = this.val$a.trackNumber;
        Audio362182.updateTrackInfoDialog(this.this$0);
        this.this$0.detailsRequested = true;
        Audio362182.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
