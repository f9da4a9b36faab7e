/*
 * Shows dialog 2 with only the item's title and url, leaving artist, album, genre and comment
 * empty. Here prepareTrackInfoDialog runs before the fields are filled.
 */
package com.mivorio.dev710560.app829175;

final class Audio362464$18
  implements Runnable
{
  final Audio362464 this$0;
  final AudioItem val$a;

  Audio362464$18(Audio362464 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio362464.resetTrackInfo(this.this$0);
    Audio362464.prepareTrackInfoDialog(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoFileName = this.val$a.url;
    Audio362464.updateTrackInfoDialog(this.this$0);
    this.this$0.showTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
