/*
 * Listens for the track-info load of one AudioItem, handing any result to applyTrackResult for
 * that item. Only read and data-source errors keep their message in lastErrorMessage; other error
 * codes are ignored.
 */
package com.mivorio.dev710560.app829175;

final class Audio362434$16 implements TrackInfoLoader.AudioLoadListener {
    final /* synthetic */ Audio362434 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio362434$16(final Audio362434 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void onError(final String s, final int n) {
        switch (n) {
            default: {
                break;
            }
            case TrackInfoLoader.ERROR_READ:
            case TrackInfoLoader.ERROR_DATA_SOURCE: {
                this.this$0.lastErrorMessage = s;
            }
        }
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        Audio362434.applyTrackResult(this.this$0, this.val$a, trackResult);
    }
}
