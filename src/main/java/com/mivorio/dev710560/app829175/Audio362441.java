package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * url.
 */
public class Audio362441 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String itemTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String itemPath;
    boolean infoReady;

    static void applyTrackResult(Audio362441 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362441$17(audio, item), new Audio362441$18(audio, item),
                new Audio362441$19(audio));
    }

    static void resetTrackInfo(Audio362441 audio) {
        // infoReady is cleared before the view, so it already reads false while clearTrackInfoView
        // runs.
        audio.infoReady = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362441 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362441 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(itemTitle, trackArtist, trackAlbum, trackGenre, trackComment, itemPath);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362441$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362441_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362441_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // The getter takes no activity, so the result does not depend on which instance calls it.
        return Audio362441_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362441_PlaylistManager.setLastPlaylist(playlist);
    }
}
