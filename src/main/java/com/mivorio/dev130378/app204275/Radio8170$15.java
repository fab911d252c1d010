/*
 * Handles the outcome of a stream info request for one audio item, passing listener stats to the
 * owner's dialog on success.
 */
package com.mivorio.dev130378.app204275;

// -- Track Info Task Listeners ---------------------------------------------

final class Radio8170$15 implements StreamInfoTask.ResultListener
{
    Radio8170$15(Radio8170 radio8170, AudioItem audioItem)
    {
        owner = radio8170;
        this.audioItem = audioItem;
    }

    public final void onSuccess(ListenerStats listenerStats)
    {
        owner.showTrackInfoDialog(audioItem, listenerStats);
    }

    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the returned string, in owner.lastBadHtml; every other code is
        // ignored.
        switch(i)
        {
        default:
            return;

        case -1:
        case -3: 
            owner.lastBadHtml = s;
            return;
        }
    }
    final Radio8170 owner;
    final AudioItem audioItem;
}
