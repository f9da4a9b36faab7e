/*
 * Callback that fills the owner's track fields from an AudioItem and a possibly null TrackInfo,
 * then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class Audio362452$17
implements TrackInfoCallback
{

    Audio362452$17(Audio362452 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio362452.resetTrackInfo(owner);
        owner.title = item.title;
        // A null TrackInfo leaves artist, album and genre empty rather than null, while title and
        // path always come from the item.
        if(trackinfo != null)
        {
            owner.artist = trackinfo.artist;
            owner.album = trackinfo.album;
            owner.genre = trackinfo.genre;
        } else
        {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.comment = "";
        owner.path = item.url;
        Audio362452.updateTrackInfoDialog(owner);
        // infoLoaded is already true when prepareTrackInfoDialog runs.
        owner.infoLoaded = true;
        Audio362452.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final Audio362452 owner;
    final AudioItem item;
}
