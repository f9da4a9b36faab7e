package com.mivorio.dev710560.app829175;

/**
 * Listener tied to one item. A negative button or a dismissal leaves the stored dialog text
 * unchanged.
 */
final class Audio362446$16 implements AudioDialogs.ResultListener
{
  final Audio362446 this$0;
  final AudioItem item;

  Audio362446$16(Audio362446 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackResult(TrackResult result)
  {
    Audio362446.access$3300(this.this$0, this.item, result);
  }

  @Override
  public final void onDialogClosed(String text, int which)
  {
    // only the positive (-1) and neutral (-3) buttons keep the text
    if (which != -3 && which != -1)
    {
      return;
    }
    this.this$0.dialogText = text;
  }
}
