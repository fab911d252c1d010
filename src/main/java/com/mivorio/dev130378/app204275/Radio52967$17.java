/*
 * Fills the owner's track fields from the audio item alone, blanking artist, album, year and
 * Shoutcast, then marks the info ready and shows dialog 2. Unlike the track-info callback,
 * access$5400 runs here before the fields are set rather than after.
 */
package com.mivorio.dev130378.app204275;

final class Radio52967$17 implements Runnable
{
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio52967.access$5200(this$0);
    Radio52967.access$5400(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    Radio52967.access$5000(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
  
	final Radio52967 this$0; final AudioItem val$item;

	Radio52967$17(Radio52967 paramRadio52967, AudioItem paramAudioItem)
	{
		this.this$0 = paramRadio52967;
		this.val$item = paramAudioItem;
	}
}
