package com.mivorio.dev710560.app829175;

/**
 * Listener tied to one item. An error code other than -1 and -3 leaves the stored error message
 * unchanged.
 */
final class Audio362446$16 implements TrackInfoLoader.AudioLoadListener
{
  final Audio362446 this$0;
  final AudioItem item;

  Audio362446$16(Audio362446 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    Audio362446.applyTrackResult(this.this$0, this.item, result);
  }

  @Override
  public final void onError(String text, int which)
  {
    // only the error codes -1 and -3 keep the text
    if (which != TrackInfoLoader.ERROR_READ && which != TrackInfoLoader.ERROR_DATA_SOURCE)
    {
      return;
    }
    this.this$0.errorMessage = text;
  }
}
