/*
 * Plain holder filled field by field by the status page parser; the counts stay 0 until set.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * What a stream server's status page tells: listeners, bitrate, whether the stream is up and
 * the song playing.
 */
public class StreamMetadata {

    /**
     * Never filled, so every count is 0 and the title empty; it is shared, so no caller may change
     * its fields.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it; getTitle turns null into "".
     */
    String title = "";

    /**
     * The one "no metadata" instance; callers compare with it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title != null ? title : "";
    }
}
