/*
 * Runnable that removes dialog 3 from the Radio8171 activity it holds, then shows the
 * unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio8171ErrorRunnable implements Runnable {

	final Radio8171 radio;

	Radio8171ErrorRunnable(Radio8171 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
