/*
 * Writes a registered cache map to disk on the IntentService worker thread while a foreground
 * notification is shown. onCreate posts the notification once for each service instance, and
 * onDestroy removes it once the queued intents are done. Each intent is handled on its own and
 * always gets a reply broadcast, whether the save worked or failed.
 */
package com.zennerel.oreoandroid8.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under FILENAME to that file in the files folder and replies
 * SAVED or ERROR with the FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so the notification is up for every
        // save this instance does.
        startForeground(this, R.string.audio_cache_saving);
    }

    /**
     * The notification a foreground cache service shows while it writes, on AudioCacheService's
     * channel.
     */
    static void startForeground(android.app.Service service, int textResId) {
        // Each caller passes its own text resource, while the notification id and the channel id
        // are the same for every cache service.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(textResId)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String reply = "SAVED";
        try {
            // A missing registration is turned into an IOException, so it gets the same ERROR
            // reply as a failed write.
            if (map == null) {
                throw new IOException("No cache registered as " + filename);
            }
            map.save(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        Intent replyIntent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCacheSaver.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied into the reply. The loader and the updater pass back every extra
        // they received.
        replyIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
