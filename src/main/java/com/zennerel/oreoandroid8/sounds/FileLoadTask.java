/*
 * Reads artist, album and year tags from one path or URL in the background and hands them, or
 * null, to the callback on the main thread.
 */
package com.zennerel.oreoandroid8.sounds;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a path or a URL.
 */
public class FileLoadTask extends LoadTask<String, TrackMetadata> {

    private final ResultCallback callback;

    public FileLoadTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(locations[0])) {
                // Network URLs take the header-map overload, here with no headers; anything else
                // is treated as a local path.
                retriever.setDataSource(locations[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(locations[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open gives null, the same answer as a track with no
            // tags.
            return null;
        } finally {
            // The retriever is released on every path, failure included.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        callback.onResult(trackMetadata);
    }
}
