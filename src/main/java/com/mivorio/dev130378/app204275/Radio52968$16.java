/*
 * Callback for a fetched track info that closes dialog 3 and the pending auto-close, fills the
 * radio's track fields from the item and the info, stops the track updater, and opens dialog 2
 * with a new auto-close scheduled.
 */
package com.mivorio.dev130378.app204275;

final class Radio52968$16 implements TrackInfoCallback 
{
	final Radio52968 radio;
	final AudioItem item;

	Radio52968$16(Radio52968 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		radio.removeDialog(3);
		radio.cancelAutoCloseTrackInfo();

		// Save internal info.
		radio.trackTitle = item.title;  
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so values from an earlier track are not shown.
		if(trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.killTrackUpdater();
		radio.showingTrackInfo = true;

		radio.scheduleAutoCloseTrackInfo();
		radio.showDialog(2);
	}
}
