/*
 * Holds the owning Audio362173 and the item it was made for, so a later loader callback can act on
 * that item.
 */
package com.mivorio.dev710560.app829175;

/**
 * Forwards a track-info load's result to the activity for the captured item.
 */
final class Audio362173$16 implements TrackInfoLoader.AudioLoadListener {
  final /* synthetic */ Audio362173 this$0;
  
  final /* synthetic */ AudioItem val$item;
  
  Audio362173$16(Audio362173 paramAudio362173, AudioItem paramAudioItem) {
    this.this$0 = paramAudio362173;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult) {
    Audio362173.applyTrackResult(this.this$0, this.val$item, paramTrackResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only ERROR_READ and ERROR_DATA_SOURCE store the message in errorMessage; any other error
    // code leaves the field as it was.
    if (paramInt == TrackInfoLoader.ERROR_READ || paramInt == TrackInfoLoader.ERROR_DATA_SOURCE)
      this.this$0.errorMessage = paramString; 
  }
}
