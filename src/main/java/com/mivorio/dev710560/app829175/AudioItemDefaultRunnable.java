/*
 * When run, removes dialog 3, resets and refills Audio362419's track fields from one AudioItem's
 * title and URL with empty tag fields, then marks the track dialog shown and shows dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class AudioItemDefaultRunnable implements Runnable {
    final Audio362419 audio;
    final AudioItem item;

    AudioItemDefaultRunnable(Audio362419 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio362419.resetTrackInfo(audio);
        Audio362419.prepareTrackInfoDialog(audio);
        audio.trackTitle = item.title;
        // No tag data reaches this runnable, so title, artist, album and comment are blanked
        // rather than left from an earlier track.
        audio.tagTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.trackUrl = item.url;
        Audio362419.updateTrackInfoDialog(audio);
        audio.trackDialogShown = true;
        audio.showDialog(2);
    }
}
