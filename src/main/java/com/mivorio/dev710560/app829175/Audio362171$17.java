/*
 * Fills the owning Audio362171's track fields from loaded info, closing dialog 3 first and showing
 * dialog 2 last. The title and description always come from the captured item, not from the info.
 */
package com.mivorio.dev710560.app829175;

final class Audio362171$17 implements TrackInfoCallback {
  final /* synthetic */ Audio362171 this$0;
  
  final /* synthetic */ AudioItem val$item;
  
  Audio362171$17(Audio362171 paramAudio362171, AudioItem paramAudioItem) {
    this.this$0 = paramAudio362171;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    Audio362171.resetTrackInfo(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // A null info sets artist, album and genre to empty strings, so those fields never hold null
    // afterwards.
    if (paramTrackInfo != null) {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackGenre = paramTrackInfo.genre;
    } else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    } 
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio362171.updateTrackInfoDialog(this.this$0);
    this.this$0.trackInfoLoaded = true;
    Audio362171.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
