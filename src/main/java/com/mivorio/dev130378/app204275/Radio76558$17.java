/*
 * Runnable fallback that shows track info using only the item's title and description, with
 * artist, album, year and Shoutcast left empty. It removes dialog 3, hides the button bar and
 * opens dialog 2.
 */
package com.mivorio.dev130378.app204275;

final class Radio76558$17 implements Runnable {
  final Radio76558 radio;
  final AudioItem item;

  Radio76558$17(Radio76558 radio, AudioItem item)  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.hideButtonBar();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist =
    radio.trackInfoAlbum =
    radio.trackInfoYear =
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
