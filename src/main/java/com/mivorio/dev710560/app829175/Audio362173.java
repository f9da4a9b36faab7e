package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * description.
 */
public class Audio362173 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;

    static void applyTrackResult(Audio362173 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362173$17(audio, item), new Audio362173$18(audio, item),
                new Audio362173$19(audio));
    }

    static void resetTrackInfo(Audio362173 audio) {
        // The flag is cleared before the view, so it already reads false while clearTrackInfoView
        // runs.
        audio.trackInfoLoaded = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362173 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362173 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362173$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362173_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362173_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // The getter takes no activity, so the result does not depend on which instance asks for
        // it.
        return Audio362173_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362173_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
