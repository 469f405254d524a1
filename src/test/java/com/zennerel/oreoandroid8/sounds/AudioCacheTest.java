/*
 * Runs every test once for each of three screens. start() finds the screen's first track on the
 * local server's host, and serve() or open() then builds a ScreenDriver on it. Each test drives
 * the screen's context menu on the remote row and checks the shared index through
 * AudioCacheService.getCache. Where a download must stay open, the test delivers the start intent
 * to FileDownloader by hand and holds the response with a latch.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * The audio cache from each screen: downloads of the remote track served on this machine, and
 * the cache index kept in audio_cache.dat.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * "{0}" names each run after its screen.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio182178", Audio182178.class},
                {"Audio182418", Audio182418.class},
                {"Audio182511", Audio182511.class}});
    }

    private final String name;
    private final Class<? extends AndromoActivity> screen;
    /**
     * 64 KiB of sevens by default; a test may replace it before calling serve().
     */
    private byte[] sound = new byte[64 * 1024];
    private LocalServer server;
    private ScreenDriver driver;
    /**
     * The row of the screen's first remote item, found on every open().
     */
    private int remote;
    private String uri;

    public AudioCacheTest(String name, Class<? extends AndromoActivity> screen) {
        this.name = name;
        this.screen = screen;
        Arrays.fill(sound, (byte) 7);
    }

    @Before
    public void start() throws IOException {
        server = new LocalServer();
        Context app = RuntimeEnvironment.getApplication();
        // Looks up the screen's "<name>_track_files" array by name, for example
        // "Audio182178_track_files". The first entry on the local sounds host is chosen, and get()
        // throws if there is none.
        uri = Arrays.stream(app.getResources().getStringArray(app.getResources().getIdentifier(
                name + "_track_files", "array", app.getPackageName())))
                .filter(file -> file.startsWith("http://sounds.")).findFirst().get();
    }

    /**
     * Without serve(), the track has nothing behind it, so the server answers 404.
     */
    private void open() {
        driver = new ScreenDriver(screen);
        remote = driver.rowOf(AudioItem.Type.REMOTE);
    }

    @After
    public void stop() {
        // Every test opens a driver, so one always exists here.
        driver.close();
        server.close();
    }

    private void serve(CountDownLatch gate) throws IOException {
        // A null gate serves the whole file at once; a gate is what the test counts down to let
        // the response finish.
        server.serve(new URL(uri).getPath(), 200, "audio/ogg", sound, gate);
        open();
    }

    private AudioCacheMap cache() {
        return AudioCacheService.getCache("audio_cache.dat");
    }

    @Test
    public void downloadFetchesIntoTheCacheWithProgressNotification() throws IOException {
        serve(null);
        Notification[] progress = new Notification[1];
        // Reads the download notification on every progress broadcast, so progress[0] ends up
        // holding the last one shown.
        LocalBroadcastManager.getInstance(driver.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf(context.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            }
        }, new IntentFilter("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.PROGRESS") {{
                // An intent's categories must all be present in the filter, so a broadcast that
                // carries CATEGORY_DEFAULT is heard only if the filter adds it.
                addCategory(Intent.CATEGORY_DEFAULT);
            }});
        driver.choose(remote, 12);
        assertTrue(cache().isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getStatus(uri));
        assertArrayEquals(sound, Files.readAllBytes(new File(cache().getLocalPath(uri)).toPath()));
        // The progress maximum equals the file's length, 65,536 bytes.
        assertEquals(sound.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        driver.tap(0);
        assertEquals("Downloaded", driver.rowState(remote));
        // Asked again, the cache answers from its file and leaves no download notification up.
        assertTrue(driver.host.service(AudioCacheService.class).download(uri, false, false, null));
        // Delivers whatever start intents the download call sent.
        driver.host.run();
        assertNull(shadowOf(driver.host.app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void failedDownloadIsRelayedWithItsUri() {
        open();
        Intent[] error = new Intent[1];
        LocalBroadcastManager.getInstance(driver.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = intent;
            }
        }, new IntentFilter("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.ERROR") {{
                addCategory(Intent.CATEGORY_DEFAULT);
            }});
        // Nothing is served, so this download fails with a 404.
        driver.choose(remote, 12);
        assertEquals(CacheItem.Status.ERROR, cache().getStatus(uri));
        // The error broadcast carries both the failed uri and a message naming the HTTP status.
        assertEquals(uri, error[0].getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILE"));
        assertTrue(error[0].getStringExtra("com.zennerel.oreoandroid8.sounds.extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void downloadAskedBeforeTheScreenBindsIsKept() throws IOException {
        server.serve(new URL(uri).getPath(), 200, "audio/ogg", sound);
        // A bare host: the cache service already exists through the constructor's bind, but no
        // screen is bound to it yet.
        AndroidHost host = new AndroidHost();
        // What a screen sends while the cache service is not bound yet.
        host.handle(new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", uri));
        driver = new ScreenDriver(host, screen, true);
        // The download finished before the screen came up, and its entry survived the screen's
        // bind.
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getStatus(uri));
        assertArrayEquals(sound, Files.readAllBytes(new File(cache().getLocalPath(uri)).toPath()));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws IOException {
        serve(null);
        driver.choose(remote, 11);
        AudioService player = driver.host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // The file was fetched before playing started, so the player reads it locally.
        assertFalse("played from the cache, not streamed", player.isStreaming());
        assertEquals(uri, player.getCurrentItem().uri);
    }

    @Test
    public void cancelDownloadStopsARunningOneAndDownloadFetchesItAgain() throws Exception {
        // Past the downloader's 2 MiB progress step, so that the cancel stops it midway; the half
        // served before the gate stays under it, so the download ends only once the gate opens.
        sound = new byte[3 * 1024 * 1024];
        Arrays.fill(sound, (byte) 7);
        CountDownLatch gate = new CountDownLatch(1);
        serve(gate);
        // Selecting the item directly, rather than through choose(), keeps the host from running
        // the download. The test takes the intent off the queue and delivers it itself with start
        // id 1.
        driver.activity().onContextItemSelected(driver.item(remote, 12));
        Intent download = shadowOf(driver.host.app).getNextStartedService();
        FileDownloader downloader = driver.host.service(FileDownloader.class);
        downloader.onStartCommand(download, 0, 1);
        // A second download waits in the downloader's queue; the cancel leaves it there.
        String queued = "http://sounds.example.com/queued.ogg";
        server.serve("/queued.ogg", 200, "audio/ogg", new byte[1000]);
        // Queues a second download and delivers it to the same downloader with start id 2, behind
        // the one that is held.
        driver.host.service(AudioCacheService.class).enqueueDownload(queued);
        downloader.onStartCommand(shadowOf(driver.host.app).getNextStartedService(), 0, 2);
        // Waits until the first request reaches the server, so the cancel hits a download that is
        // already running.
        while (server.requests.get() == 0) {
            Thread.sleep(10);
        }
        // The running download's own tracker: the cancel sets its flag, and the queued download
        // gets a tracker of its own, so nothing clears it again. The gate opens once the host,
        // past its check for a service that stopped itself, waits on the downloader's worker.
        Object tracker = ReflectionHelpers.getField(downloader, "progressTracker");
        Thread test = Thread.currentThread();
        // Opens the gate only after the cancel flag is set and the test thread waits in the host's
        // join. Opening it any earlier could let the download finish before it is cancelled.
        new Thread(() -> {
            while (!(Boolean) ReflectionHelpers.getField(tracker, "cancelled")
                    || test.getState() != Thread.State.WAITING) {
                Thread.yield();
            }
            gate.countDown();
        }).start();
        driver.choose(remote, 13);
        assertEquals(CacheItem.Status.CANCELLED, cache().getStatus(uri));
        // The queued download still runs to the end after the cancel.
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getStatus(queued));
        assertFalse(cache().isInCache(uri));
        driver.tap(0);
        assertEquals("Download cancelled", driver.rowState(remote));
        // Choosing the same item again fetches the full file anew.
        driver.choose(remote, 12);
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getStatus(uri));
        assertArrayEquals(sound, Files.readAllBytes(new File(cache().getLocalPath(uri)).toPath()));
    }

    @Test
    public void downloadOutlivesTheScreenLeftWithHome() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        serve(gate);
        driver.activity().onContextItemSelected(driver.item(remote, 12));
        FileDownloader downloader = driver.host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(driver.host.app).getNextStartedService(), 0, 1);
        // Leaving with Home takes the screen through user leaving, pause and stop. run() then
        // delivers what the screen sent on the way out, while the gate still holds the download.
        driver.controller.userLeaving().pause().stop();
        driver.host.run();
        gate.countDown();
        // Opening the gate and idling the worker looper lets the held download finish while the
        // screen is away.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        // Bringing the screen back shows the state that was recorded while it was stopped.
        driver.controller.restart().resume();
        driver.host.run();
        driver.tap(0);
        assertEquals("Downloaded", driver.rowState(remote));
        assertArrayEquals(sound, Files.readAllBytes(new File(cache().getLocalPath(uri)).toPath()));
    }

    @Test
    public void resetPositionAndDeleteDownload() throws IOException {
        serve(null);
        driver.choose(remote, 12);
        driver.tap(remote);
        // The first choice resets the saved position to 0 and keeps the file; the second deletes
        // the file and removes it from the cache.
        driver.choose(remote, 18);
        assertEquals(0, cache().getItem(uri).progress);
        File download = new File(cache().getLocalPath(uri));
        assertTrue(download.exists());
        driver.choose(remote, 19);
        assertFalse(download.exists());
        assertFalse(cache().isInCache(uri));
    }

    @Test
    public void cacheIndexIsKeptAndOldScreenCacheMerged() throws IOException {
        // A cache file of the screen's own from an earlier version, holding a download.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(uri, old.generateFilename(uri));
        old.setCached(uri, true);
        old.setStatus(uri, CacheItem.Status.DOWNLOADED);
        // The old index is named after the screen, for example "Audio182418_cache.dat", in the
        // app's files directory.
        File oldFile = RuntimeEnvironment.getApplication().getFileStreamPath(name + "_cache.dat");
        old.save(oldFile);
        // The directory may not exist yet, and the audio file must sit at the path the old index
        // points to.
        new File(old.getDirectory()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(old.getLocalPath(uri))) {
            out.write(sound);
        }

        open();
        // Opening the screen merges the old index into the shared one and deletes the old file.
        assertFalse(oldFile.exists());
        assertTrue(cache().isInCache(uri));
        // Closing the screen writes the shared index to audio_cache.dat.
        driver.close();
        assertTrue(driver.host.app.getFileStreamPath("audio_cache.dat").exists());

        // A new driver reads the index back from that file, not from the old one.
        open();
        assertTrue("read back from audio_cache.dat", cache().isInCache(uri));
        driver.tap(0);
        assertEquals("Downloaded", driver.rowState(remote));
    }
}
