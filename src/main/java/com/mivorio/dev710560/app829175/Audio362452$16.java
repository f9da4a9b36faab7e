/*
 * Listener tied to one Audio362452 and one AudioItem: a result goes to the static
 * applyTrackResult, while an error only records its message on the owner.
 */
package com.mivorio.dev710560.app829175;

final class Audio362452$16
implements TrackInfoLoader.AudioLoadListener
{

    Audio362452$16(Audio362452 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackinfo2)
    {
        Audio362452.applyTrackResult(owner, item, trackinfo2);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these two status codes update errorMessage; all other codes are ignored.
        if (code == TrackInfoLoader.ERROR_READ || code == TrackInfoLoader.ERROR_DATA_SOURCE)
            owner.errorMessage = message;
    }

    /**
     * Both fields are fixed at construction and passed unchanged on each result.
     */
    final Audio362452 owner;
    final AudioItem item;
}
