/*
 * Checks the Playlist rules that screens and the player rely on. These are how next() and
 * previous() behave under each repeat mode at the ends of a list, the difference between sameness
 * by id and equality by content, and how a PlaylistExpander reading a remote m3u file can be
 * cancelled mid-read or finish and resolve its entries. The network cases run against a
 * LocalServer whose proxy settings catch the expander's requests.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * The rules the screens and the player rest on: moving through a list, telling lists apart,
 * and cancelling an expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Uses each file name as its own title and description, and every track is an asset.
     */
    private static Playlist list(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "name");
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void repeatModeRulesAtTheEnds() {
        Playlist playlist = list("s/p", "a", "b", "c");
        // Index 2 is the last of three tracks.
        playlist.setCurrentIndex(2);
        // AUTOMATIC stands for a track that ended on its own.
        assertFalse("OFF stops after the last", playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals("ONE_TRACK replays an ended track", 2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A manual next under ALL_TRACKS wraps from index 2 to 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals("ALL_TRACKS wraps to the first", 0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals("and back to the last", 2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With OFF, previous() from the first track refuses and leaves the index unchanged.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void sameListByIdEqualListByContent() {
        Playlist built = list("s/p", "a", "b");
        // isSameAs compares ids only, so "s/p" with different tracks still counts as the same
        // list.
        assertTrue(built.isSameAs(list("s/p", "c")));
        assertFalse(built.isSameAs(list("s/q", "a", "b")));
        assertFalse(built.isSameAs(null));
        assertTrue(built.isEqualTo(list("s/p", "a", "b")));
        assertFalse(built.isEqualTo(list("s/p", "a", "c")));
        // The folder is taken from "s/p" as "s".
        assertEquals("the folder is the id's directory", "s", built.folder);
    }

    @Test
    public void cancelStopsAnExpansionReadingAPlaylistFile() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        try (LocalServer server = new LocalServer()) {
            // The body is 44 bytes, so with the gate the first 22 bytes arrive: the header,
            // "a.ogg", "b.ogg" and part of "c.ogg". That leaves fewer than six entries readable
            // before the cancel.
            server.serve("/list.m3u", 200, "audio/x-mpegurl",
                    "#EXTM3U\na.ogg\nb.ogg\nc.ogg\nd.ogg\ne.ogg\nf.ogg\n".getBytes(StandardCharsets.UTF_8), gate);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("s/p", "name");
            // Expansion runs on its own thread because it blocks while the server holds back the
            // second half.
            Thread expansion = new Thread(() -> expander.expand(new String[] {"http://sounds.example.com/list.m3u"},
                    new String[] {"List"}, new String[] {""}, new String[] {"playlist"}));
            expansion.start();
            // Cancelling only after the request has arrived and the expander reports running makes
            // sure the cancel lands mid-read.
            while (server.requests.get() == 0 || !expander.isRunning()) {
                Thread.sleep(10);
            }
            expander.cancel();
            // Opening the gate after the cancel lets the blocked read resume and then stop at the
            // cancellation.
            gate.countDown();
            expansion.join();
            assertTrue(expander.isCancelled());
            assertTrue(expander.build().size() < 6);
        }
        Playlist.PlaylistExpander whole = new Playlist.PlaylistExpander("s/p", "name");
        try (LocalServer server = new LocalServer()) {
            server.serve("/list.m3u", 200, "audio/x-mpegurl",
                    "#EXTINF:1,First\na.ogg\nhttp://other.example.com/b.ogg\n".getBytes(StandardCharsets.UTF_8));
            Playlist expanded = whole.expand(new String[] {"http://sounds.example.com/list.m3u"},
                    new String[] {"List"}, new String[] {""}, new String[] {"playlist"}).build();
            assertEquals("First", expanded.getItem(0).title);
            assertEquals("entries resolve beside the file", "http://sounds.example.com/a.ogg", expanded.getItemUri(0));
            // An entry that is an absolute http URL is downloadable.
            assertTrue(expanded.getItem(1).isDownloadable());
        }
    }
}
