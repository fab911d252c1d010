/*
 * A runnable that removes dialog 3 from its Radio234281 owner and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
  private final Radio234281 owner;

  TrackInfoFailureRunnable(Radio234281 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
