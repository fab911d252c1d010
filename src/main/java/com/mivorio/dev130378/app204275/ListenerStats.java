package com.mivorio.dev130378.app204275;

/**
 * Listener figures of a live stream, as its host's status page (7.html) gives them. empty() is
 * one shared instance that the screens compare by reference to mean "no stats".
 */
public class ListenerStats {
  private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

  /** 1 while the host's stream is up (its source connected), 0 when it is down. */
  public final int online;
  public final int currentListeners;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  /** kbit/s */
  public final int bitrate;
  private final String streamTitle;

  public ListenerStats(int online, int currentListeners, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String streamTitle) {
    this.online = online;
    this.currentListeners = currentListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = streamTitle != null ? streamTitle : "";
  }

  public static ListenerStats empty() {
    return EMPTY;
  }

  /** The song now playing, or "" when the host gives none. */
  public String getStreamTitle() {
    return streamTitle;
  }
}
