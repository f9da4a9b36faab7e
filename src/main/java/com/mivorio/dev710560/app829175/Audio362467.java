/*
 * A track-list screen that gives AudioActivity its own PlaylistManager, load listener and six
 * track-info fields, including a year. Results of a tapped track's load flow through
 * applyTrackResult into dispatchTrackResult, which runs one of three handlers on the UI thread.
 * Unlike the other screens, it reads and stores the playlist through the manager's loaded-playlist
 * getter and setter.
 */
package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and year tags and its
 * url.
 */
public class Audio362467 extends AudioActivity {
    String trackErrorMessage; // the message of the last failed track-info load
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean trackInfoReady;

    static void applyTrackResult(Audio362467 audio, AudioItem item, TrackResult result) {
        // A null result runs Audio362467$19, a result without TrackInfo runs Audio362467$18, and a
        // TrackInfo goes to Audio362467$17, all on the UI thread.
        audio.dispatchTrackResult(result, new Audio362467$17(audio, item), new Audio362467$18(audio, item),
                new Audio362467$19(audio));
    }

    static void resetTrackInfo(Audio362467 audio) {
        audio.trackInfoReady = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362467 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362467 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362467$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362467_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362467_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // Pairs with setLoadedPlaylist below, since AudioActivity stores the new playlist through
        // setPlaylist and lists tracks from currentPlaylist.
        return Audio362467_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362467_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
