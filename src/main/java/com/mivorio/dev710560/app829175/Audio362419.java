package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its title, artist and album tags and its
 * url.
 */
public class Audio362419 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String trackTitle;
    String tagTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackUrl;
    boolean trackDialogShown;

    static void applyTrackResult(Audio362419 audio, AudioItem item, TrackResult result) {
        // AudioItemTrackInfoCallback and AudioItemDefaultRunnable receive the item, while
        // TrackInfoErrorRunnable receives only the activity.
        audio.dispatchTrackResult(result, new AudioItemTrackInfoCallback(audio, item), new AudioItemDefaultRunnable(audio, item),
                new TrackInfoErrorRunnable(audio));
    }

    static void resetTrackInfo(Audio362419 audio) {
        audio.trackDialogShown = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362419 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362419 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // trackTitle and tagTitle are separate fields, and each is passed to lines on its own.
        return lines(trackTitle, tagTitle, trackArtist, trackAlbum, trackComment, trackUrl);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new AudioItemResultListener(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362419_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362419_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362419_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362419_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
