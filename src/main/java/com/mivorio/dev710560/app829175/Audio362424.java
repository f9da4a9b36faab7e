package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * description.
 */
public class Audio362424 extends AudioActivity {
    String trackInfoError; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoDescription;
    boolean trackInfoDialogShown;

    static void applyTrackResult(Audio362424 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362424$17(audio, item), new Audio362424$18(audio, item),
                new Audio362424$19(audio));
    }

    static void resetTrackInfo(Audio362424 audio) {
        // The flag is reset before the view is cleared, so it reads false while clearTrackInfoView
        // runs.
        audio.trackInfoDialogShown = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362424 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362424 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoExtra, infoDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362424$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        // The activity and the filename are handed to the manager unchanged, and the manager
        // builds the intent.
        return Audio362424_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362424_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362424_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362424_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
