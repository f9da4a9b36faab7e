/*
 * Gives AudioActivity the parts that differ per screen: the six fields that form the track-info
 * text, a fresh load listener for each track, and playlist access sent to static calls on
 * Audio362171_PlaylistManager. The static helpers take the activity as an argument and forward to
 * its inherited view methods.
 */
package com.mivorio.dev710560.app829175;

import android.content.Intent;

/**
 * A track list whose dialog 2 shows the track's title, its artist, album and genre tags and its
 * description.
 */
public class Audio362171 extends AudioActivity {
    String errorMessage; // the message of the last failed track-info load
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Within this class only resetTrackInfo writes it, and only ever to false.
     */
    boolean trackInfoLoaded;

    static void applyTrackResult(Audio362171 audio, AudioItem item, TrackResult result) {
        // Three new handlers are built for each result. The first two hold both the activity and
        // the item, while the third holds only the activity.
        audio.dispatchTrackResult(result, new Audio362171$17(audio, item), new Audio362171$18(audio, item),
                new Audio362171$19(audio));
    }

    static void resetTrackInfo(Audio362171 audio) {
        audio.trackInfoLoaded = false;
        audio.clearTrackInfoView();
    }

    static void updateTrackInfoDialog(Audio362171 audio) {
        audio.fillTrackInfoView();
    }

    static void prepareTrackInfoDialog(Audio362171 audio) {
        audio.prepareTrackInfoView();
    }

    @Override
    String trackInfoText() {
        // The six fields go to lines in exactly this order, so reordering the arguments here is
        // the only way to reorder them.
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }

    @Override
    TrackInfoLoader.AudioLoadListener loadListener(AudioItem item) {
        return new Audio362171$16(this, item);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio362171_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio362171_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio362171_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio362171_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
