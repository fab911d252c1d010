/*
 * Track-info callback that removes dialog 3 and fills the radio's track-info fields from the
 * captured item and the result. It then marks track info as showing, hides the button bar and
 * opens dialog 2.
 */
package com.mivorio.dev130378.app204275;

final class Radio76558$16 implements TrackInfoCallback {
  final Radio76558 radio;
  final AudioItem item;

  Radio76558$16(Radio76558 radio, AudioItem item)  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      // With no result, artist, album and year are set to empty strings so no values from a
      // previous track stay behind.
      radio.trackInfoArtist =
      radio.trackInfoAlbum =
      radio.trackInfoYear = "";
    }
    // The Shoutcast field is always blanked on this path.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.hideButtonBar();
    radio.showDialog(2);
  }
}
