/*
 * Download callback bound to a Radio8177 and an AudioItem: on success it hands the item and result
 * to showTrackInfo; on error it keeps the error text in lastBadHtml only for status codes -3 and
 * -1 and ignores all other codes.
 */
package com.mivorio.dev130378.app204275;

import com.mivorio.dev130378.app204275.Downloader.DownloadCallback;

/*default*/ final class Radio8177$15 implements DownloadCallback {
  final Radio8177 this$0;
  final AudioItem val$item;
  
  /*default*/ Radio8177$15(Radio8177 this$0, AudioItem item) {
    this.this$0 = this$0;
    val$item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result) {
    this$0.showTrackInfo(val$item, result);
  }

  @Override
  public final void onDownloadError(String result, int statusCode) {
    switch (statusCode) {
      case -3:
      case -1:
        this$0.lastBadHtml = result;
        return;
      default:
        return;
    }
  }
}
