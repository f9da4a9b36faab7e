/*
 * A track-list screen that plugs its own PlaylistManager, six track-info fields and load listener
 * into AudioActivity's hooks. A tapped track's tags load and report to the listener made by
 * loadListener, and a result then goes through applyTrackResult to dispatchTrackResult, which runs
 * one of three handlers on the UI thread. Dialog 2 shows the fields through trackInfoText; the
 * static helpers clear, refill or rewind that dialog.
 */
package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * url.
 */
public class Audio362454 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean infoChanged;

    /**
     * On the UI thread, a null result runs Audio362454$19, a result without TrackInfo runs
     * Audio362454$18, and any other hands its TrackInfo to Audio362454$17.
     */
    static void applyTrackResult(Audio362454 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362454$17(audio, item), new Audio362454$18(audio, item),
                new Audio362454$19(audio));
    }

    static void resetTrackInfo(Audio362454 audio) {
        audio.infoChanged = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362454 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362454 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362454$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362454_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362454_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362454_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362454_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
