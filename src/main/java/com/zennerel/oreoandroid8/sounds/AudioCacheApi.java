/*
 * The operations a screen uses to start or cancel downloads and to read or update cache entries by
 * uri, without holding the cache map itself.
 */
package com.zennerel.oreoandroid8.sounds;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * The two flags and the PendingIntent are passed to the implementation unchanged. The boolean
     * result tells whether the request was taken.
     */
    boolean download(String url, boolean refreshCache, boolean playOnSave, PendingIntent onceDownloadedPlayThis);

    void mergeAndDelete(String filename);

    void switchFile(String filename);

    boolean enqueueDownload(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String uri);

    boolean hasItem(String uri);

    CacheItem getCacheItem(String uri);

    void setItemFlag(String uri, boolean flag);

    boolean isInCache(String uri);

    String getLocalPath(String uri);

    void setProgress(String uri, int progress);

    void setItemState(String uri, CacheItem.Status status);
}
