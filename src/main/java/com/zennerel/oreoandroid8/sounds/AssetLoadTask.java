/*
 * Reads a sound's tags off the main thread from the byte range that an AssetFileDescriptor marks,
 * then passes the result, or null, to the callback through onPostExecute.
 */
package com.zennerel.oreoandroid8.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound in the app's assets.
 */
public class AssetLoadTask extends LoadTask<AssetFileDescriptor, TrackMetadata> {

    private final ResultCallback callback;

    public AssetLoadTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used. The offset and length are passed because an asset
            // shares one file with the rest of the package, so reading the whole file would not
            // read this sound.
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(),
                    afds[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure while setting the source or reading tags becomes a null result
            // for the callback.
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, including a successful
            // return. A failure to close is only logged.
            release(retriever);
            try {
                afds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        callback.onResult(trackMetadata);
    }
}
