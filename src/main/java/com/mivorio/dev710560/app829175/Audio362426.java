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

    static void applyTrackResult(Audio362426 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362426$17(audio, item), new Audio362426$18(audio, item),
                new Audio362426$19(audio));
    }

    static void resetTrackInfo(Audio362426 audio) {
        audio.showingTrackInfo = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362426 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362426 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // The fields are passed in declared order, with infoLocation last.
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
        // The playlist is stored in the manager rather than in this activity, so currentPlaylist
        // returns it by calling the matching static getter.
        Audio362426_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
