/*
 * A first driver saves the screen's playlist and closes, which ends its process. A fresh host then
 * gets a PLAY intent that names the list by id and carries a PendingIntent that loads it from its
 * JSON file. The test checks that the service loads the list and plays the requested track.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The autoplay intent of "download and play" reaching an AudioService that does not hold the
 * screen's list: the service has the list loaded, then plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The prefix that every extra key below shares.
     */
    private static final String EXTRA = "com.zennerel.oreoandroid8.sounds.extra.";

    @Test
    public void playLoadsAListItDoesNotHold() {
        // An earlier run of the screen saved its list, then the app's process ended.
        ScreenDriver earlier = new ScreenDriver(Audio182511.class);
        String playlistId = earlier.player().getPlaylist().id;
        earlier.close();

        // A fresh host has no screen bound, so the AudioService it creates holds no list.
        AndroidHost host = new AndroidHost();
        Intent play = new Intent("com.zennerel.oreoandroid8.sounds.audio.action.PLAY", null, host.app,
                AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlistId)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio182511_PlaylistManager.getPackagePrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio182511_PlaylistManager.loadIntent(host.app, "Audio182511_playlist.json"), 0));
        try {
            host.handle(play);
            // Delivers the load intent that the service sent through the PendingIntent, and what
            // follows from it.
            host.run();
            AudioService player = host.service(AudioService.class);
            assertTrue(player.isPlaying());
            assertEquals(playlistId, player.getPlaylist().id);
            // Track index 1, the second track of the list, is titled "Buzz".
            assertEquals("Buzz", player.getCurrentItem().title);
        } finally {
            // In a finally block, so the static fields are reset even when an assertion fails.
            host.shutdown();
        }
    }
}
