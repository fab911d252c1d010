/*
 * Runnable that removes dialog 3 and shows the track-info dialog for one AudioItem with only its
 * title and description, blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev130378.app204275;

final class Radio8175$17
  implements Runnable
{
  final Radio8175 activity;
  final AudioItem item;

  Radio8175$17(Radio8175 paramRadio8175, AudioItem paramAudioItem)
  {
    this.activity = paramRadio8175;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio8175.access$5200(this.activity);
    // Unlike the TrackInfo callback, access$5400 runs here before the fields are set, not after.
    Radio8175.access$5400(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio8175.access$5000(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
