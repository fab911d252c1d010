/*
 * Listener-stats callback for one captured AudioItem: a result is shown on the Radio76558 screen,
 * and error codes -3 and -1 keep the returned HTML in lastBadHtml. Other error codes do nothing.
 */
package com.mivorio.dev130378.app204275;

final class Radio76558$15 implements ListenerStatsFetcher.ResultListener {
  final Radio76558 radio;
  final AudioItem item;

  Radio76558$15(Radio76558 radio, AudioItem item)  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerStats stats) {
    radio.showTrackInfo(item, stats);
  }

  @Override
  public final void onError(String html, int errorCode) {
    switch (errorCode) {
      // Only these two error codes keep the returned page
      case -3:
      case -1:
        radio.lastBadHtml = html;
        break;
    }
  }
}
