/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a Toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio32503$18
        implements Runnable {
    final Radio32503 outer;

    Radio32503$18(Radio32503 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
