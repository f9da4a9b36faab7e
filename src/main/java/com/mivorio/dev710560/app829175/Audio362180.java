package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and year tags and its
 * description.
 */
public class Audio362180 extends AudioActivity {
    String trackInfoError; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoDescription;
    boolean trackInfoReady;

    static void applyTrackResult(Audio362180 audio, AudioItem item, TrackResult result) {
        audio.dispatchTrackResult(result, new Audio362180$17(audio, item), new Audio362180$18(audio, item),
                new Audio362180$19(audio));
    }

    static void resetTrackInfo(Audio362180 audio) {
        // This resets the ready flag first and clears the view second, so the flag is already
        // false when the view is cleared.
        audio.trackInfoReady = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362180 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362180 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362180$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362180_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        // The prefix comes from getPrefix, a static call with no arguments, so every instance gets
        // its prefix from that one method.
        return Audio362180_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362180_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362180_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
