/*
 * Runnable that opens track-info dialog 2 for one audio item, using only the item's title and
 * description and leaving every other field empty.
 */
package com.mivorio.dev130378.app204275;

final class Radio8172$17 implements Runnable {
    final Radio8172 radio;
    final AudioItem item;

    Radio8172$17(Radio8172 radio1, AudioItem audioitem) {
        super();
        this.radio = radio1;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Unlike the callback path, the dialog is prepared here before the fields are filled, and
        // refreshTrackInfoViews then updates the views.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
