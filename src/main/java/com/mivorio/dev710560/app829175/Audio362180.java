package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and year tags and its
 * description.
 */
public class Audio362180 extends AudioActivity {
    String trackInfoError; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoDescription;
    boolean trackInfoReady;

    static void access$3300(Audio362180 a, AudioItem item, TrackResult r) {
        a.dispatchTrackResult(r, new Audio362180$17(a, item), new Audio362180$18(a, item), new Audio362180$19(a));
    }

    static void access$5300(Audio362180 a) {
        a.trackInfoReady = false;
        a.clearTrackInfoView();
    }

    static void access$5100(Audio362180 a) {
        a.fillTrackInfoView();
    }

    static void access$5500(Audio362180 a) {
        a.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362180$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362180_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362180_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362180_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362180_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
