/*
 * Fills the Radio234279 track-info fields for one AudioItem from a TrackInfo lookup, then shows
 * dialog 2; the title and description always come from the item.
 */
package com.mivorio.dev130378.app204275;

final class Radio234279$16
  implements TrackInfoCallback
{
  final Radio234279 radio;
  final AudioItem item;

  Radio234279$16(Radio234279 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio234279.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null lookup result writes empty artist, album and year, so no values from an earlier
      // item are kept.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio234279.access$5000(this.radio);
    // showingTrackInfo is already true when dialog 2 is opened.
    this.radio.showingTrackInfo = true;
    Radio234279.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
