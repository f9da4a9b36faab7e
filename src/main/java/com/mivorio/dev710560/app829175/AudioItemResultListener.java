package com.mivorio.dev710560.app829175;

/**
 * Forwards the track-info load's result for one item to Audio362419.
 */
final class AudioItemResultListener implements TrackInfoLoader.AudioLoadListener {

    final Audio362419 audio;
    final AudioItem item;

    AudioItemResultListener(Audio362419 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio362419.applyTrackResult(audio, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only messages reported with error codes -3 and -1 are kept in errorMessage. Others are
        // ignored.
        if ((code == TrackInfoLoader.ERROR_READ) || (code == TrackInfoLoader.ERROR_DATA_SOURCE)) {
            audio.errorMessage = message;
        }
    }
}
