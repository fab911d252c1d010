/*
 * Closes dialog 3 and shows a message saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio8167$18
  implements Runnable
{
    final Radio8167 radio;

    Radio8167$18(Radio8167 _radio)
    {
        super();
        radio = _radio;
    }

    @Override
	public final void run()
    {
        radio.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
