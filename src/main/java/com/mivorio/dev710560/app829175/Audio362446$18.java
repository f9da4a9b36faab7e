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
    this.this$0.editTitle = this.item.title;
    this.this$0.editArtist = "";
    this.this$0.editAlbum = "";
    this.this$0.editGenre = "";
    this.this$0.editComment = "";
    this.this$0.editUrl = this.item.url;
    Audio362446.updateTrackInfoDialog(this.this$0);
    this.this$0.editingTrack = true;
    this.this$0.showDialog(2);
  }
}
