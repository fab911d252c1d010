/*
 * Passes listener stats for one AudioItem on to Radio8174 to show as track info; on error it
 * stores the response text in lastBadHtml for codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev130378.app204275;

final class Radio8174$15 implements StreamInfoTask.ResultListener {
    final Radio8174 radio;
    final AudioItem item;

    Radio8174$15(Radio8174 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsReceived(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only these error codes keep the response text
        switch (i) {
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
        }
    }

}
