package com.mivorio.dev710560.app829175;

/**
 * Bound to one activity and item. A chosen track is forwarded with that item, and other error
 * statuses leave errorMessage unchanged.
 */
final class AudioTrackCallback implements TrackInfoLoader.AudioLoadListener {
    final Audio362460 audio;
    final AudioItem item;
    
    AudioTrackCallback(Audio362460 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
    }

    @Override
    public final void onResult(TrackResult ti) {
    		Audio362460.applyTrackResult(this.audio, this.item, ti);
    }
    
    @Override
    public final void onError(String message, int errorStatus) {
            // Only the error statuses -3 and -1 record the error message
            switch (errorStatus) {
            case TrackInfoLoader.ERROR_READ:
            case TrackInfoLoader.ERROR_DATA_SOURCE:
                    this.audio.errorMessage = message;
                    break;
            }
    }       
}
