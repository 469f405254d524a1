/*
 * Holds an ordered list of AudioItems with a current index and repeat and shuffle modes, which
 * AudioService moves through with next() and previous(). PlaylistExpander builds one from parallel
 * resource arrays, putting the tracks of each .m3u entry in its place, and build() copies its
 * fields into a new Playlist whose id is the expander's path or id. PlaylistFile saves a list as
 * JSON and reads it back through load() and then toPlaylist(). The static appContext, set by
 * isExpandable() or the expander's Context constructor, is what asset .m3u files are read with, so
 * one of those must run before such an expansion.
 */
package com.zennerel.oreoandroid8.sounds;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A screen's list of tracks with its current track and play modes. A list built from a screen's
 * resource arrays and the same list expanded by its PlaylistManager have the same id.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the list moves on: the user asked for it, or the current track has ended.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The order of the tracks; MANUAL keeps the order they were given in.
     */
    public enum Ordering {
        MANUAL
    }

    /**
     * Built once by ensureLoaded(); keys are the lowercased type names.
     */
    private static Map<String, AudioItem.Type> typeNames;
    /** Lets a PlaylistManager's expander read .m3u files from the app's assets. */
    private static Context appContext;

    public String id;
    public String name;
    /** The assets folder of the list's sounds: the directory part of its id. */
    public String folder;
    public String description;
    public String version;
    public String author;
    public String link;
    public String language;
    public String activityClassName;
    public Ordering ordering = Ordering.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Where playback of the current track stands, in milliseconds. */
    public int playbackPosition;
    /** The resource entries the list was expanded from. */
    public String[] files;
    /**
     * Parallel to files: entry i of each array describes file i; a shorter array leaves later
     * entries empty.
     */
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Kept as the constructor got it; build() passes a fresh copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        folder = folderOf(id);
    }

    private static String folderOf(String id) {
        // E.g. "sounds/rain/list" gives "sounds/rain"; a null id, an id without a slash or one
        // whose only slash is first gives "".
        int slash = id != null ? id.lastIndexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * Builds the table of the track type names used in the resource arrays.
     */
    static synchronized void ensureLoaded() {
        // Synchronized, so the table is built once, and it is published only after it is filled.
        if (typeNames == null) {
            Map<String, AudioItem.Type> types = new HashMap<String, AudioItem.Type>();
            for (AudioItem.Type type : AudioItem.Type.values()) {
                types.put(type.name().toLowerCase(Locale.US), type);
            }
            typeNames = types;
        }
    }

    static AudioItem.Type typeOf(String name) {
        ensureLoaded();
        // The name is trimmed but not lowercased: " playlist " finds PLAYLIST, "Playlist" does
        // not, and a null or unknown name falls back to ASSET.
        AudioItem.Type type = name != null ? typeNames.get(name.trim()) : null;
        return type != null ? type : AudioItem.Type.ASSET;
    }

    /**
     * True when the arrays hold a playlist file, whose entries only an expansion can read.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Setting the static context here is what lets a later expansion read asset playlist
        // files.
        appContext = context.getApplicationContext();
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        // Only positions present in both arrays are checked.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (typeOf(types[i]) == AudioItem.Type.PLAYLIST) {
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

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the list clears the current track to -1 rather than being kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 is never current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals() takes nulls, so a null uri matches an item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track; from the first one only ALL_TRACKS wraps to the last.
     * Returns false when there is nowhere to go.
     */
    public boolean previous() {
        // E.g. with 3 tracks at index 0, ALL_TRACKS moves to 2 and OFF or ONE_TRACK returns false
        // with the index unchanged; from -1 the same rule applies.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves on as the repeat mode says: ONE_TRACK stays on a track that has ended, ALL_TRACKS
     * wraps from the last track to the first, OFF stops at the end. Returns false when there is
     * no track to play next.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that has ended under ONE_TRACK keeps its index; a MANUAL move ignores ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // E.g. with 3 tracks at index 2, ALL_TRACKS wraps to 0 and any other mode returns false;
        // from -1 the list starts at 0.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Same list: the same id, whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        // A null id is never the same as anything, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same list with the same tracks in the same order.
     */
    public boolean isEqualTo(Object other) {
        // Takes any object but is not equals(); lists differing only in tracks are still
        // isSameAs() but not equal here.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        List<AudioItem> otherItems = ((Playlist) other).items;
        if (otherItems.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).hasSameContent(otherItems.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a list from the screens' resource arrays. Playlist entries (.m3u files in the
     * assets folder or at a URL) are replaced by their tracks.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING,
            RUNNING,
            DONE
        }

        public String id;
        public String name;
        /** Becomes the list's id; its directory part is the assets folder. */
        public String path;
        public String activityClassName;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String version;
        public String author;
        public String link;
        public String language;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Both volatile because cancel() and the state checks may come from another thread than
         * the one expanding.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Only sets the static context; id, name and path stay null until assigned.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds the entries to those the expander already holds, reading each playlist entry's
         * tracks in its place. It stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // The arrays are appended to the earlier ones and items are rebuilt from all of them,
            // so a second call reads the first call's entries, .m3u files included, again.
            state = State.RUNNING;
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, types);
            items.clear();
            // A cancel stops the loop between entries; the state still becomes DONE, with only the
            // tracks read so far.
            for (int i = 0; i < this.files.length && !cancelled; i++) {
                String title = entry(this.titles, i);
                String trackDescription = entry(this.descriptions, i);
                AudioItem.Type type = typeOf(entry(this.trackTypes, i));
                // A playlist entry's own title is not used; its description is given to each of
                // its tracks.
                if (type == AudioItem.Type.PLAYLIST) {
                    readPlaylistFile(this.files[i], trackDescription);
                } else {
                    items.add(new AudioItem(this.files[i], title, trackDescription, type));
                }
            }
            state = State.DONE;
            return this;
        }

        public Playlist build() {
            // The path wins over the id, so a list built with a path gets the id a resource-built
            // list has.
            Playlist playlist = new Playlist(path != null ? path : id,
                    new ArrayList<AudioItem>(items));
            playlist.name = name;
            playlist.activityClassName = activityClassName;
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.link = link;
            playlist.language = language;
            // The arrays are handed over, not copied, so the list and the expander share them.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * Adds the tracks of an .m3u file: "#EXTINF:seconds,title" names the next entry; an
         * entry is a URL, an absolute path or a name beside the playlist file.
         */
        private void readPlaylistFile(String file, String trackDescription) {
            // The asset folder comes from the same path-or-id as the built list's folder, so asset
            // playlist files sit beside the list's sounds.
            String folder = folderOf(path != null ? path : id);
            boolean remote = URLUtil.isNetworkUrl(file);
            try {
                InputStream in = remote ? new URL(file).openStream()
                        : appContext.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
                // Read as UTF-8 whatever the source.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    String title = null;
                    String line;
                    // A cancel is checked on every line, so a long file stops part way.
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // E.g. "#EXTINF:123,Rain" gives the title "Rain"; a line without a
                            // comma gives no title.
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            items.add(playlistEntry(file, line, title, trackDescription));
                            // A title applies only to the entry right after it.
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // An unreadable file adds only the tracks read before the error, and the expansion
                // goes on with the next entry.
                e.printStackTrace();
            }
        }

        private static AudioItem playlistEntry(String file, String entry, String title,
                                               String trackDescription) {
            // A full URL is REMOTE, a path starting with "/" is FILE; a relative name is joined to
            // the playlist file's directory, REMOTE when that file is at a URL, else ASSET, e.g.
            // "a.mp3" listed in "sub/l.m3u" becomes the asset "sub/a.mp3".
            AudioItem.Type type = AudioItem.Type.ASSET;
            if (URLUtil.isNetworkUrl(entry)) {
                type = AudioItem.Type.REMOTE;
            } else if (entry.startsWith("/")) {
                type = AudioItem.Type.FILE;
            } else if (URLUtil.isNetworkUrl(file)) {
                type = AudioItem.Type.REMOTE;
                entry = file.substring(0, file.lastIndexOf('/') + 1) + entry;
            } else if (file.lastIndexOf('/') >= 0) {
                entry = file.substring(0, file.lastIndexOf('/') + 1) + entry;
            }
            // With no #EXTINF title the entry itself is the title.
            return new AudioItem(entry, title != null ? title : entry, trackDescription, type);
        }

        private static String entry(String[] values, int index) {
            // A missing value gives "", which typeOf() maps to ASSET.
            return values != null && index < values.length ? values[index] : "";
        }

        private static String[] concat(String[] first, String[] second) {
            // A null or empty first array gives the second itself, or a new empty array when both
            // are null; a null second gives the first.
            if (first == null || first.length == 0) {
                return second != null ? second : new String[0];
            }
            if (second == null) {
                return first;
            }
            String[] all = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }
    }

    /**
     * Reads and writes a list as JSON in the app's files folder.
     */
    public static class PlaylistFile {

        public enum LoaderState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so another thread can set CANCELLED while a load runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was last written. */
        public long lastModifiedMillis;
        /**
         * write() needs this list, so it is for the Playlist constructor; json is filled by load()
         * for toPlaylist().
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that is not a
         * playlist fails with an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Set directly, so a CANCELLED left from before is replaced and only a cancel during
            // reading stops this load.
            state = LoaderState.LOADING;
            File file = context.getFileStreamPath(filename);
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per chunk; a cancel returns with the state left CANCELLED and
                    // json unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    text.write(buffer, 0, count);
                }
                // The whole text is decoded at once, so a multi-byte character split across two
                // reads stays intact.
                json = new JSONObject(text.toString("UTF-8"));
                lastModifiedMillis = file.lastModified();
                setState(LoaderState.LOADED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // The message names the file, and the state is FAILED before the throw.
                throw new IOException(filename + ": " + e.getMessage());
            } finally {
                in.close();
            }
        }

        /**
         * Needs a successful load() first, which fills json.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required and make the whole read fail if absent; the other
                    // fields become "" when missing.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"),
                            AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), items);
                loaded.name = json.optString("name");
                loaded.description = json.optString("description");
                loaded.version = json.optString("version");
                loaded.author = json.optString("author");
                loaded.link = json.optString("link");
                loaded.language = json.optString("language");
                loaded.activityClassName = json.optString("activityClassName");
                // Absent modes default to OFF and SEQUENTIAL; an unknown name fails the read.
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
                loaded.playbackPosition = json.optInt("playbackPosition");
                // A saved index outside the track list comes back as -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // Set directly, so a failure here replaces even CANCELLED.
                state = LoaderState.FAILED;
                throw new IOException(e.getMessage());
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null field is left out, since put() with null removes the key, and
                    // optString() reads it back as "".
                    tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                JSONObject saved = new JSONObject().put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("version", playlist.version).put("author", playlist.author)
                        .put("link", playlist.link).put("language", playlist.language)
                        .put("activityClassName", playlist.activityClassName)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("playbackPosition", playlist.playbackPosition)
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // Replaces the whole file in the app's files folder.
                OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoaderState.SAVED);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e.getMessage());
            }
        }

        /**
         * Leaves a state set to CANCELLED from another thread as it is.
         */
        private synchronized void setState(LoaderState newState) {
            // A CANCELLED state set from another thread stays, so a load or save that ends
            // afterwards does not overwrite it.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }
}
