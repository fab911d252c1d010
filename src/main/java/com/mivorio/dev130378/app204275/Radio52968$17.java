/*
 * Shows the item's title and description with every other track field blank: it closes dialog 3,
 * restarts the auto-close, stops the track updater, marks track info as showing and opens dialog
 * 2.
 */
package com.mivorio.dev130378.app204275;

/**
 * Shows the track info without artist, album or year.
 */
final class Radio52968$17 implements Runnable 
{
	final Radio52968 radio;
	final AudioItem item;

	Radio52968$17(Radio52968 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		radio.cancelAutoCloseTrackInfo();

		// Show blank track info.
		radio.scheduleAutoCloseTrackInfo();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.killTrackUpdater();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
