/*
 * Takes a TrackInfo that may be null and fills the owner's info fields from it and from the item.
 * It then refreshes, flags and prepares the dialog before showing dialog 2.
 */
package com.mivorio.dev710560.app829175;

final class Audio362464$17
  implements TrackInfoCallback
{
  final Audio362464 this$0;
  final AudioItem val$a;

  Audio362464$17(Audio362464 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio362464.resetTrackInfo(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    // With no track info, artist, album and genre are cleared. The comment is always empty, and
    // the file name comes from the item's url.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoFileName = this.val$a.url;
    Audio362464.updateTrackInfoDialog(this.this$0);
    this.this$0.showTrackInfo = true;
    Audio362464.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
