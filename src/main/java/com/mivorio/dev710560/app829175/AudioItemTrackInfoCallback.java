package com.mivorio.dev710560.app829175;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {

    final Audio362419 audio;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audio362419 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Track info returned: dialog 2 shows it in place of dialog 3.
        audio.removeDialog(3);

        // Track state is reset before the track fields are filled, so nothing from an earlier item
        // remains.
        Audio362419.resetTrackInfo(audio);
        audio.trackTitle = item.title;
        if (info != null) {
            audio.tagTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        } else {
            audio.tagTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackComment = "";
        audio.trackUrl = item.url;
        Audio362419.updateTrackInfoDialog(audio);
        audio.trackDialogShown = true;
        Audio362419.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
