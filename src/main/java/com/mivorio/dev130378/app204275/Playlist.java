package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks, the current track and how playback moves through them. The id is the
 * station's playlist key, which is also the assets folder its asset tracks are in.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is the user's next, which always moves on; AUTOMATIC follows a finished track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: a stale or missing playlist file is rebuilt from the resources at once. */
    public enum ExpandPolicy { AUTOMATIC, MANUAL }

    private static Random random = new Random();

    public String id;
    public String title;
    public String folder;
    public String ownerClass;
    /** The playlist's own description, author, web page and image, as a PlaylistManager copies them to its expander. */
    public String description, author, link, imageUrl;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The settings a playlist is made with: initial shuffle and repeat, and the service's rules. */
    public boolean shuffle;
    public boolean repeat;
    /** Next and previous start the new track even when nothing is playing. */
    public boolean autoPlay = true;
    /** A finished track is followed by the next one. */
    public boolean continuous = true;
    /** The state of the current track, kept up to date by the AudioService playing this list. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id;
        this.items = items != null ? items : new ArrayList<AudioItem>();
    }

    /** Draws a new seed for the shuffle order. */
    public static void reset() {
        random = new Random();
    }

    /**
     * A playlist is expandable, i.e. kept in a playlist file by its PlaylistManager and refreshed
     * from the resources, when any of its tracks is at a URL.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
            AudioItem item = new AudioItem(files[i], null, null, type);
            if (!item.isAsset() && item.isCacheable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasUri();
    }

    /** The current index, -1 when no track is current. */
    public int currentIndex() {
        return currentIndex;
    }

    /** Sets the current index; an invalid index other than -1 is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameTrack(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** Two playlists match when they are the same station's playlist (same id). */
    public boolean matches(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Moves to the next track. Shuffle picks another track at random. At the end of the list a
     * MANUAL advance wraps to the start; an AUTOMATIC one wraps only with repeat ALL_TRACKS and
     * stays on the same track with ONE_TRACK.
     *
     * @return false when there is no track to move to (the index is then unchanged).
     */
    public boolean advance(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) return false;
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Any other track than the current one; with none current, any track.
            int next = random.nextInt(currentIndex >= 0 ? size - 1 : size);
            if (next >= currentIndex && currentIndex >= 0) next++;
            currentIndex = next;
            return true;
        }
        int next = currentIndex + 1;
        if (next >= size) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track, from the first to the last. */
    public boolean previous() {
        int size = items.size();
        if (size == 0) return false;
        currentIndex = currentIndex > 0 ? currentIndex - 1 : size - 1;
        return true;
    }

    static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            list.add(makeItem(files, titles, descriptions, trackTypes, i));
        }
        return list;
    }

    private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] trackTypes, int i) {
        String title = titles != null && i < titles.length ? titles[i] : "";
        String description = descriptions != null && i < descriptions.length ? descriptions[i] : "";
        String type = trackTypes != null && i < trackTypes.length ? trackTypes[i] : null;
        return new AudioItem(files[i], title, description, AudioItem.TrackType.fromName(type));
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("folder", folder);
        o.put("ownerClass", ownerClass);
        o.put("description", description);
        o.put("author", author);
        o.put("link", link);
        o.put("imageUrl", imageUrl);
        o.put("expandPolicy", expandPolicy.name());
        o.put("shuffleMode", shuffleMode.name());
        o.put("repeatMode", repeatMode.name());
        o.put("shuffle", shuffle);
        o.put("repeat", repeat);
        o.put("autoPlay", autoPlay);
        o.put("continuous", continuous);
        o.put("currentIndex", currentIndex);
        JSONArray a = new JSONArray();
        for (AudioItem item : items) {
            JSONObject t = new JSONObject();
            t.put("uri", item.uri);
            t.put("title", item.title);
            t.put("description", item.description);
            t.put("artist", item.artist);
            t.put("album", item.album);
            t.put("year", item.year);
            t.put("type", item.type.name());
            a.put(t);
        }
        o.put("items", a);
        return o;
    }

    static Playlist fromJson(JSONObject o) throws JSONException {
        List<AudioItem> list = new ArrayList<>();
        JSONArray a = o.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.getJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", ""), t.optString("title", ""),
                    t.optString("description", ""), AudioItem.TrackType.fromName(t.optString("type", null)));
            item.artist = t.optString("artist", null);
            item.album = t.optString("album", null);
            item.year = t.optString("year", null);
            list.add(item);
        }
        Playlist p = new Playlist(o.optString("id", null), o.optString("title", null), list);
        p.folder = o.optString("folder", p.id);
        p.ownerClass = o.optString("ownerClass", null);
        p.description = o.optString("description", null);
        p.author = o.optString("author", null);
        p.link = o.optString("link", null);
        p.imageUrl = o.optString("imageUrl", null);
        try {
            p.expandPolicy = ExpandPolicy.valueOf(o.optString("expandPolicy", p.expandPolicy.name()));
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", p.shuffleMode.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", p.repeatMode.name()));
        }
        catch (IllegalArgumentException e) {
            throw new JSONException("Unknown mode: " + e.getMessage());
        }
        p.shuffle = o.optBoolean("shuffle", false);
        p.repeat = o.optBoolean("repeat", false);
        p.autoPlay = o.optBoolean("autoPlay", true);
        p.continuous = o.optBoolean("continuous", true);
        p.setCurrentIndex(o.optInt("currentIndex", -1));
        return p;
    }

    /**
     * Builds a playlist on the calling thread, empty or from a station's four resource arrays.
     */
    public static class Builder {
        public String playlistKey;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Adds one track per entry of the files array, described by the other three arrays. */
        public Builder setExpansionFromResources(Context context, int filesResId, int titlesResId,
                                                 int descriptionsResId, int trackTypesResId) {
            Resources res = (context != null ? context : this.context).getResources();
            items.addAll(makeItems(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)));
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist(playlistKey, null, new ArrayList<>(items));
            p.expandPolicy = expandPolicy;
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.shuffle = p.shuffleMode == ShuffleMode.SHUFFLE;
            p.repeat = p.repeatMode != RepeatMode.OFF;
            p.ownerClass = ownerClass;
            return p;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files dir. A PlaylistManager runs it
     * on its worker thread; another thread may set state to CANCELLED at any time.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, PARSING, SAVING, DONE, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Moves on to the next state unless cancelled meanwhile. */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) return false;
            state = next;
            return true;
        }

        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING)) return;
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                moveTo(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            String text;
            InputStream in = new FileInputStream(file);
            try {
                timestamp = file.lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (state == LoaderState.CANCELLED) return;
                    out.write(buffer, 0, n);
                }
                text = out.toString("UTF-8");
            }
            catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            finally {
                in.close();
            }
            if (!moveTo(LoaderState.PARSING)) return;
            try {
                Playlist parsed = fromJson(new JSONObject(text));
                if (moveTo(LoaderState.DONE)) {
                    playlist = parsed;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            }
        }

        /** Writes the playlist to a temporary file first, then puts it in place. */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.SAVING)) return;
            if (playlist == null) {
                moveTo(LoaderState.FAILED);
                throw new IOException("No playlist to save");
            }
            byte[] bytes;
            try {
                bytes = playlist.toJson().toString().getBytes("UTF-8");
            }
            catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(bytes);
                out.getFD().sync();
            }
            finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                moveTo(LoaderState.FAILED);
                throw new IOException("Unable to write " + file.getPath());
            }
            timestamp = file.lastModified();
            moveTo(LoaderState.DONE);
        }

        /** The loaded playlist, null unless a load finished. */
        public Playlist getPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isParsing() {
            return state == LoaderState.PARSING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Makes a playlist from a station's four resource arrays, on a PlaylistManager's worker
     * thread; cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { PENDING, LOADING, EXPANDING, DONE, CANCELLED, FAILED }

        private volatile ExpanderState state = ExpanderState.PENDING;
        public boolean shuffle;
        public boolean autoPlay = true;
        public boolean repeat;
        public boolean continuous = true;
        public String description, author, link, imageUrl;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        private synchronized boolean moveTo(ExpanderState next) {
            if (state == ExpanderState.CANCELLED) return false;
            state = next;
            return true;
        }

        /**
         * Adds one track per entry of files. A track type that is not a TrackType name fails the
         * expansion.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!moveTo(ExpanderState.LOADING)) return this;
            if (files == null) {
                moveTo(ExpanderState.FAILED);
                return this;
            }
            if (!moveTo(ExpanderState.EXPANDING)) return this;
            try {
                for (int i = 0; i < files.length; i++) {
                    if (state == ExpanderState.CANCELLED) return this;
                    items.add(makeItem(files, titles, descriptions, trackTypes, i));
                }
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                moveTo(ExpanderState.FAILED);
                return this;
            }
            moveTo(ExpanderState.DONE);
            return this;
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist toPlaylist() {
            if (state != ExpanderState.DONE) return null;
            Playlist p = new Playlist(id, title, new ArrayList<>(items));
            p.shuffle = shuffle;
            p.repeat = repeat;
            p.autoPlay = autoPlay;
            p.continuous = continuous;
            p.description = description;
            p.author = author;
            p.link = link;
            p.imageUrl = imageUrl;
            p.shuffleMode = shuffle ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeat ? RepeatMode.ALL_TRACKS : RepeatMode.OFF;
            return p;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isLoading() {
            return state == ExpanderState.LOADING;
        }

        public boolean isExpanding() {
            return state == ExpanderState.EXPANDING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
