/*
 * Track-info callback that removes dialog 3, resets the track-info state, and fills the title and
 * description from the item. Artist, album and year come from the returned info, or are empty
 * strings when info is null. It then refreshes the views, marks the info as showing, prepares the
 * dialog and shows dialog 2.
 */
package com.mivorio.dev130378.app204275;

/*default*/ final class Radio8177$16 implements TrackInfoCallback {
  final Radio8177 this$0;
  final AudioItem val$item;
  
  /*default*/ Radio8177$16(Radio8177 this$0, AudioItem item) {
    this.this$0 = this$0;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    Radio8177.clearTrackInfoState(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio8177.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    Radio8177.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
