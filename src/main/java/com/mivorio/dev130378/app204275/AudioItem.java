package com.mivorio.dev130378.app204275;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from (uri), what it is (type) and how it is shown.
 * Asset tracks hold a path relative to the playlist folder in the app's assets.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, as named in a station's track_types array (case is ignored):
     * STREAM is a live stream, FILE a file at a URL, ASSET a file in the app's assets.
     */
    public enum TrackType {
        STREAM, FILE, ASSET;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The type named by a track_types array entry. A null or empty name is a FILE; any other
         * name that is not a TrackType throws IllegalArgumentException.
         */
        public static TrackType fromName(String name) {
            if (name == null || name.trim().length() == 0) {
                return FILE;
            }
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.FILE;
    }

    /** A shared item with no uri, equal to no track of any playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a track at an http(s) URL, which the audio cache can download. */
    public boolean isCacheable() {
        if (!hasUri()) return false;
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Two items are the same track when both exist and have the same type and uri. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.hasUri() && a.type == b.type && a.uri.equals(b.uri);
    }

    public boolean isSameTrackAs(AudioItem other) {
        return isSameTrack(this, other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
