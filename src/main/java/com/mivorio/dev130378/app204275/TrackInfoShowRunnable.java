/*
 * Shows track info built only from the item: title and description are copied, while artist,
 * album, year and Shoutcast are cleared. The owner's fields are set after dialog 3 is removed and
 * before dialog 2 is opened.
 */
package com.mivorio.dev130378.app204275;

final class TrackInfoShowRunnable implements Runnable {
  private final Radio234281 owner;
  private final AudioItem item;

  TrackInfoShowRunnable(Radio234281 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio234281.access$5200(owner);
    Radio234281.access$5400(this.owner);
    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    Radio234281.access$5000(this.owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
