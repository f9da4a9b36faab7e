/*
 * Shows the track info dialog for one item with only its title and URL filled in: it closes dialog
 * 3, clears the outer info fields, leaves artist, album, genre and extra empty, then shows dialog
 * 2.
 */
package com.mivorio.dev710560.app829175;

final class Audio362449$18 implements Runnable{
  final Audio362449 outer;
  final AudioItem item;
  Audio362449$18(Audio362449 p1, AudioItem p2) {
    super();
    outer=p1;
    item=p2;
  }

  @Override
  public final void run(){
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.infoTitle = item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoExtra = "";
    this.outer.infoFile = item.url;
    this.outer.updateTrackInfoDialog();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
