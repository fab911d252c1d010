/*
 * Listens to a StreamInfoTask for one AudioItem: stats go to outer.showTrackInfo with that item,
 * and the response text is stored in outer.lastBadHtml only when contentLength is -3 or -1.
 */
package com.mivorio.dev130378.app204275;

final class Radio32503$15
        implements StreamInfoTask.ResultListener {
    final Radio32503 outer;
    final AudioItem item;

    Radio32503$15(Radio32503 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        outer.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onResponse(String lastHtml, int contentLength) {
        if ((contentLength == -3)
                || (contentLength == -1)) {
            outer.lastBadHtml = lastHtml;
        }

    }
}
