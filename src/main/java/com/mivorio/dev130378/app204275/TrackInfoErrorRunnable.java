/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using radio
 * as the Toast context.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio8176 radio;

    TrackInfoErrorRunnable(Radio8176 range) {
        super();
        radio = range;
    }

    @Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
