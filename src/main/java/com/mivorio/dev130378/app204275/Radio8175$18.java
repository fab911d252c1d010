/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio8175$18
  implements Runnable
{
  final Radio8175 activity;

  Radio8175$18(Radio8175 paramRadio8175)
  {
    this.activity = paramRadio8175;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
