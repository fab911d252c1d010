/*
 * Shows the track info dialog without a lookup result: it removes dialog 3, then blanks artist,
 * album, year and Shoutcast, and uses only the item's title and description before opening dialog
 * 2.
 */
package com.mivorio.dev130378.app204275;

final class Radio8174$17 implements Runnable {
    final Radio8174 radio;
    final AudioItem item;

    Radio8174$17(Radio8174 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.clearTrackInfoState();

        radio.resetTrackInfoDialogState();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.prepareTrackInfoDialog();

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
