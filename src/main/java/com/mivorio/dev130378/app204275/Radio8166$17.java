/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with
 * artist, album, year and shoutcast blanked.
 */
package com.mivorio.dev130378.app204275;

final class Radio8166$17 implements Runnable {
	final Radio8166 radio;
	final AudioItem item;

	Radio8166$17(Radio8166 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		// Here notifyTrackInfoChanged runs before the fields are set, unlike in Radio8166$16.
		radio.notifyTrackInfoChanged();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
