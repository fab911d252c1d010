package com.mivorio.dev130378.app204275;

/**
 * Receives listener statistics for an audio item.
 */
final class Radio52968$15 implements ListenerStatsFetcher.ResultListener 
{
	final Radio52968 radio;
	final AudioItem item;

	Radio52968$15(Radio52968 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats listenerStats) 
	{
		// The result is forwarded together with the item this listener was created for.
		radio.processTrackInfoResult(item, listenerStats);
	}

	@Override
	public final void onError(String error, int errorCode) 
	{
		// Keep the response only for error codes -3 and -1.
		if((errorCode == -3) || (errorCode == -1))
			radio.lastBadHtml = error;
	}
}
