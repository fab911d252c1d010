/*
 * Shows the track info dialog for an audio item with only its title and description, leaving
 * artist, album, year and shoutcast empty; unlike the callback version, it prepares the dialog
 * before filling the fields.
 */
package com.mivorio.dev130378.app204275;

final class Radio8170$17 implements Runnable
{
    Radio8170$17(Radio8170 radio8170, AudioItem audioItem)
    {
        owner = radio8170;
        this.audioItem = audioItem;
    }

    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio8170 owner;
    final AudioItem audioItem;
}
