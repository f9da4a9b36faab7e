package com.mivorio.dev710560.app829175;

/**
 * Forwards track search results for one item to Audio362419.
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
    public final void onError(String search, int engineId) {
        // Only messages reported with error codes -3 and -1 are kept in lastSearch. Others are
        // ignored.
        if ((engineId == -3) || (engineId == -1)) {
            audio.lastSearch = search;
        }
    }
}
