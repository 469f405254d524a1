package com.zennerel.oreoandroid8.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennerel.oreoandroid8.sounds.Playlist.RepeatMode;
import com.zennerel.oreoandroid8.sounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, so TrackListAdapter reports selections and builds menus through this
 * activity.
 */
public class Audio182178 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this activity; it is read only by
     * isParentReachable to test the current theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * The playlist shown in the list. It is built in onCreate, replaced by the service's own
     * instance when both describe the same list, and replaced again by the manager's playlist when
     * a load or expand broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible, so
     * the STREAM default holds only until the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so each use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /*package*/ boolean showingTrackInfo;
    /*package*/ int trackInfoScrollY;
    /**
     * The texts of the track-info dialog. They are written by showTrackInfo, read by
     * onPrepareDialog and saved and restored with the instance state, so a reopened dialog shows
     * the same content after a configuration change.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /*package*/ AudioItem pendingTrackInfoItem;
    /*package*/ LoadTask trackInfoTask;
    /**
     * Volatile because it is compared in isNewBadHtml, which runs both from dialog preparation and
     * from a posted runnable; it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Set when the cache service connects and never cleared, so after a disconnect the old
     * reference stays in place while cacheBound turns false.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheObserver;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs when the activity is torn
     * down for a configuration change, and reset in onPause. While it is true, onDestroy and
     * onUserLeaveHint leave playback running.
     */
    private boolean leavingActivity;
    /**
     * True when the track resource arrays must be expanded by the playlist manager; it enables the
     * refresh menu item, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0; it is cleared as soon
     * as that happens so playback is started only once.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers that the refresh spinner should be shown while the refresh menu item does not
     * exist yet; onCreateOptionsMenu applies it once the item has been inflated.
     */
    private boolean refreshProgressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved with the instance
     * state so a recreated menu keeps or drops the item consistently.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last status or error text put into the title view; it is saved so onCreate can show it
     * again after recreation.
     */
    private String statusText;

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppId, and the share actions use it
     * to look up the app name when there is nothing else to share.
     */
    int stationIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * dialog or the write-settings screen is open, so the callbacks can resume the action. -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor;

    /**
     * One Toast is kept and reused, so quick repeat-mode changes replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int unsetSentinelA = -536870913;
    private int unsetSentinelB = -536870913;

    /**
     * serviceBound turns true only once the connection callback runs, while serviceStarted turns
     * true as soon as a bind is requested; onStart and playTrack check them to avoid binding
     * twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Gate the entries that onCreateTrackContextMenu adds and the matching handlers in
     * onContextItemSelected; sharing from the row menu and the share toolbar action start out
     * disabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Toggled on every run of blinkTask, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity object is constructed on the main thread, so runnables posted to
     * it from the track-info callbacks run on the main thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares the current rotation with it to
     * decide whether to stop playback.
     */
    private int initialRotation = -1;

    // Playlist
    private int autoPlayTrack = -1;


    /**
     * Reconciles the activity's playlist with the one the service holds. If the service has no
     * tracks it is given this playlist; if it holds the same list, the activity adopts the
     * service's instance so both share the current index and position; a different list is left
     * playing. A pending auto-play request is then started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            Playlist currentPlaylist;
            int initialTrack;
            if (playlist != null && audioService != null) {
                currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player type value 1 and auto-play off are written everywhere the
                    // activity hands the service a playlist.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Adopting the service's instance keeps the highlighted row and the playing
                    // track in step, and the adapter is switched to that instance as well.
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // An explicit track from the intent wins over the generic auto-play flag; both are
                // cleared before playTrack so a later connection does not start playback again.
                if (autoPlayTrack >= 0) {
                    initialTrack = autoPlayTrack;
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    playTrack(initialTrack);
                } else if (autoPlayPending) {
                    autoPlayPending = false;
                    initialTrack = 0;
                    playTrack(initialTrack);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * On connection, prepares the cache file and then starts CacheSyncTask to bring cache entries
     * in line with the current playlist and playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // Both file calls run before the sync task is created, so the task reads cache entries
            // only after the switch and merge have been done.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio182178_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            cacheSyncTask.activity = Audio182178.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService is not cleared here, so code that tests it for null may still use
            // the disconnected instance.
            cacheBound = false;
            cacheObserver = null;
        }
    };
    /**
     * Each run flips the visibility of the current-time view; it does nothing while that view has
     * not been looked up yet.
     */
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private CacheSyncTask cacheSyncTask;
    /**
     * Copies the service's position into the seek bar and the time label. A position of -1 shows
     * "0:00". It reposts itself every 1000 ms only while the service is playing, so a paused or
     * stopped service ends the loop after one update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null && seekBar != null) {
                int pos = service.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    if (currentTimeView == null) {
                        // The time view is looked up lazily and cached, since it may not exist
                        // until the layout holding the player controls is shown.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }

                } else {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    private static boolean canAutoStart = true;

    /**
     * True only when a service is connected and holds a playlist that isSameAs this one; receivers
     * and the prev/next buttons use it to tell whether the service is playing this list.
     */
    private boolean isPlaylistPlaying() {
        AudioService service = audioService;
        return service != null && playlist != null &&
                playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Builds the share text for one item. The title is followed by the non-empty artist, album and
     * year in parentheses, the URI is appended when shareable, and a missing title falls back to
     * the URI. For example, title "Song" with album "LP" and year "1999" gives "Song (LP, 1999)".
     * The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present are joined with ", "; for example, artist and
                // year alone give "Song (Artist, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    desc = trackTitle + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = trackTitle;
                }
                if (item.hasShareableUrl()) {
                    desc += " " + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Negative indices, such as the -1 a RecyclerView reports for a row without a position, are
     * ignored.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        String action = getEventName();
        String classLabel = getActivityTitleForAnalytics();
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, either a
     * rationale dialog or the system prompt is shown, using the sound code as the permission
     * request code so onRequestPermissionsResult can map codes 1 to 3 back to a sound type. If it
     * is granted, the sound is set at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the system for the permission under the stored code;
                                // Cancel, or any other button, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio182178.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or a tap outside also drops the
                            // pending request, so a stale index cannot be used later.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, buttonListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns without setting anything; the permission callback finishes the action once
            // the user has answered.
            return;
        }
        // Codes other than 1 to 3 set nothing, but the pending state is still cleared.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist, the index
     * is invalid, the track is a live stream, or a ringtone is requested on a device without
     * telephony. Otherwise it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Playlist currentPlaylist = playlist;
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = currentPlaylist.isValidIndex(trackIndex) ?
                currentPlaylist.getItem(trackIndex) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Only ringtones need telephony; notification and alarm sounds are allowed without it.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.zennerel.oreoandroid8.sounds.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.zennerel.oreoandroid8.sounds.SetRingtoneService.AUDIO_FOLDER",
                    currentPlaylist.folder);
            setRingtoneIntent.putExtra("com.zennerel.oreoandroid8.sounds.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts; any other type
     * throws IllegalArgumentException, so callers pass only the three supported types.
     */
    private String soundTypeName(int type) {
        int typeNameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResId);
    }

    /**
     * Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
     */
    private static String getEventName() {
        return eventNamePrefix().concat("_event");
    }

    private static String eventNamePrefix() {
        String prefix = "Soundboard";
        return prefix.toLowerCase();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio182178_activity_title);
    }

    /**
     * The parent screen counts as reachable only when the material theme is in use.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores the dialog and status state, reads the auto-play extra and then
     * obtains the playlist, either directly from resources or through the playlist manager. If the
     * manager is already loading or expanding, the activity waits for its broadcast instead of
     * starting another request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoRestored = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio182178_activity_title);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppInfo.getAppId(this);
        }

        // trackInfoRestored ends up true when the info dialog was open or a track-info fetch was
        // running before recreation.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A saved error message is put back into the title view at once.
                showStatusText(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // An expandable playlist is loaded from the manager's JSON file; a max age of 0 forces a
        // fresh load when track info is being restored, otherwise a copy up to 24*60*60*1000 =
        // 86,400,000 ms old is accepted.
        if (!Audio182178_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio182178_track_types,
                    R.array.Audio182178_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs = showingTrackInfo || trackInfoRestored ?
                        0L : 24 * 60 * 60 * 1000L;
                requestPlaylistLoad(maxAgeMilliSecs);
            } else {
                // Non-expandable tracks are built straight from the four resource arrays in manual
                // order with the saved repeat and shuffle modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio182178/playlist_656451_617121_182178";
                expander = expander.fromResources(
                        this,
                        R.array.Audio182178_track_files,
                        R.array.Audio182178_track_titles,
                        R.array.Audio182178_track_descriptions,
                        R.array.Audio182178_track_types);
                expander.ordering = Playlist.Ordering.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, a first launch still works out whether the refresh item is
            // needed, while a recreated activity keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio182178_track_types,
                        R.array.Audio182178_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; the PLAYLIST_EXPANDED or ERROR broadcast
            // stops it later.
            if (Audio182178_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The starting rotation is kept for the rotation check in onPause.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }


    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // A primary colour of -1 is treated as missing and leaves the stored colour unchanged.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Hands the manager a playlist that carries only the path, order and modes, then sends an
     * EXPAND request naming the four resource arrays, the JSON file name and a
     * save-after-expanding flag. The spinner runs until PlaylistManagerReceiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio182178_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio182178/playlist_656451_617121_182178";
        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The playlist is stored in the manager before the service is started, so the expand
        // request finds it when it runs.
        Audio182178_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio182178_track_files);
        expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio182178_track_titles);
        expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio182178_track_descriptions);
        expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio182178_track_types);
        expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME",
                "Audio182178_playlist.json");
        expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the position saved by saveListPosition. With a connected service, pending
     * auto-play starts only when the service is stopped, or paused on a different playlist, so a
     * track already playing is not interrupted.
     */
    private void refreshPlaylistView() {
        RecyclerView recycler = recyclerView;
        if (recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio182178);
            recycler.setAdapter(adapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences uses a file private to this activity, the same one saveListPosition
        // writes "listIndex" to; the default of 0 scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is consumed even when the service was busy and
                // nothing was played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here so the pending flag is left
                // untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Applies the mode to the service and the playlist and saves it under REPEAT_MODE, which
     * getRepeatMode reads back. commit writes synchronously, so the new mode is stored before any
     * toast is shown.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs =
                getSharedPreferences("com.zennerel.oreoandroid8.sounds.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The local starts as SEQUENTIAL, which is the value returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the saved mode name, defaulting to OFF. RepeatMode.valueOf throws
     * IllegalArgumentException if the stored text is not one of the enum's names. The playlist and
     * service are consulted only when no preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.zennerel.oreoandroid8.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
        RepeatMode mode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Moves the playlist cursor, then looks the item up through the adapter, so nothing is sent
     * when the adapter or item is missing. The service gets this playlist and a play intent
     * carrying the index; if it is not yet bound, a bind is requested with the same intent.
     */
    private void playTrack(int trackIndex) {
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            AudioService service = audioService;
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 1;
                service.setAutoPlay(false);

                Intent playIntent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes showStatusText look it up again next time.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than the given age; the
     * outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.action.LOAD",
                null, this, Audio182178_PlaylistManager.class);
        loadIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME",
                "Audio182178_playlist.json");
        loadIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(loadIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this only when the activity is recreated for a configuration change,
        // so the flag keeps onDestroy from stopping playback during, for example, a rotation.
        leavingActivity = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The info item is saved only while a
     * fetch is pending, and the scroll offset is read from the live dialog view only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service with the START action unless a bind was already requested, then
     * starts and binds the cache service every time. Each receiver is registered only when its
     * field is null, and onStop nulls the fields, so each start registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent bindIntent = new Intent("com.zennerel.oreoandroid8.sounds.soundboard.action.START", null,
                    this, SoundboardService.class);
            bindIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 1);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Starting the cache service as well as binding it keeps it running after onStop unbinds
        // it.
        startService(new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zennerel.oreoandroid8.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zennerel.oreoandroid8.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zennerel.oreoandroid8.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Playback is stopped when the activity really finishes, but not when it is destroyed for a
     * configuration change. Any running track-info task is cancelled so it cannot post into a dead
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null &&
                !leavingActivity && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }
        // Cancel any background task that might still be running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stops playback if the display rotation is unchanged since onCreate, so a pause caused by a
     * rotation keeps playing. For example, created at ROTATION_0 and paused at ROTATION_0 means
     * the user is leaving, so the stop action is sent. The list position is saved and the
     * configuration-change flag is reset.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveListPosition();

        leavingActivity = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters all receivers. Cached views are dropped
     * and the spinner is stopped so nothing points at stale UI while the activity is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio182178_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        cancelCacheSync();
        // The cache service is bound in every onStart, so it is unbound here each time as well.
        unbindService(cacheConnection);

        // Unbinding also covers a bind that was requested but has not connected yet; both flags
        // are cleared so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Stores the first fully visible row; when no row is fully visible, NO_POSITION is replaced
     * with 0 so the restore scrolls to the top.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the refresh item already exists, the spinner is shown at once and the flag cleared;
     * otherwise the flag stays true so onCreateOptionsMenu can show it once the item exists.
     */
    private void startRefreshProgress() {
        refreshProgressActive = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressActive = false;
        }
    }

    /**
     * Removes the spinner view and clears the flag, so a later menu rebuild does not show it
     * again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressActive = false;
    }

    /**
     * When returning to an expandable playlist, a playlist the manager reports as EXPANDED is
     * expanded again, while one it reports as SAVED is reloaded if its saved copy is older than
     * 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio182178_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * The share item is removed unless shareActionEnabled is set, and the refresh item is kept
     * only when needRefreshAction is set; a deferred spinner is applied now that the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        final boolean passToSuper = false;

        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, passToSuper);
    }

    /**
     * Every time the menu is shown, the repeat submenu item matching the saved mode is checked,
     * with any unknown mode treated as OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        final SubMenu repeatModeMenu = repeatModeMenuItem != null ?
                repeatModeMenuItem.getSubMenu() : null;
        if (repeatModeMenu != null) {
            RepeatMode repeatMode = getRepeatMode();
            int menuItemID;
            switch (repeatMode) {
                case ONE_TRACK:
                    menuItemID = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemID = R.id.repeat_mode_all;
                    break;
                default:
                case OFF:
                    menuItemID = R.id.repeat_mode_off;
                    break;
            }
            MenuItem selectedItem = repeatModeMenu.findItem(menuItemID);
            if (selectedItem != null) {
                selectedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, stop, repeat and refresh; any item this switch leaves unhandled is passed to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.share: {
                // The share text comes first from the active service's now-playing text, ignoring
                // the no_track placeholder, with a shareable URI appended after a space. Without
                // an active service the current playlist item is described, and if both give
                // nothing the app name is used.
                String playing = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (playing.length() > 0) {
                            playing += " ";
                        }
                        playing += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    playing = describeItem(playlist.getCurrentItem());
                }
                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to,
                            AppInfo.getAppName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(shareIntent);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // The repeat choices need a playlist; without one they are passed on to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Both shuffle items leave handled false, so they go to the superclass handler.
            case R.id.shuffle_mode_on:
                final ShuffleMode shuffleModeOn = ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                final ShuffleMode shuffleModeOff = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first, because expansion rebuilds the list and
            // refreshPlaylistView scrolls back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String action = getEventName();
                String classLabel = getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The group id selects the action and the item id carries the track index, as set up by
     * onCreateTrackContextMenu. Unknown groups go to the superclass; every handled group returns
     * true even when a guard made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            Intent intent = null;
            int itemIndex = item.getItemId();
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs the write-settings permission first; if it
                        // is missing, the settings screen is opened and onActivityResult resumes
                        // with the same code and index.
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                String desc = describeItem(trackItem);
                                // Falls back to naming the app when the description is empty.
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a track and then plays it: a PLAY intent carrying the index, playlist
                // id, manager prefix, title and a PendingIntent to reload the playlist is wrapped
                // in a PendingIntent and handed to the cache service, directly or through a
                // DOWNLOAD intent. Tracks that cannot be downloaded and live streams are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            if (!trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                                break;
                            }
                            // Each PendingIntent gets a fresh request code from RequestCodes.next,
                            // because getService with flags 0 returns an existing matching
                            // PendingIntent, keeping its old extras, instead of creating a new
                            // one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = trackItem.title;
                            Intent playIntent = new Intent("com.zennerel.oreoandroid8.sounds.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio182178_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio182178_PlaylistManager.
                                    createLoadIntent(this, "Audio182178_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0);
                            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to it as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.zennerel.oreoandroid8.sounds.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI",
                                            trackItem.uri);
                                    downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                        }
                    }
                    break;
                // Queues a download without playing it afterwards, through the bound cache service
                // or a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            if (!trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                                break;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.uri);
                                break;
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.zennerel.oreoandroid8.sounds.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; without one the request is
                // dropped.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                                break;
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track, so another list's playback is not affected.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrent(itemIndex))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrent(itemIndex))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the saved progress of a track. For the current track of this playlist,
                // the service's playback is also reset; for any other track only the cached
                // progress is zeroed, and only when the cache service is bound. The list is
                // redrawn so its progress shows the change.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshAdapter = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(itemIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                            }
                            refreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.zennerel.oreoandroid8.sounds.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI",
                                        trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the row menu only for valid positions; each entry uses group ids 1 to 4 for the
     * action and the row position as item id, which onContextItemSelected reads back. The ringtone
     * entry also requires telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            } else {
                // A null item at a valid index falls back to a generic title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] parentClassNamesArray =
                res.getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    /**
     * Handles the transport buttons. Play, pause and stop go straight to the service as intents;
     * prev and next go to the service only when it is playing this playlist, otherwise they just
     * move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            AudioService service = audioService;
            if (service != null) {
                // The service is given this playlist before the play intent, so the index sent
                // refers to this list; without a playlist index 0 is sent.
                service.setPlaylist(playlist);

                service.playerType = 1;
                Intent playServiceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playServiceIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TRACK_INDEX", playlistIndex);
                playServiceIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 1);
                startService(playServiceIntent);
                String action = getEventName();
                String classLabel = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            AudioService service = audioService;
            if (service != null) {
                Intent pauseIntent = new Intent(service.getPauseAction(), null,
                        this, service.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            AudioService service = audioService;
            if (service != null) {
                Intent stopIntent = new Intent(service.getStopAction(), null,
                        this, service.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list or none, only the local cursor moves and the
            // list is redrawn to highlight the new row.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else {
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            final ShuffleMode shuffleMode = getShuffleMode();
            ShuffleMode newShuffleMode;
            String message;
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                newShuffleMode = ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode each time.
            final RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same static handoff as expandPlaylist: the playlist is stored in the manager before the SAVE
     * request is sent for the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.action.SAVE",
                null, this, Audio182178_PlaylistManager.class);
        saveIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME",
                "Audio182178_playlist.json");
        Audio182178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package
     * under request code 50; declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zennerel.oreoandroid8.sounds"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, buttonListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned without a check.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager is treated as having a phone, so only devices reporting
     * PHONE_TYPE_NONE lose the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * After the write-settings screen closes, the saved request continues into the storage
     * permission step if the permission is now held; otherwise it is dropped. The result code is
     * not checked, only the actual permission state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and map to the three sound types.
     * An empty grantResults array, as when the request is interrupted, sets nothing. The pending
     * state is cleared afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !leavingActivity && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Stores the text for saving and writes it into the track title view, which is looked up once
     * and cached.
     */
    private void showStatusText(String text) {
        statusText = text;
        TextView titleView = trackTitleView;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
            trackTitleView = titleView;
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Clears the running task and pending item, then posts the dialog work to the main-thread
     * handler. The progress dialog is removed and the info dialog is shown with the title, and,
     * for real stream metadata, a block of online status, listener counts and bitrate. Artist,
     * album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Metadata equal to StreamMetadata.empty() by reference counts as no metadata,
                    // which leaves only the item's own title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        String title = metadata.getTitle();
                        // For example, item title "Radio" and stream title "Now" give "Radio", two
                        // line separators, then "Now".
                        trackInfoTitle = (title.length() > 0) ?
                                item.title + eol + eol + title : item.title;
                        // A non-zero stream status counts as online.
                        String onlineStatus = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastInfo = onlineStatus + eol;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + eol;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    void showAlbumView() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void showAlbumArtwork() {
        trackInfoScrollY = 0;
    }

    void configOptionsMenu() {
        // Invalidating the menu makes onCreateOptionsMenu run again, so changes to
        // needRefreshAction or the spinner state take effect.
        supportInvalidateOptionsMenu();
    }

    /**
     * Dialog 2 is the track-info dialog, whose view is kept in trackInfoView; OK or cancel clears
     * showingTrackInfo so it is not reopened after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only closes the dialog, and
                        // pendingTrackInfoItem is left as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Dialog 2 is filled from the saved text fields. Dialog 3 starts the fetch for
     * pendingTrackInfoItem, so reopening it after recreation restarts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View v;
        switch (id) {

            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title is replaced by the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    if (tv != null) {
                        tv.setText(title);
                    }
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, divider and text together when its text is
                    // empty, so no empty headings appear.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore scroll position.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; ScrollView clamps scrollTo to the content height, so
                                // scrolling before layout would end at 0.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for the pending item. A live stream whose URL equals lastBadHtml
            // shows empty metadata at once; any other stream is read by StreamLoadTask. Assets are
            // opened through an AssetFileDescriptor, and other tracks are read by FileLoadTask.
            // Each task is kept in trackInfoTask so cancel and onDestroy can stop it.
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    boolean showTrackInfo = false;
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        // isNewBadHtml is false for a null URL or one equal to lastBadHtml, and
                        // only then is the fetch skipped.
                        showTrackInfo = !isNewBadHtml(url);
                        if (!showTrackInfo) {
                            pendingTrackInfoItem = item;
                            Audio182178_StreamTrackListener listener =
                                    new Audio182178_StreamTrackListener(this, item);
                            StreamLoadTask task = new StreamLoadTask(listener);
                            trackInfoTask = task;
                            task.execute(url);
                        }
                        if (showTrackInfo) {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio182178_LocalTrackListener listener = new Audio182178_LocalTrackListener(this, item);
                        if (item.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                String audioFolder = playlist.folder;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                                if (audioFolder != null && !("".equals(audioFolder))) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio182178_AssetFailureRunnable(this, item));
                                }
                            }
                        } else {
                            FileLoadTask task = new FileLoadTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, a no-track runnable is posted instead of starting a
                    // fetch.
                    if (handler != null) {
                        handler.post(new Audio182178_NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

//------------------------------------------------------------------------------------------------
// AudioCacheServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

//------------------------------------------------------------------------------------------------
// AudioServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaylist = isPlaylistPlaying();
            if (!isCurrentPlaylist) {
                return;
            }

            if ("com.zennerel.oreoandroid8.sounds.broadcast.STATE_CHANGED".equals(action)) {
                String oldStateName = intent.getStringExtra(
                        "com.zennerel.oreoandroid8.sounds.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zennerel.oreoandroid8.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null, as it is after onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.zennerel.oreoandroid8.sounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.zennerel.oreoandroid8.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.zennerel.oreoandroid8.sounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zennerel.oreoandroid8.sounds.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.zennerel.oreoandroid8.sounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

//------------------------------------------------------------------------------------------------
// PlaylistManagerReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                AudioService service = audioService;
                // Worked out before the field is replaced, so it compares the service's list with
                // the old playlist; a service holding no playlist also counts.
                boolean playlistPlaying =
                        service != null && (service.getPlaylist() == null ||
                                service.getPlaylist().isSameAs(playlist));
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio182178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    migrateServiceState(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                AudioService service = audioService;
                boolean playlistPlaying =
                        service != null && (service.getPlaylist() == null ||
                                service.getPlaylist().isSameAs(playlist));
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio182178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    migrateServiceState(playlist);
                    refreshPlaylistView();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            } else if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the extra is not
                    // one of the enum's names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zennerel.oreoandroid8.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zennerel.oreoandroid8.sounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Carries the service's current track and playback position over to a new playlist instance.
     * Callers assign the playlist field before calling, so the isEqualTo check compares the old
     * list with the new one. A non-equal old list that is not the same as the new one stops here
     * without touching the service. A service without a playlist simply receives the new one.
     */
    private void migrateServiceState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // URI. For example, if the current item is found at index 5 the cursor moves
                    // to 5; if neither search finds it, the cursor is left as it was.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(oldIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        oldIndex = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
                        if (oldIndex == -1) {
                            oldIndex = currentItem != null ? newPlaylist.indexOf(currentItem.uri) : -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * cancel(true) also interrupts the worker thread; the task checks isCancelled on each loop
     * pass, so it stops before the next item.
     */
    private void cancelCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
    }

//------------------------------------------------------------------------------------------------
// CacheSyncTask

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it.
         */
        Audio182178 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = ConnectivityChecker.canUseCache();
                boolean downloadEnabled = ConnectivityChecker.isAvailable();
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean playlistPlaying =
                            activity.playlist.isSameAs(service.getPlaylist());
                    // When the service plays another list, the current item is the empty item, so
                    // the comparisons below treat every row as not playing.
                    AudioItem currentItem = playlistPlaying ?
                            service.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean trackPlaying = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // The cached flag is kept only when caching is usable and the
                                    // named local file still exists on disk.
                                    if (!(cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.localName != null &&
                                            cacheItem.localName.length() > 0 &&
                                            new File(activity.audioCacheService.
                                                    getLocalPath(cacheItem.localName)).exists())) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.localName != null &&
                                            cacheItem.localName.length() > 0 &&
                                            new File(activity.audioCacheService.
                                                    getLocalPath(cacheItem.localName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status cacheState = cacheItem.state;
                                // Entries left QUEUED are resent to the download queue only when
                                // the network is available, and only for downloadable tracks that
                                // are not live streams.
                                if (downloadEnabled && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.Status.PLAYING ||
                                        cacheState == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track of this list is turned into STOPPED.
                                    if (!playlistPlaying || !trackPlaying) {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service's state; a stopped service leaves it as it is.
                            if (playlistPlaying && trackPlaying) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the file checks run, because play states
                    // cannot be compared.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.localName != null &&
                                            cacheItem.localName.length() > 0 &&
                                            new File(activity.audioCacheService.
                                                    getLocalPath(cacheItem.localName)).exists())) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.localName != null &&
                                            cacheItem.localName.length() > 0 &&
                                            new File(activity.audioCacheService.
                                                    getLocalPath(cacheItem.localName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
