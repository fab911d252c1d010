/*
 * Shows track info using only the item's title and description and clears the artist, album, year
 * and Shoutcast fields. It takes the same steps as Radio8167$16 when that callback gets a null
 * result.
 */
package com.mivorio.dev130378.app204275;

final class Radio8167$17
  implements Runnable
{
    final Radio8167 radio;
    final AudioItem item;

    Radio8167$17(Radio8167 _radio, AudioItem audioitem)
    {
        super();
        radio = _radio;
        item = audioitem;
    }

    @Override
	public final void run()
    {
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackInfoPanel();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
