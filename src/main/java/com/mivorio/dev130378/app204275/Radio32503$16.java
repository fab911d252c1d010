/*
 * Once TrackInfo arrives for one AudioItem, fills outer's track-info fields, refreshes its views
 * and replaces dialog 3 with dialog 2; artist, album and year are blank when trackInfo is null.
 */
package com.mivorio.dev130378.app204275;

final class Radio32503$16
        implements TrackInfoCallback {
    final Radio32503 outer;
    final AudioItem item;

    Radio32503$16(Radio32503 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Saved after every field is set, so the saved state holds these new values.
        outer.saveTrackInfoState();
        outer.showDialog(2);
    }
}
