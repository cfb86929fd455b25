/*
 * Holds a playlist's items, metadata and current index, and moves that index for previous and
 * next; the next step depends on the repeat mode and on why playback advances. Builder turns
 * parallel resource arrays of files, titles, descriptions and types into items. Expander wraps a
 * Builder so the work can be cancelled midway, and adds an id and descriptive fields. Serializer
 * writes every field to a private JSON file and reads it back, and the Serializer-taking
 * constructor copies the loaded result. The static default modes are set lazily on first use and
 * start each new playlist at OFF and SEQUENTIAL.
 */
package com.evretec.splashing.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with a current index and the modes that decide how playback
 * moves through it. Built from the track resource arrays (Builder, Expander) or read from the
 * JSON file the playlist manager saves (Serializer).
 */
public class Playlist {

    public enum Type { MANUAL, FOLDER }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, TRACK_END }

    /** The assets folder that the sounds of a LOCAL playlist are in. */
    static final String ASSET_FOLDER = "sounds";

    /**
     * Filled in by initDefaults and null until the first playlist or Builder is made.
     */
    private static RepeatMode defaultRepeatMode;
    private static ShuffleMode defaultShuffleMode;

    public String id;
    public String name;
    public Type type = Type.MANUAL;
    public String source;
    public String folder;
    public ShuffleMode shuffleMode;
    public String sortKey;
    public RepeatMode repeatMode;
    public int flags;
    public List<AudioItem> items = new ArrayList<>();
    public String ownerClassName;
    public String description;
    public String category;
    public String author;
    public String language;
    public int playbackPosition;
    /**
     * -1 means there is no current item; setCurrentIndex stores any value, so readers go through
     * isValidIndex.
     */
    private int currentIndex = -1;

    private Playlist() {
        initDefaults();
        repeatMode = defaultRepeatMode;
        shuffleMode = defaultShuffleMode;
    }

    /** Takes the playlist that the serializer has loaded. */
    public Playlist(Serializer serializer, Context context) {
        // Requires a load that finished with state DONE; otherwise serializer.playlist is unset
        // and reading it throws NullPointerException. The item list is taken by reference, so the
        // new playlist and the serializer's playlist share it. The context is not read.
        this();
        Playlist loaded = serializer.playlist;
        id = loaded.id;
        name = loaded.name;
        type = loaded.type;
        source = loaded.source;
        folder = loaded.folder;
        shuffleMode = loaded.shuffleMode;
        sortKey = loaded.sortKey;
        repeatMode = loaded.repeatMode;
        flags = loaded.flags;
        items = loaded.items;
        ownerClassName = loaded.ownerClassName;
        description = loaded.description;
        category = loaded.category;
        author = loaded.author;
        language = loaded.language;
        playbackPosition = loaded.playbackPosition;
        currentIndex = loaded.currentIndex;
    }

    /** Sets, once, the modes that a new playlist starts with. */
    static void initDefaults() {
        if (defaultRepeatMode == null) {
            defaultRepeatMode = RepeatMode.OFF;
            defaultShuffleMode = ShuffleMode.SEQUENTIAL;
        }
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // A null item list counts as empty, so getItem reaches items.get only when the list exists
        // and the index is in range.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of the item: its uri. */
    public String getItemId(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 or for a stale index past the list's end, even when it equals currentIndex.
        return index == currentIndex && isValidIndex(index);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists match only by equal non-null ids; names and items are ignored.
        return other != null && id != null && id.equals(other.id);
    }

    /** Steps back one item, from the first to the last. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // Wraps from the first item, or from no current item (-1), to the last: with three items,
        // index 0 or -1 becomes 2.
        currentIndex = currentIndex <= 0 ? size() - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Steps forward. At a track's end the repeat mode decides: ONE_TRACK stays, ALL_TRACKS wraps
     * and OFF ends after the last item. A manual step always wraps.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_END) {
            // ONE_TRACK keeps a valid index unchanged; with no valid current item it falls through
            // to the end-of-list check below.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
            // With three items at index 2, OFF returns false and leaves the index at 2, while
            // ALL_TRACKS goes on to wrap to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && currentIndex >= size() - 1) {
                return false;
            }
        }
        // Moves from -1 to 0, from any index at or past the last to 0, and otherwise one step
        // forward.
        currentIndex = currentIndex >= size() - 1 ? 0 : currentIndex + 1;
        return true;
    }

    /** Row i of the four track arrays; a missing description or type gives "" or ASSET. */
    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // A title missing from a shorter titles array falls back to the file name. A non-empty
        // type must name an AudioItem.Type constant once upper-cased, or valueOf throws
        // IllegalArgumentException.
        String title = i < titles.length ? titles[i] : files[i];
        String description = i < descriptions.length ? descriptions[i] : "";
        AudioItem.Type type = i < types.length && types[i].length() > 0
                ? AudioItem.Type.valueOf(types[i].toUpperCase()) : AudioItem.Type.ASSET;
        return new AudioItem(files[i], title, description, type);
    }

    /** Builds a playlist directly from the track arrays. */
    public static class Builder {
        public enum Location { LOCAL }

        public String name;
        public Type type = Type.MANUAL;
        public Location location = Location.LOCAL;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used, which is why Expander can pass null.
         */
        public Builder(Context context) {
            initDefaults();
            shuffleMode = defaultShuffleMode;
            repeatMode = defaultRepeatMode;
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // The files array sets the number of items; the other arrays may be shorter, as
                // track allows.
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The name doubles as the id, so two builds with the same name count as the same
            // playlist to isSamePlaylist.
            playlist.id = name;
            playlist.name = name;
            playlist.type = type;
            // Always LOCAL with the sounds asset folder, the only location there is.
            playlist.source = location.name();
            playlist.folder = ASSET_FOLDER;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Items are copied into the new playlist's own list, so later addTracks calls on this
            // Builder do not change a playlist already built; the AudioItem objects themselves are
            // shared.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /** Rebuilds a playlist of the given id from the track arrays; it can be cancelled. */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile, so that a cancel from another thread is seen by a running addTracks or build.
         */
        public volatile State state = State.PENDING;
        public String description;
        public String category;
        public String author;
        public String language;
        private final Builder builder = new Builder(null);
        private final String id;

        public Expander(String id, String name) {
            this.id = id;
            builder.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING; a cancelled or finished expander keeps
            // its state.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The cancel flag is checked before each row, so a cancel stops the loop midway and
            // keeps the items added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                builder.items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /** Null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The Builder's name-based id is replaced here by the given id.
            Playlist playlist = builder.build();
            playlist.id = id;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            // Each call to build makes a fresh Playlist from the same items.
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of saving as timestamp,
     * and loads it back.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set by load and save and read by isCancelled; another thread cancels by assigning
         * CANCELLED.
         */
        public volatile State state = State.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (FileInputStream in = context.openFileInput(filename)) {
                // The whole file is read as UTF-8 before parsing.
                JSONObject json = new JSONObject(readText(in));
                Playlist loaded = new Playlist();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject row = array.getJSONObject(i);
                    // Absent keys come back as null, which matches save, because org.json's put
                    // drops a key whose value is null. A missing or unknown type throws, and that
                    // ends up as an IOException.
                    AudioItem item = new AudioItem(row.optString("uri", null), row.optString("title", null),
                            row.optString("description", null), AudioItem.Type.valueOf(row.getString("type")));
                    item.album = row.optString("album", null);
                    item.artist = row.optString("artist", null);
                    item.year = row.optString("year", null);
                    loaded.items.add(item);
                }
                // A cancel seen during the item loop makes load return without error; playlist and
                // timestamp stay unchanged and the state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                // The enum fields and flags, playbackPosition, currentIndex and timestamp are
                // required. A missing one throws JSONException, and an unknown enum name throws
                // IllegalArgumentException; both become an IOException with state FAILED.
                loaded.type = Type.valueOf(json.getString("type"));
                loaded.source = json.optString("source", null);
                loaded.folder = json.optString("folder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.sortKey = json.optString("sortKey", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.flags = json.getInt("flags");
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                loaded.playbackPosition = json.getInt("playbackPosition");
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // playlist is replaced only after every field has parsed, so a failed or cancelled
                // load never exposes a half-read playlist.
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Requires the Serializer(Playlist) constructor, since playlist's items and enum modes are
         * read; a null playlist, shuffle mode or repeat mode throws NullPointerException.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // The timestamp is taken before writing and stays set even when the write fails.
                timestamp = System.currentTimeMillis();
                json.put("items", array).put("id", playlist.id).put("name", playlist.name)
                        .put("type", playlist.type.name()).put("source", playlist.source)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("sortKey", playlist.sortKey).put("repeatMode", playlist.repeatMode.name())
                        .put("flags", playlist.flags).put("ownerClassName", playlist.ownerClassName)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("language", playlist.language)
                        .put("playbackPosition", playlist.playbackPosition)
                        .put("currentIndex", playlist.currentIndex).put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot save playlist " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
