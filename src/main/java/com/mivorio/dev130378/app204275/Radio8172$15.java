/*
 * Receives the stream statistics result for one audio item. On success it passes the stats to the
 * radio screen for display; on failure it may keep the response text.
 */
package com.mivorio.dev130378.app204275;

final class Radio8172$15 implements StreamInfoTask.ResultListener {
    final Radio8172 radio;
    final AudioItem item;

    Radio8172$15(Radio8172 radio, AudioItem audioitem) {
        super();
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onStatsReceived(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String s, int i) {
        // The text is stored in lastBadHtml only for error codes -1 and -3; any other code is
        // ignored.
        if (i == -1 || i == -3)
            radio.lastBadHtml = s;
    }
}
