package com.mivorio.dev710560.app829175;

final class Audio362446$17
  implements TrackInfoCallback
{
  final Audio362446 this$0;
  final AudioItem item;

  Audio362446$17(Audio362446 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.item = audioItem;
  }

  /**
   * Always fills every track field before showing dialog 2. Without track info, artist, album and
   * genre are blank, while the title and URL still come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    Audio362446.resetTrackInfo(this.this$0);
    this.this$0.trackTitle = this.item.title;
    if (info != null)
    {
      this.this$0.trackArtist = info.artist;
      this.this$0.trackAlbum = info.album;
      this.this$0.trackGenre = info.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    // The comment is cleared even when track info is present.
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.item.url;
    Audio362446.updateTrackInfoDialog(this.this$0);
    this.this$0.trackInfoShown = true;
    Audio362446.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
