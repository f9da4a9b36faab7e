/*
 * Passes a finished track result for one item to Audio362177.applyTrackResult and stores only read
 * or data source errors in the owner's trackInfoError; other error codes are dropped.
 */
package com.mivorio.dev710560.app829175;

final class AudioLoadListenerImpl implements TrackInfoLoader.AudioLoadListener {
    final Audio362177 owner;
    final AudioItem item;

    AudioLoadListenerImpl(Audio362177 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio362177.applyTrackResult(owner, item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if (errorCode == TrackInfoLoader.ERROR_READ || errorCode == TrackInfoLoader.ERROR_DATA_SOURCE) {
            owner.trackInfoError = errorMessage;
        }
    }
}
