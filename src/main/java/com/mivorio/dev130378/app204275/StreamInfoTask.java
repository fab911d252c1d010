package com.mivorio.dev130378.app204275;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast-style status page (7.html) of a live stream's host and parses it into
 * ListenerStats. The page sits next to the stream: for http://host:8000/Radio/stream it is
 * http://host:8000/Radio/7.html, for http://host:8000/ it is http://host:8000/7.html. Its body is
 * one line: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
public class StreamInfoTask extends TrackInfoTask<String, ListenerStats> {
  /** The page came but holds no status line. The screens keep the page (lastBadHtml). */
  public static final int ERROR_NOT_STATUS_PAGE = -1;
  /** No page: the host could not be reached or answered with an HTTP error. html is null. */
  public static final int ERROR_NO_PAGE = -2;
  /** The status line's figures are missing or not numbers. The screens keep the page. */
  public static final int ERROR_BAD_STATUS = -3;

  private static final int MAX_PAGE_BYTES = 16 * 1024;

  /**
   * Gets either onStatsParsed or onError, on the main thread; nothing after cancel.
   */
  public interface Callback {
    void onPreExecute();

    void onStatsParsed(ListenerStats stats);

    /** code is one of the ERROR_ values; html is the page as fetched, or null for ERROR_NO_PAGE. */
    void onError(String html, int code);
  }

  private final Callback callback;
  private String html;
  private int error;

  public StreamInfoTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected void onPreExecute() {
    if (callback != null) callback.onPreExecute();
  }

  @Override
  protected ListenerStats doInBackground(String... params) {
    try {
      html = fetch(new URL(new URL(params[0]), "7.html"));
    }
    catch (IOException e) {
      e.printStackTrace();
      error = ERROR_NO_PAGE;
      return null;
    }
    String lower = html.toLowerCase(Locale.US);
    int start = lower.indexOf("<body>");
    int end = lower.indexOf("</body>", start + 1);
    if (start < 0 || end < 0) {
      error = ERROR_NOT_STATUS_PAGE;
      return null;
    }
    String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
    if (fields.length < 7) {
      error = ERROR_BAD_STATUS;
      return null;
    }
    try {
      return new ListenerStats(Integer.parseInt(fields[1].trim()),
          Integer.parseInt(fields[0].trim()),
          Integer.parseInt(fields[2].trim()),
          Integer.parseInt(fields[3].trim()),
          Integer.parseInt(fields[4].trim()),
          Integer.parseInt(fields[5].trim()),
          fields[6].trim());
    }
    catch (NumberFormatException e) {
      error = ERROR_BAD_STATUS;
      return null;
    }
  }

  @Override
  protected void onPostExecute(ListenerStats stats) {
    if (callback == null) return;
    if (stats != null) callback.onStatsParsed(stats);
    else callback.onError(html, error);
  }

  private static String fetch(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      // Shoutcast hosts answer 7.html only to a browser; to other clients they send the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " for " + url);
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toString("UTF-8");
    }
    finally {
      connection.disconnect();
    }
  }
}
