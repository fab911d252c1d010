/*
 * Follows the same steps as ShowTrackInfoRunnable, but takes artist, album and year from the
 * TrackInfo when one is given and uses empty strings when it is null. Title and description always
 * come from the captured item. The track-info database is recreated only after the fields are set,
 * just before dialog 2 is shown.
 */
package com.mivorio.dev130378.app204275;

final class TrackInfoListener implements TrackInfoCallback {
    final Radio8176 radio;
    final AudioItem item;

    TrackInfoListener(Radio8176 range, AudioItem audioitem) {
        super();
        radio = range;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.closeDbTrackInfo();
        radio.trackInfoTitle = item.title;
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
        radio.openDbFavorites();
        radio.showingTrackInfo = true;
        radio.createDbTrackInfo();
        radio.showDialog(2);
    }
}
