/*
 * Passes fetched listener stats for one item to Radio8171.showTrackInfoDialog. On error, only
 * reasons -3 and -1 store the HTML in radio.lastBadHtml; any other reason is ignored.
 */
package com.mivorio.dev130378.app204275;

final class Radio8171ResultListener implements ListenerStatsFetcher.ResultListener {

	final Radio8171 radio;
	final AudioItem item;

	Radio8171ResultListener(Radio8171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		Radio8171.showTrackInfoDialog(radio, item, stats);
	}

	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			return;
		}
	}
}
