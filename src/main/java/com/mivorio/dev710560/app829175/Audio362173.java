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

    static void access$3300(Audio362173 a, AudioItem item, TrackResult r) {
        a.dispatchTrackResult(r, new Audio362173$17(a, item), new Audio362173$18(a, item), new Audio362173$19(a));
    }

    static void access$5300(Audio362173 a) {
        a.trackInfoLoaded = false;
        a.clearTrackInfoView();
    }

    static void access$5100(Audio362173 a) {
        a.fillTrackInfoView();
    }

    static void access$5500(Audio362173 a) {
        a.prepareTrackInfoView();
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
        return Audio362173_PlaylistManager.getPrefsName();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362173_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362173_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
