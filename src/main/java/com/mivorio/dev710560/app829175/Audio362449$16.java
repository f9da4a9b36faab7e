/*
 * Receives track info results for one AudioItem: a result goes to the outer applyTrackResult with
 * that item, and for two error codes the message is stored in the outer errorMessage field.
 */
package com.mivorio.dev710560.app829175;

final class Audio362449$16 implements TrackInfoLoader.AudioLoadListener{
  final Audio362449 outer;
  final AudioItem item;
  Audio362449$16(Audio362449 p1, AudioItem p2) {
    super();
    outer=p1;
    item=p2;
  }

  @Override
  public final void onResult(TrackResult result){
    this.outer.applyTrackResult(this.item, result);
  }

  @Override
  public final void onError(final String message, int result){
    // Remember the message only for these two error codes
    if (result == TrackInfoLoader.ERROR_READ || result == TrackInfoLoader.ERROR_DATA_SOURCE) {
      this.outer.errorMessage = message;
    }
  }
}
