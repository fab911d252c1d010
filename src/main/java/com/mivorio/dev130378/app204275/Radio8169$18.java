/*
 * Closes dialog 3 and shows a toast saying the track info could not be got.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio8169$18
    implements Runnable
{

    final Radio8169 this$0;

    Radio8169$18(Radio8169 radio8169)
    {
        this$0 = radio8169;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
