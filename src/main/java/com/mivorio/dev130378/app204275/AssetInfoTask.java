/*
 * Reads one asset track's tags off the main thread with a MediaMetadataRetriever limited to the
 * descriptor's byte range. It hands the TrackInfo to the callback on the main thread through
 * deliver.
 */
package com.mivorio.dev130378.app204275;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, album, artist, year) of an asset track from its AssetFileDescriptor,
 * which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final Callback callback;

  public AssetInfoTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected void onPreExecute() {
    // The callback may be null, and this step skips it.
    if (callback != null) callback.onPreExecute();
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params) {
    // Only the first argument is read. Its offset and length pick the track out of the packed
    // asset file.
    AssetFileDescriptor afd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readTags(retriever);
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      return new TrackInfo(null, null, null, null, null);
    }
    finally {
      // This runs on every path, including the return from readTags, so the retriever is released
      // and the descriptor closed either way.
      release(retriever);
      try {
        afd.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    deliver(callback, info);
  }
}
