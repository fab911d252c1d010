/*
 * Fills the owner's track info fields for one audio item when a track info lookup returns, then
 * shows dialog 2. Old fields are cleared before writing, so nothing from a previous track remains;
 * a null TrackInfo leaves artist, album and year empty, while title and description always come
 * from the audio item.
 */
package com.mivorio.dev130378.app204275;

final class Radio8170$16 implements TrackInfoCallback
{
    Radio8170$16(Radio8170 radio8170, AudioItem audioItem)
    {
        owner = radio8170;
        this.audioItem = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        // Views are refreshed and the flag is set before the dialog opens.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Radio8170 owner;
    final AudioItem audioItem;
}
