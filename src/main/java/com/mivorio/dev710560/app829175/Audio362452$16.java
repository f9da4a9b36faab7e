package com.mivorio.dev710560.app829175;

final class Audio362452$16
implements AudioListenerHost.AudioLoadListener
{

    Audio362452$16(Audio362452 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackinfo2)
    {
        Audio362452.access$3300(owner, item, trackinfo2);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only these two status codes update lastFilter; all other codes are ignored.
        if (i == 0xfffffffd || i == 0xffffffff)
            owner.lastFilter = s;
    }

    final Audio362452 owner;
    final AudioItem item;
}
