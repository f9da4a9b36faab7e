package com.mivorio.dev710560.app829175;

final class Audio362434$18 implements Runnable {
    final /* synthetic */ Audio362434 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio362434$18(final Audio362434 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    /**
     * Fallback when no track info is available: only the item's own title and description are
     * kept. Here prepareTrackInfoDialog runs before the fields are filled, unlike the callback in
     * Audio362434$17.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio362434.resetTrackInfo(this.this$0);
        Audio362434.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio362434.updateTrackInfoDialog(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
