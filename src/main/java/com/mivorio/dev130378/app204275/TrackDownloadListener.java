/*
 * Passes loaded listener stats, together with the captured item, to radio.handleListenerStats. For
 * status codes -1 and -3 it stores the message string in radio.lastBadHtml, and it ignores all
 * other codes.
 */
package com.mivorio.dev130378.app204275;

final class TrackDownloadListener implements ListenerStatsFetcher.ResultListener {
    final Radio8176 radio;
    final AudioItem item;

    TrackDownloadListener(Radio8176 range, AudioItem audioitem) {
        super();
        radio = range;
        item = audioitem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats liststats) {
        radio.handleListenerStats(item, liststats);
    }

    @Override
    public final void onStatus(String s, int i) {
        switch(i) {
        case -3: 
        case -1: 
            radio.lastBadHtml = s;
            break;
        case 0:
        default:
        	break;
        }
    }
}
