package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * description.
 */
public class Audio362444 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;

    static void access$3300(Audio362444 a, AudioItem item, TrackResult r) {
        a.dispatchTrackResult(r, new Audio362444$17(a, item), new Audio362444$18(a, item), new Audio362444$19(a));
    }

    static void access$5300(Audio362444 a) {
        a.trackInfoReady = false;
        a.clearTrackInfoView();
    }

    static void access$5100(Audio362444 a) {
        a.fillTrackInfoView();
    }

    static void access$5500(Audio362444 a) {
        a.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362444$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362444_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362444_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362444_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362444_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
