package com.mivorio.dev130378.app204275;

/**
 * Tags read from an asset or file track. Any tag may be null when the file does not hold it.
 */
public class TrackInfo {
  public final String title;
  public final String album;
  public final String artist;
  public final String year;
  public final String description;

  public TrackInfo(String title, String album, String artist, String year, String description) {
    this.title = title;
    this.album = album;
    this.artist = artist;
    this.year = year;
    this.description = description;
  }
}
