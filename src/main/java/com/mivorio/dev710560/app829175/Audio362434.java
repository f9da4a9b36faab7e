package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and year tags and its
 * description.
 */
public class Audio362434 extends AudioActivity {
    String lastErrorMessage; // the message of the last failed track-info load
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoDescription;
    boolean trackInfoShown;

    static void access$3300(Audio362434 a, AudioItem item, TrackResult r) {
        a.dispatchTrackResult(r, new Audio362434$17(a, item), new Audio362434$18(a, item), new Audio362434$19(a));
    }

    static void access$5300(Audio362434 a) {
        a.trackInfoShown = false;
        a.clearTrackInfoView();
    }

    static void access$5100(Audio362434 a) {
        a.fillTrackInfoView();
    }

    static void access$5500(Audio362434 a) {
        a.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362434$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362434_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362434_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362434_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362434_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
