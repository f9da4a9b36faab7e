/*
 * Runnable that fills the owning Audio362173's track fields from the captured item alone, leaving
 * artist, album, genre and comment empty, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev710560.app829175;

final class Audio362173$18 implements Runnable {
  final /* synthetic */ Audio362173 this$0;
  
  final /* synthetic */ AudioItem val$item;
  
  Audio362173$18(Audio362173 paramAudio362173, AudioItem paramAudioItem) {
    this.this$0 = paramAudio362173;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio362173.resetTrackInfo(this.this$0);
    // Unlike the info callback, prepareTrackInfoDialog runs here before the fields are filled.
    Audio362173.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio362173.updateTrackInfoDialog(this.this$0);
    // trackInfoLoaded becomes true only after updateTrackInfoDialog has seen the new values, just
    // before dialog 2 opens.
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
