/*
 * Runnable that shows the track info dialog for one item with only its title and URL, with every
 * other track field set to an empty string.
 */
package com.mivorio.dev710560.app829175;

final class Audio362467$18 implements Runnable {
    Audio362467 this$0;
    final AudioItem item;

    Audio362467$18(Audio362467 audio,
                   AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        Audio362467 activity = this$0;
        activity.removeDialog(3);
        Audio362467.resetTrackInfo(this$0);
        // Here prepareTrackInfoDialog runs before the fields are set, whereas the callback in
        // Audio362467$17 calls it after updateTrackInfoDialog.
        Audio362467.prepareTrackInfoDialog(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackUrl = item.url;
        Audio362467.updateTrackInfoDialog(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
