/*
 * Fills the Radio8166's track fields from the AudioItem and any SongInfo, then removes dialog 3
 * and shows dialog 2 with them.
 */
package com.mivorio.dev130378.app204275;

final class Radio8166$16 implements TrackInfoListener {
	final Radio8166 radio;
	final AudioItem item;

	Radio8166$16(Radio8166 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(SongInfo songInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackTitle = item.title;
		// With a null songInfo, artist, album and year become empty strings, so dialog 2 still
		// opens with the title and description.
		if (songInfo != null) {
			radio.trackArtist = songInfo.artist;
			radio.trackAlbum = songInfo.album;
			radio.trackYear = songInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.notifyTrackInfoChanged();
		radio.showDialog(2);
	}
}
