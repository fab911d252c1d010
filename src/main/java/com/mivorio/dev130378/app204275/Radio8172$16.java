/*
 * Fills the radio screen's track-info fields for one audio item once track details arrive, then
 * opens dialog 2.
 */
package com.mivorio.dev130378.app204275;

final class Radio8172$16 implements TrackInfoCallback {
    final Radio8172 radio;
    final AudioItem item;

    Radio8172$16(Radio8172 radio1, AudioItem audioitem) {
        super();
        this.radio = radio1;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        // Dialog 3 is removed and the fields are reset first, so no values from an earlier track
        // remain.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, using the item's title and description, with
        // artist, album and year set to empty strings.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // Views are refreshed and showingTrackInfo is set before the dialog is prepared and shown.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
