/*
 * Forwards the outcome of a track load for one item to Audio362467: a result goes to
 * applyTrackResult together with the stored item, and for read and data-source errors the message
 * is kept in trackErrorMessage.
 */
package com.mivorio.dev710560.app829175;

final class Audio362467$16 implements TrackInfoLoader.AudioLoadListener {
    Audio362467 this$0;
    final AudioItem item;

    Audio362467$16(Audio362467 audio,
                   AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audio362467.applyTrackResult(this$0, item, trackResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Any other error code is ignored and leaves trackErrorMessage unchanged.
        switch (i) {
            case TrackInfoLoader.ERROR_READ:
            case TrackInfoLoader.ERROR_DATA_SOURCE:
                this$0.trackErrorMessage = str;
                return;
            default:
                return;
        }
    }
}
