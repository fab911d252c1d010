/*
 * Forwards a metadata download for one audio item to its Radio234281 owner through access$3100. On
 * error, it keeps the raw response in lastBadHtml only for statuses -3 and -1 and ignores all
 * other statuses.
 */
package com.mivorio.dev130378.app204275;

final class TrackDownloadCallback implements MetadataFetchTask.DownloadCallback {
  private final Radio234281 owner;
  private final AudioItem item;

  TrackDownloadCallback(Radio234281 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result) {
    Radio234281.access$3100(owner, item, result);
  }

  @Override
  public final void onError(String rawResponse, int status) {
    if (status != -3 && status != -1) return;
    owner.lastBadHtml = rawResponse;
  }
}
