package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * track number.
 */
public class Audio362182 extends AudioActivity {
    String audioErrorMessage; // the message of the last failed track-info load
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    int detailTrackNumber;
    boolean detailsRequested;

    static void applyTrackResult(Audio362182 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362182$17(audio, item), new Audio362182$18(audio, item),
                new Audio362182$19(audio));
    }

    static void resetTrackInfo(Audio362182 audio) {
        // Only this method writes detailsRequested in this class, and it always writes false.
        audio.detailsRequested = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362182 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362182 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // String.valueOf never yields null for an int. A track number of 7 gives "7", and an
        // unassigned field gives "0" because an int field starts at zero.
        return lines(detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, String.valueOf(detailTrackNumber));
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362182$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362182_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362182_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362182_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362182_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
