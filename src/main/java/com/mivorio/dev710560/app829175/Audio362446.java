package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * url.
 */
public class Audio362446 extends AudioActivity {
    String dialogText; // the message of the last failed track-info load
    String editTitle;
    String editArtist;
    String editAlbum;
    String editGenre;
    String editComment;
    String editUrl;
    boolean editingTrack;

    static void access$3300(Audio362446 a, AudioItem item, TrackResult r) {
        a.dispatchTrackResult(r, new Audio362446$17(a, item), new Audio362446$18(a, item), new Audio362446$19(a));
    }

    static void access$5300(Audio362446 a) {
        a.editingTrack = false;
        a.clearTrackInfoView();
    }

    static void access$5100(Audio362446 a) {
        a.fillTrackInfoView();
    }

    static void access$5500(Audio362446 a) {
        a.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(editTitle, editArtist, editAlbum, editGenre, editComment, editUrl);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362446$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362446_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362446_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362446_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362446_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
