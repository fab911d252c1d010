/*
 * Shows the track-info dialog for one AudioItem without looked-up details: it clears artist,
 * album, year and shoutcast text, keeps the item's title and description, and opens dialog 2 after
 * closing dialog 3.
 */
package com.mivorio.dev130378.app204275;

final class Radio8169$17
    implements Runnable
{

    final Radio8169 this$0;
    final AudioItem val$a;

    Radio8169$17(Radio8169 radio8169, AudioItem audioitem)
    {
        this$0 = radio8169;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio8169.access$5200(this$0);
        Radio8169.access$5400(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio8169.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
