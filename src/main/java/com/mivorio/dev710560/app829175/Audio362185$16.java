/*
 * Handles the result of a track info lookup for one AudioItem of an Audio362185. A result is
 * passed to applyTrackResult; an error message is stored in trackInfoMessage only for two error
 * codes.
 */
package com.mivorio.dev710560.app829175;

final class Audio362185$16 implements TrackInfoLoader.AudioLoadListener {
    private final Audio362185 audio;
    private final AudioItem item;

    Audio362185$16(final Audio362185 this$0, AudioItem item) {
        audio = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult info) {
        Audio362185.applyTrackResult(audio, item, info);
    }

    @Override
    public final void onError(final String s, final int n) {
        // only messages with the codes -3 and -1 are kept
        if ((n != TrackInfoLoader.ERROR_READ) && (n != TrackInfoLoader.ERROR_DATA_SOURCE)) {
            return;
        }
        // A later qualifying error overwrites an earlier message, while other codes leave the
        // stored message unchanged.
        audio.trackInfoMessage = s;
    }

 }
