/*
 * Removes dialog 0x3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio8168$18 implements Runnable {
    final Radio8168 radio;

    Radio8168$18(Radio8168 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(0x3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
