/*
 * Lists the states of loading, expanding and saving a playlist, each a running state followed by
 * its possible outcomes.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * What a playlist manager is doing or last did; the names are kept in preferences and broadcast.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
