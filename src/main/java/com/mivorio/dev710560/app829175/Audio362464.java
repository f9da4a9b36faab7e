/*
 * A track-list screen that supplies AudioActivity with its own PlaylistManager, load listener and
 * six track-info fields, ending with a file name. A tapped track's load result reaches
 * applyTrackResult and from there dispatchTrackResult, which runs one of three handlers on the UI
 * thread. Dialog 2 shows the fields via trackInfoText; the static helpers clear, refill or rewind
 * it.
 */
package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * url.
 */
public class Audio362464 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    boolean showTrackInfo;

    static void applyTrackResult(Audio362464 audio, AudioItem item, TrackResult result) {
        // On the UI thread: null result to Audio362464$19, no TrackInfo to Audio362464$18,
        // otherwise the TrackInfo to Audio362464$17.
        audio.dispatchTrackResult(result, new Audio362464$17(audio, item), new Audio362464$18(audio, item),
                new Audio362464$19(audio));
    }

    static void resetTrackInfo(Audio362464 audio) {
        audio.showTrackInfo = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362464 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362464 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // The last line is infoFileName; any null or empty field is skipped and leaves no blank
        // line.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362464$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362464_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362464_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362464_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362464_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
