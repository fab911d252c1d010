/*
 * Callback that removes dialog 3, fills the activity's track-info fields from the audio item and
 * the received TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev130378.app204275;

final class Radio8171TrackInfoCallback implements TrackInfoCallback {

	final Radio8171 radio;
	final AudioItem item;

	Radio8171TrackInfoCallback(Radio8171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio8171.resetTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// All fields are assigned before updateTrackInfoFields and showDialog run, so both see the
		// new values.
		Radio8171.updateTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		Radio8171.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
