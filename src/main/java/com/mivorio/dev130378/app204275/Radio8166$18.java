/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio8166$18 implements Runnable {
	final Radio8166 radio;

	Radio8166$18(Radio8166 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
