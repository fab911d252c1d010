/*
 * Runnable that shows track info with no lookup result. It removes dialog 3, resets the state and
 * prepares the dialog before setting the fields, unlike Radio8177$16. It then fills only the
 * item's title and description, leaves the other fields empty, and shows dialog 2.
 */
package com.mivorio.dev130378.app204275;

/*default*/ final class Radio8177$17 implements Runnable {
  final Radio8177 this$0;
  final AudioItem val$item;
  
  /*default*/ Radio8177$17(Radio8177 this$0, AudioItem item) {
    this.this$0 = this$0;
    val$item = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Radio8177.clearTrackInfoState(this$0);
    Radio8177.prepareTrackInfoDialog(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio8177.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
