/*
 * A track-list screen that gives AudioActivity its own PlaylistManager, load listener and six
 * track-info fields, with the url first. Results of a tapped track's load go through
 * applyTrackResult to dispatchTrackResult, which picks one of three handlers on the UI thread.
 * What dialog 2 shows comes from trackInfoText; the static helpers clear, refill or scroll back
 * that dialog.
 */
package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's url, its title, album and artist tags and its
 * description.
 */
public class Audio362457 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String trackLocation;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackDetails;
    String trackDescription;
    /**
     * Lowered by resetTrackInfo together with clearing dialog 2's text.
     */
    boolean trackInfoReady;

    static void applyTrackResult(Audio362457 owner, AudioItem item, TrackResult result) {
        // A null result goes to UnableToGetTrackInfoRunnable, a result with no TrackInfo to
        // ShowTrackRunnable, and a TrackInfo to TrackInfoHandler, always on the UI thread.
        owner.dispatchTrackResult(result, new TrackInfoHandler(owner, item), new ShowTrackRunnable(owner, item),
                new UnableToGetTrackInfoRunnable(owner));
    }

    // The loading is over: the track info is reset for the next track.
    static void resetTrackInfo(Audio362457 owner) {
        owner.trackInfoReady = false;
        owner.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362457 owner) {
        owner.fillTrackInfoView();
    }

    // Dialog 2's view state goes back to the start for this track.
    static void prepareTrackInfoDialog(Audio362457 owner) {
        owner.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // Null and empty fields are dropped: only trackLocation and trackTitle set gives those two
        // on two lines.
        return lines(trackLocation, trackTitle, trackAlbum, trackArtist, trackDetails, trackDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new AudioLoadCallback(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362457_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362457_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
