/*
 * Forwards a stream-info result for one AudioItem to the activity and, on error, records the error
 * text for certain codes.
 */
package com.mivorio.dev130378.app204275;

final class Radio8175$15
  implements StreamInfoTask.ResultListener
{
  final Radio8175 activity;
  final AudioItem item;

  Radio8175$15(Radio8175 paramRadio8175, AudioItem paramAudioItem)
  {
    this.activity = paramRadio8175;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ListenerStats paramListenerStats)
  {
    Radio8175.access$3100(this.activity, this.item, paramListenerStats);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only -1 and -3 reach lastBadHtml; -2 and other codes return first.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = paramString;
  }
}
