/*
 * Exercises AudioCacheMap on its own, built with a null argument: merging two indexes, the answers
 * for a uri that has no entry, how local paths are built, and the status listener callback.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String SONG = "http://sounds.example.com/a/song.ogg";
    private static final String OTHER = "http://sounds.example.com/b/other.ogg";

    @Test
    public void mergeTakesUnknownEntriesAndPrefersCachedOnes() {
        // current knows SONG only as queued, while old has it downloaded and cached and also knows
        // OTHER. After the merge, old's cached entry wins, and OTHER is taken over as it stands.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus(SONG, CacheItem.Status.QUEUED);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(SONG, old.generateFilename(SONG));
        old.setCached(SONG, true);
        old.setStatus(SONG, CacheItem.Status.DOWNLOADED);
        old.setStatus(OTHER, CacheItem.Status.ERROR);
        current.merge(old);
        assertTrue(current.isInCache(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, current.getStatus(SONG));
        assertEquals(CacheItem.Status.ERROR, current.getStatus(OTHER));
        // Merging in an empty map leaves every entry as it was.
        old.merge(new AudioCacheMap(null));
        assertTrue("an empty map changes nothing", old.isInCache(SONG));
    }

    @Test
    public void unknownKeysGiveEmptyAnswers() {
        AudioCacheMap map = new AudioCacheMap(null);
        assertFalse(map.hasItem(SONG));
        // An unknown uri gets the one shared empty item, not a fresh one.
        assertSame(CacheItem.empty(), map.getItem(SONG));
        assertEquals(CacheItem.Status.NONE, map.getStatus(SONG));
        assertEquals("", map.getLocalPath(SONG));
        map.setFilename(SONG, map.generateFilename(SONG));
        // The replaced uri ends in the same song.ogg under another directory, yet it gets a
        // different generated name, so the two files do not collide in the cache directory.
        assertNotEquals(map.generateFilename(SONG), map.generateFilename(OTHER.replace("b/other", "c/song")));
        String path = map.getLocalPath(SONG);
        assertEquals(new File(map.getDirectory(), map.getItem(SONG).localName).getPath(), path);
        // getLocalPath answers for a uri and for a bare local file name alike.
        assertEquals("a file name finds the same file", path, map.getLocalPath(map.getItem(SONG).localName));
    }

    /**
     * AudioCacheService's listener marks the index changed, so that it is saved, and broadcasts
     * STATUS_CHANGE.
     */
    @Test
    public void statusListenerHearsEachStatusChange() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> heard = new ArrayList<>();
        // The listener gets the uri and the new status on each setStatus call.
        map.statusListener = (uri, status) -> heard.add(uri + " " + status);
        map.setStatus(SONG, CacheItem.Status.DOWNLOADING);
        assertEquals(List.of(SONG + " DOWNLOADING"), heard);
    }
}
