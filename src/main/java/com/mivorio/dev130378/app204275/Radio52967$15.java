/*
 * Handles the download for one audio item: a result goes back to the owning Radio52967 together
 * with that item, while an error with status -3 or -1 stores the failing URL in lastBadHtml and
 * other statuses are ignored.
 */
package com.mivorio.dev130378.app204275;

final class Radio52967$15 implements Downloader.ResultListener
{
  @Override
  public final void onResult(DownloadResult result)
  {
    Radio52967.access$3100(this$0, val$item, result);
  }
  
  @Override
  public final void onError(String url, int status)
  {
    switch (status)
    {
      case -3:
      case -1:
        this$0.lastBadHtml = url;
      break;
    } 
  }
  
	final Radio52967 this$0; final AudioItem val$item;

	Radio52967$15(Radio52967 paramRadio52967, AudioItem paramAudioItem)
	{
		this.this$0 = paramRadio52967;
		this.val$item = paramAudioItem;
	}
}
