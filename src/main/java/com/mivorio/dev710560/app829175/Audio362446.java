package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * url.
 */
public class Audio362446 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoShown;

    static void applyTrackResult(Audio362446 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362446$17(audio, item), new Audio362446$18(audio, item),
                new Audio362446$19(audio));
    }

    static void resetTrackInfo(Audio362446 audio) {
        // trackInfoShown is written only here in this class, and only ever to false, before the
        // view is cleared.
        audio.trackInfoShown = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362446 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362446 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        // The listener captures this activity and the item at the moment it is built, so each load
        // gets its own listener.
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
