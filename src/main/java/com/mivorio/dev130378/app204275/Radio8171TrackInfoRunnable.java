/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * setting the other track-info fields to empty strings.
 */
package com.mivorio.dev130378.app204275;

final class Radio8171TrackInfoRunnable implements Runnable {

	final Radio8171 radio;
	final AudioItem item;

	Radio8171TrackInfoRunnable(Radio8171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio8171.resetTrackInfoState(radio);
		// Unlike in Radio8171TrackInfoCallback, prepareTrackInfoDialog runs here before the fields
		// are assigned.
		Radio8171.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio8171.updateTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
