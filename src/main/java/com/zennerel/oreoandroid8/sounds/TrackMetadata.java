/*
 * Plain holder for a track's artist, album and year tags.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * A track's tags.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
