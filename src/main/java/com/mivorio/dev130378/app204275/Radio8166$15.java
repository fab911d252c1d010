/*
 * Hands a finished download for one AudioItem to the Radio8166's showTrackInfoFor, and keeps the
 * message of some download errors.
 */
package com.mivorio.dev130378.app204275;

final class Radio8166$15 implements Downloader.Listener {
	final Radio8166 radio;
	final AudioItem item;

	Radio8166$15(Radio8166 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		radio.showTrackInfoFor(item, result);
	}

	@Override
	public final void onDownloadError(String message, int errType) {
		// Only types -3 and -1 store the message in lastBadHtml; any other error is dropped.
		if (errType == -3
				|| errType == -1) {
			radio.lastBadHtml = message;
		}
	}
}
