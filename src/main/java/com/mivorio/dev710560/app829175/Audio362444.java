package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * description.
 */
public class Audio362444 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;

    static void applyTrackResult(Audio362444 audio, AudioItem item, TrackResult result) {
        // A fresh set of three handlers is made for each result. The first two capture the
        // activity and the item, and the third captures only the activity.
        audio.dispatchTrackResult(result, new Audio362444$17(audio, item), new Audio362444$18(audio, item),
                new Audio362444$19(audio));
    }

    static void resetTrackInfo(Audio362444 audio) {
        audio.trackInfoReady = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362444 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362444 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // The six fields are passed in declared order, from infoTitle to infoDescription.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362444$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362444_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362444_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362444_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362444_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
