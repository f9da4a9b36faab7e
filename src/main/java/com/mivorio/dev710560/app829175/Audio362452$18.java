package com.mivorio.dev710560.app829175;

final class Audio362452$18
implements Runnable
{

    Audio362452$18(Audio362452 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the path with no track info: all tag fields are set empty.
        // prepareTrackInfoDialog runs before the fields are filled, unlike the callback path.
        owner.removeDialog(3);
        Audio362452.resetTrackInfo(owner);
        Audio362452.prepareTrackInfoDialog(owner);
        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.path = item.url;
        Audio362452.updateTrackInfoDialog(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }

    final Audio362452 owner;
    final AudioItem item;
}
