/*
 * Receives station statistics for one Radio8167 screen and audio item: on success it shows them
 * with that item. On error it keeps the returned string in lastBadHtml only for codes -1 and -3,
 * and ignores all other codes.
 */
package com.mivorio.dev130378.app204275;

final class Radio8167$15
  implements com.mivorio.dev130378.app204275.StationInfoLoader.ResultListener
{
    final Radio8167 radio;
    final AudioItem item;

    Radio8167$15(Radio8167 _radio, AudioItem audioitem)
    {
        super();
        radio = _radio;
        item = audioitem;
    }

    @Override
	public final void onStatsLoaded(ListenerStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
	public final void onError(String s, int i)
    {
        switch(i)
        {
        case 0:
        case 1:
        case 2:
        default:
            return;

        case -1: 
        case -3: 
        	radio.lastBadHtml = s;
            break;
        }
    }
}
