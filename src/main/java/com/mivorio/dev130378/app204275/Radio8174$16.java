/*
 * Handles a TrackInfo result for one AudioItem. It removes dialog 3, fills the track info fields
 * of Radio8174 and then opens dialog 2, taking the title and description from the item and the
 * artist, album and year from the result.
 */
package com.mivorio.dev130378.app204275;

final class Radio8174$16 implements TrackInfoCallback {
    final Radio8174 radio;
    final AudioItem item;

    Radio8174$16(Radio8174 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);

        radio.clearTrackInfoState();

        radio.trackInfoTitle = item.title;

        // A null result leaves artist, album and year empty, so the dialog still shows the item's
        // own title and description.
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

        radio.prepareTrackInfoDialog();

        radio.showingTrackInfo = true;

        // The reset runs after prepareTrackInfoDialog here, whereas Radio8174$17 runs it before
        // the fields are filled.
        radio.resetTrackInfoDialogState();

        radio.showDialog(2);
    }
}
