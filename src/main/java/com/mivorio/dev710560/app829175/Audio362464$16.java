/*
 * Links one Audio362464 and one AudioItem to a track-info load. Results go to applyTrackResult,
 * and only some errors leave a message on the owner.
 */
package com.mivorio.dev710560.app829175;

final class Audio362464$16
  implements TrackInfoLoader.AudioLoadListener
{
  final Audio362464 this$0;
  final AudioItem val$a;

  Audio362464$16(Audio362464 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onResult(TrackResult newTrackInfo)
  {
    Audio362464.applyTrackResult(this.this$0, this.val$a, newTrackInfo);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only error codes -3 and -1 record the message; all other codes are ignored.
    switch (errorCode)
    {
    // Other codes return at once; the two listed cases fall through past the end of the switch to
    // the assignment.
    default:
      return;
    case TrackInfoLoader.ERROR_READ:
    case TrackInfoLoader.ERROR_DATA_SOURCE:
    }
    this.this$0.errorMessage = message;
  }
}
