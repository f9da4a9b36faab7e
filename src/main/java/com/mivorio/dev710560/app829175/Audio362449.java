package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * url.
 */
public class Audio362449 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoFile;
    boolean showingTrackInfo;

    void applyTrackResult(AudioItem item, TrackResult result) {
        // This activity is handed to all three handlers, and only the first two also receive the
        // item.
        dispatchTrackResult(result, new Audio362449$17(this, item), new Audio362449$18(this, item), new Audio362449$19(this));
    }

    void resetTrackInfo() {
        // The flag is cleared first, so it is already false when clearTrackInfoView runs.
        showingTrackInfo = false;
        clearTrackInfoView();
    }

    void updateTrackInfoDialog() {
        fillTrackInfoView();
    }

    void prepareTrackInfoDialog() {
        // This forwards directly to the inherited prepareTrackInfoView and adds no state of its
        // own.
        prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoExtra, infoFile);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362449$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362449_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362449_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362449_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362449_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
