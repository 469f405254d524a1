/*
 * The base of the track-info AsyncTasks, with the two retriever helpers they share.
 */
package com.zennerel.oreoandroid8.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup; the screens keep the running one so that they can cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The artist, album and year tags, null when the track has none of them.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Falls back to the date tag when there is no year tag.
        if (metadata.year == null) {
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        boolean none = metadata.artist == null && metadata.album == null && metadata.year == null;
        // null rather than an empty object, so callers test for no tags with one null check.
        return none ? null : metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        // release() is declared to throw IOException here; it is printed and dropped so a finally
        // block can call this.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
