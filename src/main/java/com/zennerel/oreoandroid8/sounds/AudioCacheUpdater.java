/*
 * Records one finished download in a cache file on the worker thread, under a foreground
 * notification. It uses the map registered for that file name when there is one, so the in-memory
 * map and the file stay in step. Otherwise it loads the file into a new map, or starts an empty
 * map when the file is absent. Every intent gets a reply broadcast.
 */
package com.zennerel.oreoandroid8.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one, and replies SAVED or ERROR with all the extras it was given. It is started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.string.audio_cache_saving);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.KEY");
        String path = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.PATH");
        String reply = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // Example: with no map registered and no file yet, a new empty map gets this one
            // download and is written, which creates the file.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            // Only the last path segment is stored, because getLocalPath joins it with the
            // download folder. For example, .../Download/song.mp3 is stored as song.mp3.
            map.setFilename(uri, new File(path).getName());
            map.setCached(uri, true);
            // setStatus also notifies the map's statusListener. A map created here has none set.
            map.setStatus(uri, CacheItem.Status.DOWNLOADED);
            // The whole map is rewritten, not just this entry.
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from load or save changes the reply to ERROR.
            reply = "ERROR";
        }
        Intent replyIntent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCacheUpdater.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras go back so the receiver can tell which KEY and PATH this reply belongs to.
        replyIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
