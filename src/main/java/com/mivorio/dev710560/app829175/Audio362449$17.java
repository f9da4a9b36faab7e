package com.mivorio.dev710560.app829175;

final class Audio362449$17 implements TrackInfoCallback{
  final Audio362449 outer;
  final AudioItem item;
  Audio362449$17(Audio362449 p1, AudioItem p2) {
    super();
    outer=p1;
    item=p2;
  }

  @Override
  public final void onTrackInfo(TrackInfo track){
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.infoTitle = item.title;
    // With no track info, the artist, album and genre fields are blanked so values from an
    // earlier item do not show.
    if (track != null) {
      this.outer.infoArtist = track.artist;
      this.outer.infoAlbum = track.album;
      this.outer.infoGenre = track.genre;
    } 
    else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoExtra = "";
    this.outer.infoFile = item.url;
    // Fields must be set before this update so the dialog shows this item.
    this.outer.updateTrackInfoDialog();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
