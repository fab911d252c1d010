/*
 * Removes dialog 3 from the owning Radio52967 and shows a toast with the unable_to_get_track_info
 * string instead of a track dialog.
 */
package com.mivorio.dev130378.app204275;

import android.widget.Toast;

/**
 * Track info not available
 */
final class Radio52967$18 implements Runnable
{
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
  
	final Radio52967 this$0;

	Radio52967$18(Radio52967 paramRadio52967)
	{
		this.this$0 = paramRadio52967;
	}
}
