/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class Radio76558$18 implements Runnable {
  final Radio76558 radio;

  Radio76558$18(Radio76558 radio)  {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
