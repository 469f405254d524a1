/*
 * Holds the cache state of one track; copy() gives a separate snapshot, while empty() hands out
 * one shared instance.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * One entry of the audio cache: the downloaded file's name, whether it is usable, what is
 * happening to the track and where its playback stands.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * One instance for every empty() call, so a change to its public fields is seen by all
     * callers; copy() makes a separate one.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The downloaded file is there and may be played. */
    public boolean cached;
    /** The file's name in the cache folder. */
    public String localName;
    public Status state = Status.NONE;
    /** The saved playback position, in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Field by field; localName is an immutable String, so the copy shares nothing that can
     * change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.localName = localName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
