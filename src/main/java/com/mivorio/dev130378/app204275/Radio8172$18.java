/*
 * Runnable that removes dialog 3 and shows a message that track info could not be fetched.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio8172$18 implements Runnable {
    final Radio8172 radio;

    Radio8172$18(Radio8172 radio1) {
        super();
        this.radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
