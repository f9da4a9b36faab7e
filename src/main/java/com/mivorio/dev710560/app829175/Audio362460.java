/*
 * A track-list screen that fills in AudioActivity's hooks with its own PlaylistManager, load
 * listener and six track-info fields. A tap's load result passes through applyTrackResult into
 * dispatchTrackResult, which chooses one of three handlers and runs it on the UI thread. Dialog
 * 2's text is built by trackInfoText, and the static helpers empty, refill or rewind that dialog.
 */
package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * url.
 */
public class Audio362460 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoUrl;
    boolean trackInfoAvailable;

    static void applyTrackResult(Audio362460 audio, AudioItem item, TrackResult result) {
        // Three outcomes on the UI thread: null result runs TrackInfoErrorTask, a result lacking
        // TrackInfo runs ShowTrackDialogTask, otherwise TrackInfoDialogCallback gets the
        // TrackInfo.
        audio.dispatchTrackResult(result, new TrackInfoDialogCallback(audio, item), new ShowTrackDialogTask(audio, item),
                new TrackInfoErrorTask(audio));
    }

    static void resetTrackInfo(Audio362460 audio) {
        // The flag drops even before dialog 2 exists; clearTrackInfoView then leaves the absent
        // view alone.
        audio.trackInfoAvailable = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362460 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362460 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoUrl);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new AudioTrackCallback(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362460_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362460_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362460_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362460_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
