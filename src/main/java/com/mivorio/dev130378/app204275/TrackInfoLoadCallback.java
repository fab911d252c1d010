/*
 * Receives track info for one item and fills the owner's trackInfo fields. Artist, album and year
 * come from the result, or are empty when the result is null. Title and description come from the
 * item, and the Shoutcast field is cleared. It closes dialog 3 before setting the fields and opens
 * dialog 2 only after they are set.
 */
package com.mivorio.dev130378.app204275;

final class TrackInfoLoadCallback implements TrackInfoCallback {
  private final Radio234281 owner;
  private final AudioItem item;

  TrackInfoLoadCallback(Radio234281 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Radio234281.access$5200(owner);
    owner.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    Radio234281.access$5000(this.owner);
    owner.showingTrackInfo = true;
    Radio234281.access$5400(this.owner);
    owner.showDialog(2);
  }
}
