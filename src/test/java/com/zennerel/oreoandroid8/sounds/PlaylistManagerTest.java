/*
 * Runs each screen's PlaylistManager service through the intents its screen sends, once per
 * parameter row. Actions and broadcasts carry a screen-specific prefix, while extras share the one
 * EXTRA prefix. listen() registers a local receiver that records every result broadcast in order,
 * and send() delivers an explicit intent to the manager class, then runs the host so the work and
 * broadcasts finish before any assertion. The manager's static playlist is set and read through
 * method references, because Audio182511's manager names these accessors differently.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.*;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each screen's PlaylistManager, given the intents its screen sends: LOAD with a maximum age,
 * EXPAND from the screen's arrays with a save, SAVE and CANCEL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This prefix is shared by all managers, unlike prefix(), which embeds the screen name.
     */
    private static final String EXTRA = "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.";
    /**
     * The value is 86,400,000 ms.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Each row holds the screen name, the manager class, and the manager's static setter, getter
     * and status reader.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Audio182178", Audio182178_PlaylistManager.class,
                        (Consumer<Playlist>) Audio182178_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio182178_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio182178_PlaylistManager::getStatus},
                {"Audio182418", Audio182418_PlaylistManager.class,
                        (Consumer<Playlist>) Audio182418_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio182418_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio182418_PlaylistManager::getStatus},
                {"Audio182511", Audio182511_PlaylistManager.class,
                        (Consumer<Playlist>) Audio182511_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio182511_PlaylistManager::getLoadedPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio182511_PlaylistManager::readStatus}});
    }

    private final String screen;
    private final Class<?> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> getStatus;
    /**
     * Holds broadcasts in arrival order. lastBroadcast() reads only the tail, while other checks
     * scan the whole list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AndroidHost host;
    private String filename;

    public PlaylistManagerTest(String screen, Class<?> manager, Consumer<Playlist> setPlaylist,
                               Supplier<Playlist> getPlaylist,
                               Function<ContextWrapper, PlaylistStatus> getStatus) {
        this.screen = screen;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.getStatus = getStatus;
    }

    @Before
    public void listen() {
        // Each test gets its own host, so services and receivers from one test do not reach the
        // next.
        host = new AndroidHost();
        filename = screen + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        // These are the five result actions that a manager can broadcast, each under this screen's
        // prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void end() {
        host.shutdown();
    }

    private String prefix() {
        return "com.zennerel.oreoandroid8.sounds." + screen + ".PlaylistManager.";
    }

    private String lastBroadcast() {
        // Strips the prefix, so that "…Audio182178.PlaylistManager.broadcast.PLAYLIST_SAVED"
        // becomes "PLAYLIST_SAVED". It throws if nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring((prefix() + "broadcast.").length());
    }

    private void send(String action, Intent extras) {
        // The explicit class name makes the host start this parameter's manager. The action
        // carries that manager's own prefix.
        host.handle(extras.setAction(prefix() + "action." + action).setClassName(host.app, manager.getName()));
        host.run();
    }

    private int array(String suffix) {
        Resources resources = host.app.getResources();
        // Resolves the array by name, for example "Audio182418_track_titles", and returns 0 if the
        // screen defines none.
        return resources.getIdentifier(screen + "_track_" + suffix, "array", host.app.getPackageName());
    }

    private void expandAndSave() {
        // EXPAND works on the manager's current playlist, so the test first seeds it with an empty
        // list whose id is screen + "/playlist", and the expanded.id check later relies on that
        // seed.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = screen + "/playlist";
        setPlaylist.accept(expander.build());
        // The four arrays are passed by resource id. SAVE_AFTER_EXPANDING makes the manager write
        // the file and end with PLAYLIST_SAVED.
        send("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void load(long maxAgeMillis) {
        // Clearing the list first means that any list present afterward came from the file, and a
        // failed load leaves null.
        setPlaylist.accept(null);
        send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    private File file() {
        return host.app.getFileStreamPath(filename);
    }

    @Test
    public void expandsSavesAndLoadsTheList() {
        expandAndSave();
        // The status stays SAVED because saving came after expanding.
        assertEquals(PlaylistStatus.SAVED, getStatus.apply(host.app));
        assertTrue(broadcasts.stream().anyMatch(b -> b.getAction().endsWith("PLAYLIST_EXPANDED")));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        Playlist expanded = getPlaylist.get();
        assertEquals(screen + "/playlist", expanded.id);
        assertEquals(host.app.getResources().getStringArray(array("titles"))[0], expanded.getItem(0).title);
        assertTrue(file().exists());

        // Loading within a day of saving is both allowed and reported as FRESH.
        load(ONE_DAY);
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, getStatus.apply(host.app));
        // isEqualTo compares content, so this proves the JSON round trip kept every item.
        assertTrue(getPlaylist.get().isEqualTo(expanded));

        // A title of 27,000 bytes spans the ends of the file's first three 8 KiB reads, so that
        // its three-byte characters fall across at least two of them.
        Playlist longList = new Playlist(expanded.id, new ArrayList<>(List.of(
                new AudioItem(screen + "/cafe.ogg", "カフェ".repeat(3000), "", AudioItem.Type.ASSET))));
        setPlaylist.accept(longList);
        // SAVE writes whatever list the manager holds now, which is the long list and not the
        // expanded one.
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", filename));
        load(ONE_DAY);
        assertTrue(getPlaylist.get().isEqualTo(longList));
    }

    @Test
    public void loadRefusesMissingStaleAndUnreadableFiles() throws IOException {
        // Nothing has been saved yet, so the load reports NOT_FOUND and broadcasts
        // PLAYLIST_NOT_LOADED.
        load(ONE_DAY);
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus.apply(host.app));

        expandAndSave();
        // A file 2 days old against a one-day maximum is refused as STALE.
        assertTrue(file().setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
        load(ONE_DAY);
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.STALE, getStatus.apply(host.app));
        load(0);
        assertEquals("a maximum age of 0 takes any age", "PLAYLIST_LOADED", lastBroadcast());

        // Overwriting the file with text that is not a playlist makes the load fail as
        // ERROR_LOADING, and the null seeded by load() stays in place.
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write("not a playlist".getBytes());
        }
        load(ONE_DAY);
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus.apply(host.app));
        assertNull(getPlaylist.get());
    }

    @Test
    public void cancelEndsARunningLoad() throws Exception {
        // The list file is a pipe, so the load waits for the test to write it.
        assertEquals(0, new ProcessBuilder("mkfifo", file().getPath()).start().waitFor());
        // The service instance is driven directly rather than through send(), so the test thread
        // keeps control while the load blocks reading the pipe.
        Service service = host.service(manager.asSubclass(Service.class));
        service.onStartCommand(new Intent(prefix() + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), 0, 1);
        // Polls for up to 500 × 10 ms, which is 5 s, until the manager reports LOADING.
        for (int i = 0; i < 500 && getStatus.apply(host.app) != PlaylistStatus.LOADING; i++) {
            Thread.sleep(10);
        }
        service.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 2);
        // Opening the pipe for writing and sending "{}" lets the blocked read finish, so the load
        // can notice the cancel.
        try (FileOutputStream pipe = new FileOutputStream(file())) {
            pipe.write("{}".getBytes());
        }
        // CANCEL stopped the service: Android destroys it, and the load in hand ends.
        service.onDestroy();
        ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().join();
        // Running the host delivers the broadcast that the ended load posted.
        host.run();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus.apply(host.app));
        // A cancelled load is reported as an ERROR broadcast whose STATUS extra names
        // CANCELLED_LOADING.
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentList() {
        expandAndSave();
        // The file is deleted first, so its presence after SAVE proves that SAVE wrote the
        // in-memory list left by the expansion.
        assertTrue(file().delete());
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", filename));
        assertEquals(PlaylistStatus.SAVED, getStatus.apply(host.app));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertTrue(file().exists());
    }
}
