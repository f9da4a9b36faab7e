package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and year tags and its
 * url.
 */
public class Audio362426 extends AudioActivity {
    String lastErrorMessage; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean showingTrackInfo;

    static void access$3300(Audio362426 outer, AudioItem item, TrackResult result) {
        outer.dispatchTrackResult(result, new Audio362426$17(outer, item), new Audio362426$18(outer, item), new Audio362426$19(outer));
    }

    static void access$5300(Audio362426 outer) {
        outer.showingTrackInfo = false;
        outer.clearTrackInfoView();
    }

    static void access$5100(Audio362426 outer) {
        outer.fillTrackInfoView();
    }

    static void access$5500(Audio362426 outer) {
        outer.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362426$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362426_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362426_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362426_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362426_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
