/*
 * Runs every user job on each of three screens, given as the screen class, its title and its first
 * track. Each test starts a LocalServer before the ScreenDriver, so the screen's network lookups
 * go through the proxy from the start, and closes both afterward. Tests act through the driver,
 * with taps, long presses by menu group and option menus, then check the player service, toasts,
 * dialogs and preferences. Context menu groups map to jobs as the tests show: 1 ringtone, 2
 * notification sound, 3 alarm, 6 track info, 14 play, and 15 to 18 for resume, pause, stop and
 * restart while playing.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The jobs of each screen, run as a person runs them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the test name, the screen class, its action bar title and the title of
        // its first row.
        return Arrays.asList(new Object[][] {
                {"Audio182178", Audio182178.class, "Sounds 1", "Bell"},
                {"Audio182418", Audio182418.class, "Sounds 2", "Drum"},
                {"Audio182511", Audio182511.class, "Sounds 3", "Ding"}});
    }

    private final Class<? extends AndromoActivity> screen;
    private final String title;
    private final String firstTrack;
    private ScreenDriver driver;
    private LocalServer server;

    public ScreenJobsTest(String name, Class<? extends AndromoActivity> screen, String title,
                          String firstTrack) {
        this.screen = screen;
        this.title = title;
        this.firstTrack = firstTrack;
    }

    @Before
    public void start() throws IOException {
        // The server comes first so that the proxy properties are set before the screen starts any
        // request.
        server = new LocalServer();
        driver = new ScreenDriver(screen);
    }

    @After
    public void stop() {
        // Closing the server first clears the proxy before the driver ends the app's process.
        server.close();
        driver.close();
    }

    private SoundboardService player() {
        return driver.player();
    }

    private AppCompatActivity activity() {
        return (AppCompatActivity) driver.activity();
    }

    @Test
    public void opensWithTitleTracksAdAreaMenuAndUpArrow() {
        assertEquals(title, activity().getSupportActionBar().getTitle());
        assertEquals(firstTrack, driver.rows().getItem(0).title);
        // On every screen, the last row is the live stream.
        assertEquals("Live radio", driver.rows().getItem(driver.rows().getItemCount() - 1).title);
        assertTrue(activity().findViewById(R.id.contentAdLayout) instanceof LinearLayout);
        android.view.Menu menu = driver.optionsMenu();
        assertNotNull(menu.findItem(R.id.stop));
        assertNull("sharing is switched off", menu.findItem(R.id.share));
        // Only Audio182511, whose list expands from a playlist file, offers refresh.
        assertEquals("refresh only for an expandable list", screen == Audio182511.class,
                menu.findItem(R.id.refresh) != null);
        // The Up arrow is shown because DISPLAY_HOME_AS_UP is set.
        assertNotEquals(0, activity().getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
        driver.menu(android.R.id.home);
        assertTrue("no parent screen exists, so Up closes the screen", activity().isFinishing());
    }

    @Test
    public void listPositionIsRestored() {
        driver.close();
        // A short 420 dp screen makes the list longer than the window, so scrolling changes the
        // first visible row.
        RuntimeEnvironment.setQualifiers("w360dp-h420dp");
        driver = new ScreenDriver(screen);
        RecyclerView list = activity().findViewById(R.id.recycler);
        list.scrollToPosition(driver.rows().getItemCount() - 1);
        // Idling 100 ms lets the scroll and layout settle before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        driver.close();
        // A new driver means a new host and a new process, so the position has to come from saved
        // state, not memory.
        driver = new ScreenDriver(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list = activity().findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void tapPlaysTrackAndRowShowsIt() {
        driver.tap(1);
        assertTrue(player().isPlaying());
        assertEquals(driver.rows().getItem(1).title, player().getCurrentItem().title);
        assertEquals("Playing", driver.rowState(1));
    }

    @Test
    public void unplayableTrackShowsErrorInStatusLine() {
        int remote = driver.rowOf(AudioItem.Type.REMOTE);
        AudioItem item = driver.rows().getItem(remote);
        // The shadow media player throws when this URI is set as its data source, so the track
        // cannot play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("unreachable"));
        driver.tap(remote);
        assertTrue(player().isStopped());
        assertEquals("Unable to play " + item.title, driver.status());
    }

    @Test
    public void playerControlsActOnTheServiceList() {
        driver.click(R.id.play);
        assertTrue(player().isPlaying());
        // Play with no track chosen starts from index 0.
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        driver.click(R.id.next);
        assertEquals(driver.rows().getItem(1).title, player().getCurrentItem().title);
        driver.click(R.id.prev);
        assertEquals(firstTrack, player().getCurrentItem().title);
        driver.click(R.id.pause);
        assertTrue(player().isPaused());
        // Play after pause resumes the same track rather than moving on.
        driver.click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(firstTrack, player().getCurrentItem().title);
        driver.click(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void repeatIndicatorCyclesModesWithToast() {
        // A track is playing so that the repeat indicator acts on the service's list. Each click
        // steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        driver.tap(0);
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheEndOfATrack() {
        int last = driver.rows().getItemCount() - 1;
        driver.menu(R.id.repeat_mode_all);
        // Starting at the last row puts the next end of track at the list's end.
        driver.tap(last);
        finishTrack();
        assertEquals("ALL_TRACKS wraps", firstTrack, player().getCurrentItem().title);
        assertTrue(player().isPlaying());
        driver.menu(R.id.repeat_mode_single);
        // After the wrap, the first track is current, so ONE_TRACK replays it.
        finishTrack();
        assertEquals("ONE_TRACK replays", firstTrack, player().getCurrentItem().title);
        driver.menu(R.id.repeat_mode_off);
        driver.tap(last);
        finishTrack();
        assertTrue("OFF stops after the last track", player().isStopped());
    }

    private void finishTrack() {
        // Advancing the main looper 61 s lets the playing track complete. host.run() then lets the
        // service react to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        driver.host.run();
    }

    @Test
    public void optionsMenuKeepsAndChecksRepeatMode() {
        driver.menu(R.id.repeat_mode_all);
        // The mode is stored in shared preferences under this name and key, as the enum name.
        assertEquals("ALL_TRACKS", activity().getSharedPreferences(
                "com.zennerel.oreoandroid8.sounds.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // A freshly inflated menu shows that the check marks come from onPrepareOptionsMenu
        // reading the stored mode, not from state left on the old menu.
        MenuBuilder menu = new MenuBuilder(activity());
        activity().getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
        activity().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void optionsMenuStopsAndHasNoCurrentTrackToGoTo() {
        driver.tap(0);
        driver.menu(R.id.stop);
        assertTrue(player().isStopped());
        driver.menu(R.id.goto_current_track);
        // After stop there is no current track, so going to it only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundThroughBothPermissionFlows() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_IGNORED denies the write-settings permission, so choosing notification sound first
        // shows the rationale dialog.
        allowWriteSettings(AppOpsManager.MODE_IGNORED);
        driver.choose(0, 2);
        // The write-settings rationale: OK opens the system screen, where the user allows it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.host.run();
        // OK opened a system screen for result. Replying RESULT_OK after allowing the app op
        // continues the flow.
        Intent settings = shadowOf(activity()).getNextStartedActivityForResult().intent;
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity()).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity().onRequestPermissionsResult(shadowOf(activity()).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        driver.host.run();
        // The notification sound now points at a copy, whose bytes must match the asset at screen
        // name + "/" + the row's uri.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity(), RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream asset = activity().getAssets().open(
                screen.getSimpleName() + "/" + driver.rows().getItem(0).uri);
             InputStream copy = activity().getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Only the notification sound changed, and the alarm sound stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity(), RingtoneManager.TYPE_ALARM));
    }

    private void allowWriteSettings(int mode) {
        shadowOf(activity().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity().getPackageName(), mode);
    }

    @Test
    public void setAsSoundRefusals() {
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Alarm (group 3) on the live stream row is refused with a toast.
        driver.choose(driver.rowOf(AudioItem.Type.STREAM), 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // Without phone service, the ringtone group 1 disappears from the row menu.
        shadowOf(activity().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse("no ringtone entry without phone service", groups(driver.longPress(0)).contains(1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        driver.choose(0, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // With no external storage, nothing is copied and no service is started.
        assertNull(shadowOf(driver.host.app).peekNextStartedService());
    }

    private static Set<Integer> groups(android.view.Menu menu) {
        Set<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowMenuOffersWhatTheRowStateAllows() {
        int remote = driver.rowOf(AudioItem.Type.REMOTE);
        // A plain row offers ringtone, notification, alarm, info and play. A remote row adds
        // groups 11 and 12.
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 6, 14)), groups(driver.longPress(0)));
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 6, 11, 12, 14)), groups(driver.longPress(remote)));
        driver.choose(0, 14);
        assertTrue(player().isPlaying());
        // While the row plays, play (14) gives way to resume, pause, stop and restart (15 to 18).
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 6, 15, 16, 17, 18)), groups(driver.longPress(0)));
        driver.choose(0, 16);
        assertTrue(player().isPaused());
        driver.choose(0, 15);
        assertTrue(player().isPlaying());
        // Ten seconds of playback makes it measurable that restart puts the position back below
        // 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        driver.choose(0, 18);
        assertTrue(player().getPlaybackPosition() < 1000);
        driver.choose(0, 17);
        assertTrue(player().isStopped());
    }

    private TextView infoText(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void trackInfoForASoundShowsTitleAndDescription() {
        driver.choose(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(firstTrack, infoText(R.id.title_text).getText().toString());
        assertEquals(driver.rows().getItem(0).description, infoText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoForARemoteFileShowsItsTags() {
        int remote = driver.rowOf(AudioItem.Type.REMOTE);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(driver.rows().getItem(remote).uri,
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Crowd");
        driver.choose(remote, 6);
        assertEquals("The Crowd", infoText(R.id.artist_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoForALiveStreamReadsTheStatusPage() {
        // The status page fields, as the checks read them, are 12 listeners, 1 for online, 30
        // peak, 100 maximum, 7 unique, 128 kbps and the current title.
        server.serve("/7.html", 200, "text/html", "<html><body>12,1,30,100,7,128,Morning Show</body></html>"
                .getBytes(StandardCharsets.UTF_8));
        driver.choose(driver.rowOf(AudioItem.Type.STREAM), 6);
        assertTrue(infoText(R.id.title_text).getText().toString().endsWith("Morning Show"));
        String statistics = infoText(R.id.shoutcast_text).getText().toString();
        assertTrue(statistics, statistics.contains("Stream is online")
                && statistics.contains("Listeners: 12 (7 unique)") && statistics.contains("Peak listeners: 30")
                && statistics.contains("Maximum listeners: 100") && statistics.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void failedStreamIsMarkedAndShowsTitleOnly() {
        // No reply is served for this stream's status page, so the lookup gets a 404 and the
        // stream is marked failed.
        int stream = driver.rowOf(AudioItem.Type.STREAM);
        driver.choose(stream, 6);
        assertEquals("Live radio", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        // The request count taken here must not grow, because a marked URL is skipped on the next
        // look.
        int asked = server.requests.get();
        ShadowDialog.getLatestDialog().dismiss();
        driver.choose(stream, 6);
        assertEquals("a marked url is not fetched again", asked, server.requests.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheProgressDialogLeavesNoDialog() {
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are captured instead of run, so the progress dialog stays up until the test
        // cancels it.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        driver.choose(0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        driver.host.run();
        // Running the held lookups after the cancel checks that their late results open no new
        // dialog.
        lookups.forEach(Runnable::run);
        driver.host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotationKeepsPlaybackAndTrackInfo() {
        driver.tap(0);
        driver.choose(0, 6);
        WindowManager windowManager = activity().getSystemService(WindowManager.class);
        // Rotating and recreating the activity must keep the service playing and reopen the info
        // dialog for the same track.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        driver.controller.recreate();
        driver.host.run();
        assertTrue(player().isPlaying());
        assertEquals(firstTrack, infoText(R.id.title_text).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        driver.tap(0);
        // userLeaving stands for the Home button.
        driver.controller.userLeaving();
        driver.host.run();
        assertTrue("Home stops", player().isStopped());
        driver.tap(0);
        // A pause with no rotation behind it counts as leaving, so playback stops.
        driver.controller.pause();
        driver.host.run();
        assertTrue("a pause without rotation stops", player().isStopped());
        driver.controller.resume();
        driver.tap(0);
        driver.activity().finish();
        // A real exit finishes the activity and destroys it. close() later sees the activity
        // destroyed and skips unwinding it again.
        driver.controller.pause().stop().destroy();
        driver.host.run();
        assertTrue("a real exit stops", player().isStopped());
    }
}
