/*
 * Service that turns a saved cache file into a live map that other code finds through
 * AudioCacheService.getCache. It handles intents one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, so only receivers in this process hear them.
 */
package com.zennerel.oreoandroid8.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file from the files folder into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and replies LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // LOADED is the default and is replaced only by a missing file or a failed load.
        String reply = "LOADED";
        if (!file.exists()) {
            reply = "FILE_NOT_FOUND";
        } else {
            // No DeleteListener is attached, so deletions during a later merge go unreported until
            // someone sets deleteListener.
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.load(file);
                // Registration happens only after load returns without an exception, so a map
                // whose load failed is never registered.
                AudioCacheService.registerCache(filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                reply = "ERROR";
            }
        }
        Intent replyIntent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCacheLoader.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every incoming extra hands FILENAME and MERGE_AND_DELETE back to the receiver as
        // they came.
        replyIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
