package com.mivorio.dev130378.app204275;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Radio52968$18 implements Runnable 
{
	final Radio52968 radio;

	Radio52968$18(Radio52968 radio) 
	{
		this.radio = radio;
	}

	@Override
	public final void run() 
	{
		// Dialog 3 is removed first, and the radio activity serves as the Context for the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
