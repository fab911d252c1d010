/*
 * Relays a stream-info lookup for one AudioItem back to its Radio101088: results go to
 * Radio101088.access$3100.
 */
package com.mivorio.dev130378.app204275;

final class Radio101088$15
  implements StreamInfoTask.ResultListener
{
  final Radio101088 radio;
  final AudioItem item;

  Radio101088$15(Radio101088 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    Radio101088.access$3100(this.radio, this.item, stats);
  }

  @Override
  public final void onError(String htmlSource, int errorCode)
  {
    // Only error codes -1 and -3 fall through to store htmlSource; any other code returns.
    switch (errorCode)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.radio.lastHtmlSource = htmlSource;
  }
}
