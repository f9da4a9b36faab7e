/*
 * Shows the track-info dialog for one AudioItem with only its title and location filled in, after
 * removing dialog 3.
 */
package com.mivorio.dev710560.app829175;

final class Audio362426$18 implements Runnable {
    
    final Audio362426 outer;
    final AudioItem item;
    
    Audio362426$18(Audio362426 arg0, AudioItem arg1) {
        outer = arg0;
        item = arg1;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio362426.resetTrackInfo(outer);
        // Unlike Audio362426$17, preparation runs here before the fields are set; only
        // updateTrackInfoDialog runs after them.
        Audio362426.prepareTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = item.url;
        Audio362426.updateTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
