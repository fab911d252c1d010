/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio8170$18 implements Runnable
{
    Radio8170$18(Radio8170 radio8170)
    {
        owner = radio8170;
    }

    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio8170 owner;
}
