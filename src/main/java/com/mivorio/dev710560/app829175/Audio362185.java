package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and year tags and its
 * url.
 */
public class Audio362185 extends AudioActivity {
    String trackInfoMessage; // the message of the last failed track-info load
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean trackInfoDialogShown;

    static void applyTrackResult(Audio362185 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362185$17(audio, item), new Audio362185$18(audio, item),
                new Audio362185$19(audio));
    }

    static void resetTrackInfo(Audio362185 audio) {
        audio.trackInfoDialogShown = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362185 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362185 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // The text uses the six fields in declared order, from trackTitle through trackUrl.
        return lines(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362185$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362185_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        // The prefix is read from getPackagePrefix on each call, and nothing is cached in the
        // activity.
        return Audio362185_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362185_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362185_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
