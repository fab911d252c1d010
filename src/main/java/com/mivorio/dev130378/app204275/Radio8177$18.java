/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

/*default*/ final class Radio8177$18 implements Runnable {
  final Radio8177 this$0;
  
  /*default*/ Radio8177$18(Radio8177 this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
