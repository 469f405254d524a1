/*
 * Drives the Audio182511 screen through ScreenDriver to check the life of its playlist file. On a
 * first start, the screen's services wait, so the refresh spinner shows until host.run() lets the
 * manager expand the list and save it. A later start reads the saved JSON while it is fresh, but
 * expands anew once the file is older than the freshness window. The refresh menu item also
 * expands again with the spinner. Each test assigns driver, and close() shuts that driver and its
 * host afterward.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.*;

import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Audio182511's list holds a playlist file, so its PlaylistManager expands, saves and loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandableScreenTest {

    private final AndroidHost host = new AndroidHost();
    private ScreenDriver driver;

    @After
    public void close() {
        // Every test assigns driver before it ends, so this is never null here. It closes
        // whichever host the driver holds last, which in laterStart is the last new AndroidHost
        // rather than the field.
        driver.close();
    }

    private File savedList() {
        // This is the same name the manager tests build from screen + "_playlist.json".
        return host.app.getFileStreamPath("Audio182511_playlist.json");
    }

    @Test
    public void firstStartExpandsWithSpinnerAndSaves() {
        // With run false, the services the screen starts stay queued, so nothing has been expanded
        // or saved yet when the status is read.
        driver = new ScreenDriver(host, Audio182511.class, false);
        host.step();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio182511_PlaylistManager.readStatus(driver.activity()));
        // The spinner is the refresh item's action view, and it is present only while the
        // expansion is pending.
        assertTrue(driver.refreshSpinner() instanceof ProgressBar);
        host.run();
        assertNull(driver.refreshSpinner());
        // Row 2 holding "Whistle" and a count of 6 show that the playlist entry was replaced by
        // the entries of its m3u file.
        assertEquals("the m3u entries take the playlist file's place", "Whistle", driver.rows().getItem(2).title);
        assertEquals(6, driver.rows().getItemCount());
        assertTrue(savedList().exists());
        assertEquals(PlaylistStatus.SAVED, Audio182511_PlaylistManager.readStatus(driver.activity()));
    }

    @Test
    public void laterStartLoadsTheSavedListWhileFresh() throws IOException {
        driver = new ScreenDriver(host, Audio182511.class, true);
        // This driver ran its services, so the file is saved. Closing it ends the process, so the
        // next driver starts from the file alone.
        driver.close();
        String saved = new String(Files.readAllBytes(savedList().toPath()), StandardCharsets.UTF_8);
        // Renaming "Ding" in the saved JSON tells a load apart from an expansion, because an
        // expansion would bring "Ding" back.
        Files.write(savedList().toPath(), saved.replace("\"Ding\"", "\"Edited\"").getBytes(StandardCharsets.UTF_8));
        driver = new ScreenDriver(new AndroidHost(), Audio182511.class, true);
        assertEquals("Edited", driver.rows().getItem(0).title);
        driver.close();
        // Backdating by 2 days makes the file older than the freshness window that passed the
        // first reload.
        assertTrue(savedList().setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        driver = new ScreenDriver(new AndroidHost(), Audio182511.class, true);
        assertEquals("a stale list is expanded anew", "Ding", driver.rows().getItem(0).title);
    }

    @Test
    public void refreshExpandsAgainWithSpinner() {
        driver = new ScreenDriver(host, Audio182511.class, true);
        // Deleting the file first means that its presence after the refresh proves the refresh
        // wrote it again.
        assertTrue(savedList().delete());
        driver.activity().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
        assertTrue(driver.refreshSpinner() instanceof ProgressBar);
        host.run();
        assertNull(driver.refreshSpinner());
        assertTrue(savedList().exists());
    }
}
