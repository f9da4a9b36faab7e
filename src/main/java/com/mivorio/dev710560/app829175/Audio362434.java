package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and year tags and its
 * description.
 */
public class Audio362434 extends AudioActivity {
    String lastErrorMessage; // the message of the last failed track-info load
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoDescription;
    boolean trackInfoShown;

    static void applyTrackResult(Audio362434 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362434$17(audio, item), new Audio362434$18(audio, item),
                new Audio362434$19(audio));
    }

    static void resetTrackInfo(Audio362434 audio) {
        // The flag is cleared before the view is cleared, so the flag is already false while the
        // clearing runs.
        audio.trackInfoShown = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362434 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362434 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // lines receives the six fields in order from title to description.
        return lines(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362434$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362434_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362434_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // The getter takes no activity, so the result does not depend on which instance asks for
        // it.
        return Audio362434_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362434_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
