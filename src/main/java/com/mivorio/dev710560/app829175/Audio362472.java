/*
 * A track-list screen that plugs its own PlaylistManager, load listener and six track-info fields,
 * ending with a description, into AudioActivity. A tapped track's load result goes through
 * applyTrackResult to dispatchTrackResult, which picks one of three handlers on the UI thread. The
 * playlist is read and stored through the manager's loaded-playlist getter and setter.
 */
package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * description.
 */
public class Audio362472 extends AudioActivity {
    String trackResultError; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoShowing;

    static void applyTrackResult(Audio362472 audio, AudioItem item, TrackResult result) {
        // UI thread only: null result to Audio362472$19, result with no TrackInfo to
        // Audio362472$18, else the TrackInfo to Audio362472$17.
        audio.dispatchTrackResult(result, new Audio362472$17(audio, item), new Audio362472$18(audio, item),
                new Audio362472$19(audio));
    }

    static void resetTrackInfo(Audio362472 audio) {
        // Dropped before the view is cleared; if dialog 2 was never made only this flag changes.
        audio.trackInfoShowing = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362472 audio) {
        audio.fillTrackInfoView();
    }

    // Dialog 2's view state goes back to the start for this track.
    static void prepareTrackInfoDialog(Audio362472 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // Each non-empty field on its own line, in this order; with all six null the dialog shows
        // an empty text.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362472$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362472_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362472_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362472_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362472_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
