/*
 * Fills the owner's track info fields with only the item's title and url, blanks artist, album,
 * year and comment, then marks showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app829175;

final class ShowTrackInfoTask implements Runnable {
    final Audio362177 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio362177 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio362177.resetTrackInfo(owner);

        // Here prepareTrackInfoDialog runs before the fields are set; TrackInfoCallbackImpl calls
        // it after updateTrackInfoDialog.
        Audio362177.prepareTrackInfoDialog(owner);

        owner.dialogTitle = item.title;
        owner.dialogArtist = "";
        owner.dialogAlbum = "";
        owner.dialogYear = "";
        owner.dialogComment = "";
        owner.dialogPath = item.url;

        Audio362177.updateTrackInfoDialog(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
