/*
 * Passes a track-info result for one AudioItem on to the outer Audio362426, and records an error
 * message only for ERROR_READ and ERROR_DATA_SOURCE failures.
 */
package com.mivorio.dev710560.app829175;

final class Audio362426$16 implements TrackInfoLoader.AudioLoadListener {
    
    final Audio362426 outer;
    final AudioItem item;
    
    Audio362426$16(Audio362426 arg0, AudioItem arg1) {
        outer = arg0;
        item = arg1;
    }
    
    @Override
    public final void onResult(TrackResult arg0) {
        Audio362426.applyTrackResult(outer, item, arg0);
    }
    
    @Override
    public final void onError(String arg0, int arg1) {
        // Any other error code is dropped, and lastErrorMessage keeps its old value.
        if (arg1 != TrackInfoLoader.ERROR_READ && arg1 != TrackInfoLoader.ERROR_DATA_SOURCE) return;
        outer.lastErrorMessage = arg0;
    }
}
