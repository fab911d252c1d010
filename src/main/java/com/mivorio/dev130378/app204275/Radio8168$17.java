/*
 * Shows the track-info dialog for an item with only its title and description filled in; artist,
 * album, year and the shoutcast field are left empty.
 */
package com.mivorio.dev130378.app204275;

final class Radio8168$17 implements Runnable {
    final Radio8168 radio;
    final AudioItem item;

    Radio8168$17(Radio8168 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(0x3);
        radio.clearTrackInfoState();
        // Unlike the TrackInfo callback, this prepares the dialog before the fields are filled in.
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(0x2);
    }
}
