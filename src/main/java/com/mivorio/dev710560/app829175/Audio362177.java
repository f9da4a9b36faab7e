package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and year tags and its
 * url.
 */
public class Audio362177 extends AudioActivity {
    String trackInfoError; // the message of the last failed track-info load
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogYear;
    String dialogComment;
    String dialogPath;
    boolean showingTrackInfo;

    static void applyTrackResult(Audio362177 owner, AudioItem item, TrackResult result) {
        // TrackInfoCallbackImpl and ShowTrackInfoTask both receive the item, but
        // UnableToGetTrackInfoTask receives only the owner, so it cannot see which track failed.
        owner.dispatchTrackResult(result, new TrackInfoCallbackImpl(owner, item), new ShowTrackInfoTask(owner, item),
                new UnableToGetTrackInfoTask(owner));
    }

    static void resetTrackInfo(Audio362177 owner) {
        owner.showingTrackInfo = false;
        owner.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362177 owner) {
        owner.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362177 owner) {
        owner.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(dialogTitle, dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogPath);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        // A new AudioLoadListenerImpl is built on every call, with this activity and the item
        // captured at that moment.
        return new AudioLoadListenerImpl(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362177_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362177_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362177_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362177_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
