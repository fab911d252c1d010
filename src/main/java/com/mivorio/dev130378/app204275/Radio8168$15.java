/*
 * Receives the listener-stats result for one audio item and shows it in the radio's track-info
 * dialog.
 */
package com.mivorio.dev130378.app204275;

final class Radio8168$15 implements ListenerStatsFetcher.ResultListener {
    final Radio8168 radio;
    final AudioItem item;

    Radio8168$15(Radio8168 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        radio.showTrackInfoDialog(item, stats);
    }

    @Override
    public final void onError(String errorReason, int errorType) {
        // Only error types -3 and -1 keep the reason text in lastBadHtml; any other type is
        // ignored.
        switch (errorType) {
        case -3:
        case -1:
            radio.lastBadHtml = errorReason;
            break;
        }
    }
}
