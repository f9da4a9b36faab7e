package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its album, artist and genre tags and its
 * url.
 */
public class Audio362438 extends AudioActivity {
    String loadError; // the message of the last failed track-info load
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    String trackDescription;
    String trackUrl;
    boolean trackInfoValid;

    void applyTrackResult(AudioItem item, TrackResult result) {
        // This activity is passed to all three handlers, and the item is passed only to the first
        // two.
        dispatchTrackResult(result, new Audio362438$17(this, item), new Audio362438$18(this, item), new Audio362438$19(this));
    }

    // The previous track's fields are no longer valid: dialog 2 is cleared for the next track.
    void resetTrackInfo() {
        trackInfoValid = false;
        clearTrackInfoView();
    }

    void updateTrackInfoDialog() {
        fillTrackInfoView();
    }

    // Dialog 2, kept between tracks, starts at the top for this track.
    void prepareTrackInfoDialog() {
        prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // The album is listed before the artist here, and the text follows this argument order.
        return lines(trackTitle, trackAlbum, trackArtist, trackGenre, trackDescription, trackUrl);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362438$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362438_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362438_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist is read from the manager on every call, because the activity holds no
        // playlist field of its own.
        return Audio362438_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362438_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
