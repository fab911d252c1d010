/*
 * Fills the track-info fields of radio with the item's title and description and clears artist,
 * album, year and shoutcast. Before that it removes dialog 3 and closes and recreates the
 * track-info database; after it, it opens favorites, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app204275;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio8176 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio8176 radio8176, AudioItem audioitem) {
        super();
        radio = radio8176;
        item = audioitem;
    }

    @Override
	public final void run() {
        radio.removeDialog(3);
        radio.closeDbTrackInfo();
        radio.createDbTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.openDbFavorites();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
