/*
 * Callback through which a tag reader hands back one track's metadata.
 */
package com.zennerel.oreoandroid8.sounds;

public interface ResultCallback {

    /**
     * Gets the track's tags, null when it has none or they could not be read.
     */
    void onResult(TrackMetadata trackMetadata);
}
