package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * url.
 */
public class Audio362430 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /**
     * Inside this class only resetTrackInfo writes the flag, and it always writes false.
     */
    boolean trackInfoLoaded;

    static void applyTrackResult(Audio362430 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362430$17(audio, item), new Audio362430$18(audio, item),
                new Audio362430$19(audio));
    }

    static void resetTrackInfo(Audio362430 audio) {
        audio.trackInfoLoaded = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362430 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362430 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        // Each call returns a new listener that holds both this activity and the item it was made
        // for.
        return new Audio362430$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362430_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362430_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362430_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362430_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
