/*
 * Shows looked-up track info for one AudioItem: closes dialog 3, fills Radio8169's trackInfo
 * fields from the item's title and description plus the artist, album and year from the info, then
 * marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev130378.app204275;

final class Radio8169$16
    implements TrackInfoListener
{

    final Radio8169 this$0;
    final AudioItem val$a;

    Radio8169$16(Radio8169 radio8169, AudioItem audioitem)
    {
        this$0 = radio8169;
        val$a = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Radio8169.access$5200(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio8169.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio8169.access$5400(this$0);
        this$0.showDialog(2);
    }
}
