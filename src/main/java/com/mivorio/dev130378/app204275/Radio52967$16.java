/*
 * Receives track info for one audio item and fills the owner's track fields: title and description
 * come from the item, and artist, album and year come from the info, or blanks when it is null. It
 * removes dialog 3 first, marks the info ready, and shows dialog 2 last.
 */
package com.mivorio.dev130378.app204275;

final class Radio52967$16 implements TrackInfoCallback
{
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Radio52967.access$5200(this$0);
    this$0.trackTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    }
    else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    // Nothing here supplies a Shoutcast value, so it is cleared on every call.
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    Radio52967.access$5000(this$0);
    this$0.trackInfoReady = true;
    Radio52967.access$5400(this$0);
    this$0.showDialog(2);
  }
  
	final Radio52967 this$0; final AudioItem val$item;

	Radio52967$16(Radio52967 paramRadio52967, AudioItem paramAudioItem)
	{
		this.this$0 = paramRadio52967;
		this.val$item = paramAudioItem;
	}
}
