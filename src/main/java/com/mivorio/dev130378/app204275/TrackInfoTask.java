package com.mivorio.dev130378.app204275;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track info lookups (StreamInfoTask, AssetInfoTask, HtmlFetchTask), so a
 * screen can hold the running one in one field and cancel it when the progress dialog is
 * dismissed. A cancelled task calls back nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  /**
   * Receives the tags of an asset or file track. Tags that the file does not hold, or that could
   * not be read, arrive as null.
   */
  public interface Callback {
    void onPreExecute();

    void onInfoParsed(String title, String album, String artist, String year, String description);
  }

  /**
   * Reads the tags of the source set on the retriever.
   */
  static TrackInfo readTags(MediaMetadataRetriever retriever) {
    return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
        null);
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  static void deliver(Callback callback, TrackInfo info) {
    if (callback != null) {
      callback.onInfoParsed(info.title, info.album, info.artist, info.year, info.description);
    }
  }
}
