/*
 * Receives track-info load outcomes for one AudioItem on behalf of one Audio362182; a result goes
 * to Audio362182.applyTrackResult with both, while errors can at most record their message.
 */
package com.mivorio.dev710560.app829175;

final class Audio362182$16 implements TrackInfoLoader.AudioLoadListener {
    final Audio362182 this$0;
    final AudioItem val$a;

    Audio362182$16(Audio362182 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message
        switch(code) {
        case TrackInfoLoader.ERROR_READ:
        case TrackInfoLoader.ERROR_DATA_SOURCE:
            // Falls through to the empty cases, so any other code leaves audioErrorMessage
            // unchanged.
            this.this$0.audioErrorMessage = message;
        case -2:
        default:
        }
    }

    @Override
    public final void onResult(TrackResult info) {
        Audio362182.applyTrackResult(this.this$0, this.val$a, info);
    }
}
