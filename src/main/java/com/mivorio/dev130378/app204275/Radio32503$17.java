/*
 * Removes dialog 3 and shows dialog 2 for one AudioItem with only its title and description,
 * leaving the other track-info fields blank.
 */
package com.mivorio.dev130378.app204275;

final class Radio32503$17
        implements Runnable {
    final Radio32503 outer;
    final AudioItem item;

    Radio32503$17(Radio32503 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        // Saved right after clearing and before the fields below are filled, so the saved state
        // holds the cleared values.
        outer.saveTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
