/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio8174$18 implements Runnable {
    final Radio8174 radio;

    Radio8174$18(Radio8174 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
