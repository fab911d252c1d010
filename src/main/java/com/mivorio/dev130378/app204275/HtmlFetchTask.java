/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever, using only the first
 * parameter as the URL, then passes the result to the callback through deliver.
 */
package com.mivorio.dev130378.app204275;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, album, artist, year) of a file track from its URL.
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackInfo> {
  private final Callback callback;

  public HtmlFetchTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected void onPreExecute() {
    if (callback != null) callback.onPreExecute();
  }

  @Override
  protected TrackInfo doInBackground(String... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(params[0], new HashMap<String, String>());
      return readTags(retriever);
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      return new TrackInfo(null, null, null, null, null);
    }
    finally {
      // Runs after readTags on both paths.
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    deliver(callback, info);
  }
}
