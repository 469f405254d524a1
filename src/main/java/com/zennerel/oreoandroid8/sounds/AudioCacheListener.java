/*
 * Called by AudioCacheMap.setStatus after a uri's state changes, once the map's lock is released.
 */
package com.zennerel.oreoandroid8.sounds;

public interface AudioCacheListener {

    void onStatusChanged(String uri, CacheItem.Status status);
}
