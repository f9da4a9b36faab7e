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
    public final void onError(String s, int i)
    {
        // Only these two status codes update lastFilter; all other codes are ignored.
        if (i == 0xfffffffd || i == 0xffffffff)
            owner.lastFilter = s;
    }

    final Audio362452 owner;
    final AudioItem item;
}
