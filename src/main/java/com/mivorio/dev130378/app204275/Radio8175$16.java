/*
 * Callback that fills the activity's track-info fields for one AudioItem from a TrackInfo result,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app204275;

final class Radio8175$16
  implements TrackInfoCallback
{
  final Radio8175 activity;
  final AudioItem item;

  Radio8175$16(Radio8175 paramRadio8175, AudioItem paramAudioItem)
  {
    this.activity = paramRadio8175;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Radio8175.access$5200(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked rather than left
    // from an earlier track.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    // Title and description come from the item itself, not from the TrackInfo.
    this.activity.trackInfoDescription = this.item.description;
    Radio8175.access$5000(this.activity);
    this.activity.showingTrackInfo = true;
    Radio8175.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
