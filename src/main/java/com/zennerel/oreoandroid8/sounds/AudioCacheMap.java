/*
 * Holds one cache's per-uri records (local file name, cached flag, status and progress) and stores
 * them as a JSON object keyed by uri. The setters create a record on first use, so any uri they
 * touch gets an entry. setStatus notifies statusListener after releasing the lock. merge deletes
 * superseded files through FileDeleter and reports each result to deleteListener. save writes each
 * record with the keys localName, cached, state and progress, and load reads those same keys back.
 */
package com.zennerel.oreoandroid8.sounds;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The index of one cache file: a CacheItem per uri. Its methods are synchronized, since the main
 * thread, a screen's background task and the saver all use it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** A shared empty map, only compared: AudioCacheService replaces it before any change. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are read once into a local before use, so a listener set to null from another
     * thread cannot become null between the check and the call.
     */
    public volatile AudioCacheListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Guarded by this map's monitor. Every access happens inside a synchronized method or block,
     * including the private entry helper.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder downloads are written to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zennerel.oreoandroid8.sounds/files/Download").getAbsolutePath();
    }

    /**
     * A file name for the uri's download: the name the URL gives, after a hash of the whole URL
     * so that two URLs ending alike do not share a file.
     */
    public String generateFilename(String uri) {
        // For a uri ending in /song.mp3, the name is the uri's hashCode in hex, an underscore,
        // then the name guessFileName picks, here song.mp3.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the uri's entry, CacheItem.empty() for an unknown uri.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /**
     * The path of a uri's download, or of a file name in the cache folder; "" for a uri with no
     * file.
     */
    public synchronized String getLocalPath(String uriOrName) {
        CacheItem item = items.get(uriOrName);
        String name = item != null ? item.localName : uriOrName;
        // Examples: an unknown "song.mp3" gives the directory plus song.mp3. An unknown "a/b.mp3"
        // gives "", because only bare names are accepted. A known uri with a null or empty
        // localName gives "". A known uri's localName is used as stored.
        if (name == null || name.length() == 0 || (item == null && name.contains("/"))) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void setStatus(String uri, CacheItem.Status status) {
        // Only the write is locked. The listener runs after the monitor is released, so outside
        // code never runs while holding this map's lock.
        synchronized (this) {
            entry(uri).state = status;
        }
        AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setFilename(String uri, String filename) {
        entry(uri).localName = filename;
    }

    public synchronized void setCached(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * Takes in the other map's entries. Where both hold a uri, a cached entry wins over one that
     * is not; the losing entry's own file, if it is another one, is deleted and reported to
     * deleteListener.
     */
    public void merge(AudioCacheMap other) {
        // A null map has nothing to merge, and merging a map into itself is skipped.
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The other map's entries are copied under its own lock, and that lock is released
            // before this map's lock is taken. The two locks are never held together, so two maps
            // merging into each other cannot deadlock.
            otherItems = new HashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            final String uri = entry.getKey();
            CacheItem incoming = entry.getValue().copy();
            CacheItem dropped;
            synchronized (this) {
                CacheItem existing = items.get(uri);
                // An existing entry is kept unless the incoming one is cached and the existing one
                // is not. Example: for existing {cached=false, localName=a} and incoming
                // {cached=true, localName=b}, the incoming entry is stored and a is dropped. If
                // both are cached, the incoming entry is dropped.
                if (existing == null || (incoming.cached && !existing.cached)) {
                    items.put(uri, incoming);
                    dropped = existing;
                } else {
                    dropped = incoming;
                }
            }
            // The kept name is read back after the lock is released. A file is deleted only when
            // the dropped entry names a different file, so two entries that share one file never
            // remove it.
            String kept = getItem(uri).localName;
            if (dropped != null && dropped.localName != null && !dropped.localName.equals(kept)) {
                deleteFile(uri, new File(getDirectory(), dropped.localName).getAbsolutePath());
            }
        }
    }

    private void deleteFile(final String uri, final String path) {
        // A file that does not exist is skipped, and deleteListener is not told.
        if (!new File(path).exists()) {
            return;
        }
        // The listener is read when FileDeleter calls onComplete, not when the deletion is
        // requested, so it gets whichever listener is set at that moment.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(uri, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * The caller must hold this map's lock. An unseen uri gets a fresh CacheItem stored at once,
     * which is why the plain setters add entries.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Reads a cache file written by save into this map.
     */
    synchronized void load(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from file.length() and filled in a loop, because read may return
            // fewer bytes than asked. If the stream ends early, only the bytes read are parsed.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            JSONObject json = new JSONObject(new String(data, 0, read, "UTF-8"));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject saved = json.getJSONObject(uri);
                // Records go through entry(), so loading into a non-empty map overwrites matching
                // uris and keeps the others.
                CacheItem item = entry(uri);
                // Missing keys fall back to defaults: localName to null, cached to false, state to
                // NONE and progress to 0.
                item.localName = saved.optString("localName", null);
                item.cached = saved.optBoolean("cached");
                // An unknown state name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into an IOException.
                item.state = CacheItem.Status.valueOf(saved.optString("state", "NONE"));
                item.progress = saved.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // JSON and enum errors are rethrown as an IOException that carries the file name, so
            // callers handle a single failure type.
            throw new IOException(file.getName() + ": " + e.getMessage());
        } finally {
            in.close();
        }
    }

    /**
     * Writes the whole map as one JSON object, replacing the file's contents. The lock is held for
     * the whole write, so no record can change partway through a save.
     */
    synchronized void save(File file) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("localName", item.localName)
                        .put("cached", item.cached).put("state", item.state.name())
                        .put("progress", item.progress));
            }
            OutputStream out = new FileOutputStream(file);
            try {
                // UTF-8 matches the decoding that load uses.
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
}
