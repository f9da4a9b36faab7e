/*
 * Takes the track info found for one item and fills the owner's dialog fields from it, then shows
 * dialog 2 after removing dialog 3; the comment is always blanked and the path always comes from
 * the item url.
 */
package com.mivorio.dev710560.app829175;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio362177 owner;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio362177 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        Audio362177.resetTrackInfo(owner);

        owner.dialogTitle = item.title;

        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            owner.dialogArtist = trackInfo.artist;
            owner.dialogAlbum = trackInfo.album;
            owner.dialogYear = trackInfo.year;
        } else {
            owner.dialogYear = "";
            owner.dialogAlbum = "";
            owner.dialogArtist = "";
        }

        owner.dialogComment = "";
        owner.dialogPath = item.url;

        Audio362177.updateTrackInfoDialog(owner);

        owner.showingTrackInfo = true;

        Audio362177.prepareTrackInfoDialog(owner);

        owner.showDialog(2);
    }
}
