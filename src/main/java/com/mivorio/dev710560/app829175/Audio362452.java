package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * url.
 */
public class Audio362452 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    boolean infoLoaded;

    static void applyTrackResult(Audio362452 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362452$17(audio, item), new Audio362452$18(audio, item),
                new Audio362452$19(audio));
    }

    static void resetTrackInfo(Audio362452 audio) {
        // infoLoaded is the only field reset here, and the six text fields keep their values.
        audio.infoLoaded = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362452 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362452 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // The fields go to lines in declared order, with path last.
        return lines(title, artist, album, genre, comment, path);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362452$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        // The activity and the filename are passed unchanged, and the manager builds the intent.
        return Audio362452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362452_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362452_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
