/*
 * Fills the radio's track-info fields from a fetched TrackInfo for one audio item, then removes
 * dialog 0x3 and shows dialog 0x2.
 */
package com.mivorio.dev130378.app204275;

final class Radio8168$16 implements TrackInfoCallback {
    final Radio8168 radio;
    final AudioItem item;

    Radio8168$16(Radio8168 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(0x3);
        radio.clearTrackInfoState();

        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank; the title
        // and description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The views are refreshed and showingTrackInfo set before the dialog is prepared and
        // shown.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(0x2);
    }
}
