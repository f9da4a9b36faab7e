/*
 * Closes dialog 3, clears the track fields, then shows dialog 2 with only the item's title and
 * URL, leaving the other fields blank; here prepareTrackInfoDialog runs before the fields are
 * filled.
 */
package com.mivorio.dev710560.app829175;

final class Audio362446$18
  implements Runnable
{
  final Audio362446 this$0;
  final AudioItem item;

  Audio362446$18(Audio362446 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio362446.resetTrackInfo(this.this$0);
    Audio362446.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackTitle = this.item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.item.url;
    Audio362446.updateTrackInfoDialog(this.this$0);
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
