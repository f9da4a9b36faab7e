package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's url, its artist, album and title tags and its
 * type.
 */
public class Audio362190 extends AudioActivity {
    String trackInfoError; // the message of the last failed track-info load
    String trackLocation;
    String trackArtist;
    String trackAlbum;
    String trackTitle;
    String trackDescription;
    String trackType;
    boolean trackInfoShown;

    void applyTrackResult(AudioItem item, TrackResult result) {
        // Because this is an instance method, this activity is passed as the owner. The first two
        // handlers also receive the item, and the third does not.
        dispatchTrackResult(result, new Audio362190$17(this, item), new Audio362190$18(this, item), new Audio362190$19(this));
    }

    // The track-info request is over: its state is reset for the next track.
    void resetTrackInfo() {
        trackInfoShown = false;
        clearTrackInfoView();
    }

    void updateTrackInfoDialog() {
        fillTrackInfoView();
    }

    // Dialog 2 is prepared for the track: its view goes back to the start.
    void prepareTrackInfoDialog() {
        prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(trackLocation, trackArtist, trackAlbum, trackTitle, trackDescription, trackType);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362190$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362190_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362190_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist is read again from the manager on every call, because the activity holds no
        // playlist field of its own.
        return Audio362190_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362190_PlaylistManager.setLastPlaylist(playlist);
    }
}
