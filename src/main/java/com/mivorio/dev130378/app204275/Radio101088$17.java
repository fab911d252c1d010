/*
 * Shows dialog 2 for one AudioItem without any lookup result, filling the track-info fields from
 * the item's title and description and blanking the rest.
 */
package com.mivorio.dev130378.app204275;

final class Radio101088$17
  implements Runnable
{
  final Radio101088 radio;
  final AudioItem item;

  Radio101088$17(Radio101088 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio101088.access$5200(this.radio);
    // Unlike Radio101088$16, access$5400 runs here before the fields are filled.
    Radio101088.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio101088.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
