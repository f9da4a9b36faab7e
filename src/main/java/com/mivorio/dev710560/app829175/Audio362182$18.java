/*
 * Runnable that shows the details dialog for one AudioItem without fetched info: only title and
 * track number come from the item, and every other detail is blank.
 */
package com.mivorio.dev710560.app829175;

final class Audio362182$18 implements Runnable {
    final Audio362182 this$0;
    final AudioItem val$a;

    Audio362182$18(Audio362182 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio362182.resetTrackInfo(this.this$0);
        // Prepared here before the fields are set, whereas the track-info callback prepares after
        // updating.
        Audio362182.prepareTrackInfoDialog(this.this$0);
        this.this$0.detailTitle = this.val$a.title;
        this.this$0.detailArtist = "";
        this.this$0.detailAlbum = "";
        this.this$0.detailGenre = "";
        this.this$0.detailComment = "";
        this.this$0.detailTrackNumber = this.val$a.trackNumber;
        Audio362182.updateTrackInfoDialog(this.this$0);
        this.this$0.detailsRequested = true;
        this.this$0.showDialog(2);
    }
}
