/*
 * Runs a soundboard screen that lists a playlist, plays it through a bound audio service and keeps
 * download state in step with a bound cache service. The playlist is built from resource arrays or
 * requested from a playlist-manager service, whose broadcasts swap the result into the list
 * adapter and the audio service. onStart binds both services and registers three local receivers,
 * and onStop undoes each step, so the two must stay paired. Setting a track as a sound first
 * passes the write-settings and storage permission steps. Track info is fetched by a task started
 * from onPrepareDialog and shown in a managed dialog whose state survives recreation.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, which is why
 * refreshPlaylistView passes this activity three times when it creates the TrackListAdapter.
 */
public class Audio182511 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
  private static boolean shouldRestoreState = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Request code for the system screen that grants WRITE_SETTINGS; onActivityResult matches it to
   * resume a pending set-as-sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Group ids select the action of a context-menu entry, while the entry's item id carries the row
   * position, so onContextItemSelected reads both back from the chosen MenuItem.
   */
  private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1,
    CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2,
    CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3,
    CONTEXT_MENU_GROUP_SHARE = 4,
    CONTEXT_MENU_GROUP_TRACK_INFO = 6,
    CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11,
    CONTEXT_MENU_GROUP_DOWNLOAD = 12,
    CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13,
    CONTEXT_MENU_GROUP_PLAY = 14,
    CONTEXT_MENU_GROUP_PLAY_AGAIN = 15,
    CONTEXT_MENU_GROUP_PAUSE = 16,
    CONTEXT_MENU_GROUP_STOP = 17,
    CONTEXT_MENU_GROUP_TRACK_RESET = 18,
    CONTEXT_MENU_GROUP_DELETE_DOWNLOADED = 19;

  /**
   * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time they
   * are shown.
   */
  static final int DIALOG_TRACK_INFO = 2,
    DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Each value names a sound type and doubles as the request code of the storage permission
   * request, which is how onRequestPermissionsResult knows which RingtoneManager type to apply.
   */
  private static final int FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE = 1,
    FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND = 2,
    FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM_SOUND = 3;

  private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

  /**
   * serviceBound becomes true only in onServiceConnected, while serviceStarted marks a bind call
   * that is already under way; onStart binds only when both are false and onStop clears both after
   * unbinding, so a repeated onStart does not bind again while a bind is pending.
   */
  private boolean serviceBound = false,
    serviceStarted = false,
    ringtoneAllowed = true,
    notificationAllowed = true,
    alarmAllowed = true,
    shareAllowed = false,
    shareActionShown = false,
    titleVisible = false;
  private MenuItem refreshMenuItem;
  /**
   * rotation holds the display rotation read in onCreate, which onPause compares with the current
   * one to tell a configuration change from leaving the screen. The two pending fields hold -1
   * when no permission request is waiting.
   */
  private int unsetValueA = -536870913,
    unsetValueB = -536870913,
    toolbarColor,
    rotation = -1,
    autoPlayTrack = -1, // set in onCreate, read in onServiceConnected
    pendingPermissionType = -1, // kept while a permission request is pending
    pendingTrackIndex = -1; // kept while a permission request is pending
  int appId = -1;
  /**
   * progressRunning records that the refresh spinner was asked for before the refresh menu item
   * existed; needRefreshAction decides whether that item stays in the menu; retainingInstance is
   * true between onRetainCustomNonConfigurationInstance and the next onPause, and keeps onDestroy
   * and onUserLeaveHint from stopping playback.
   */
  private boolean progressRunning,
    needRefreshAction,
    playlistExpandable,
    autoPlayPending,
    retainingInstance;
  /**
   * showingTrackInfo, infoScrollY and the trackInfo strings make up the info dialog state;
   * onSaveInstanceState writes them and onCreate reads them back under the same keys.
   */
  boolean showingTrackInfo;
  private View infoDialogView;
  int infoScrollY;
  String trackInfoTitle,
    trackInfoAlbum,
    trackInfoArtist,
    trackInfoYear,
    trackInfoShoutcast,
    trackInfoDescription;
  private String statusText;

  /**
   * pendingTrackItem is the track whose info is being fetched and currentTask the running fetch;
   * both are cleared when the result is shown, when the progress dialog is cancelled and in
   * onDestroy. lastBadHtml holds a stream URL that isNewBadHtml compares against to skip a repeat
   * fetch.
   */
  AudioItem pendingTrackItem;
  LoadTask currentTask;
  volatile String lastBadHtml;

  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheApi cacheObserver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SeekBar seekBar;
  private TextView currentTimeView, titleView;
  private Audio182511.CacheRefreshTask cacheRefreshTask;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created along with the activity, so runnables posted to it run on the activity's thread;
   * showTrackInfo and onPrepareDialog use it to change dialogs from callbacks.
   */
  private final Handler handler = new Handler();

  // Called when the audio service is connected so that the service and this
  // activity agree on the playlist being used
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is the service's LocalBinder, and its serviceRef yields the service instance
      // that every later call in this class goes through.
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
      serviceBound = true;
      // When the service already holds a non-empty playlist that isSameAs this one, the activity
      // adopts the service's instance and shows it, so the list follows the service's current
      // track; a service without a playlist is handed this one instead. A non-empty but different
      // service playlist is left alone.
      if (playlist != null && audioService != null) {
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null && oldPlaylist.size() != 0) {
          if (playlist.isSameAs(oldPlaylist)) {
            playlist = oldPlaylist;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(oldPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }
        // An AutoPlayTrack index from the launch intent wins over autoPlayPending; whichever
        // applies is consumed here and reset, so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  // Called when the audio cache service is connected
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      cacheBound = true;
      // The cache service is switched to the shared cache file before the file named after this
      // activity is merged into it, and only then is the refresh task started, so doInBackground
      // finds audioCacheService set.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio182511_cache.dat");
      cacheRefreshTask = new CacheRefreshTask();
      cacheRefreshTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The connection is gone, so the cache observer is dropped with it.
      cacheObserver = null;
    }
  };

  /**
   * Each run flips the current-time view between visible and invisible, so running it repeatedly
   * makes the time blink.
   */
  private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and time label, then reposts itself one second
   * later only while the service is playing, so the loop ends by itself once playback pauses or
   * stops. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Invoked when a track has been selected by the user in the list.
   *
   * @param position int: the location of this item in the list view
   */
  @Override
  public final void onTrackSelected(int position) {
    // Negative positions are ignored; any other is handed to playTrack, which also does nothing
    // when the adapter has no item at that index.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Entries are added only for a valid row, each carrying the row as item id and the action as
    // group id. The ringtone entry also needs a phone radio, checked through hasTelephony.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem trackItem = playlist.getItem(position);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, Menu.NONE,
          R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
        menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE,
          R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE,
          R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
          R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Lowercases the type name and appends a suffix, giving soundboard_event.
   */
  private static String getAnalyticsEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio182511_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent screen is reachable only while the material theme is applied.
    return themeChecker.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int primary, int darkVibrant) {
    // -1 counts as no swatch colour, so toolbarColor keeps its previous value.
    if (primary != -1) {
      toolbarColor = primary;
    }
  }

  /**
   * Builds the share text: the title, then album, artist and year in brackets joined by commas,
   * then the URI when the item has a shareable URL. Title Song, no album, artist Band and year
   * 1999 give Song (Band, 1999); with a shareable URL a space and the URI follow. An item without
   * a title uses its URI alone, and a null item leaves the label empty, before it is placed into
   * the listening_to string.
   */
  private String buildTrackLabel(AudioItem item) {
    String trackLabel = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          String metadata = "";
          metadata += title + " (";
          if (hasAlbum) {
            metadata += album;
            if (hasArtist) {
              metadata += ", " + artist;
            }
            if (hasYear) {
              metadata += ", " + year;
            }
          } else if (hasArtist) {
            metadata += artist;
            if (hasYear) {
              metadata += ", " + year;
            }
          } else if (hasYear) {
            metadata += year;
          }
          title = metadata + ")";
        }
        if (item.hasShareableUrl()) {
          trackLabel = title + (title.length() > 0 ? " " : "");
          trackLabel += item.uri;
        } else {
          trackLabel = title;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          trackLabel = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackLabel);
  }

  /**
   * Second step of setting a sound, after write-settings access. The type and row are stored first
   * because the permission answer arrives later in onRequestPermissionsResult, which reads them,
   * and the type itself is the request code. When the permission is already held the sound is set
   * at once and the pending values are cleared.
   */
  private void requestStoragePermissionAndSet(int type, int index) {
    pendingPermissionType = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user asynchronously; after the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
              // One listener serves both buttons; only OK asks for the permission again, while
              // Cancel or any other button drops the pending request.
              switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio182511.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else {
      // permission has already been granted
      switch (type) {
        case FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM_SOUND:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the system write-settings screen. If access was granted and a request is still
    // pending, the storage step runs with the saved type and row; otherwise the pending request is
    // dropped. The result code is not checked because canWriteSettings reads the actual state.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Player controls reach the audio service through startService intents built from the
    // service's own action names, so each needs audioService to be set by a completed bind.
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            // The service gets this playlist before the play intent so the index in the intent
            // refers to it; with no playlist the index sent is 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 1);
            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          return;
        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
          }
          return;
        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
          }
          return;
        case R.id.prev:
          // When the service is playing this playlist it changes the track itself; otherwise only
          // the local cursor moves and the list is redrawn, without starting playback.
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getPrevAction(), null, this,
              audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        case R.id.next:
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getNextAction(), null, this,
              audioService.getClass()));
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        case R.id.indicator_shuffle: {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            getString(R.string.audio_shuffle_is_on);
            return;
          }
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
          return;
        }
        case R.id.indicator_repeat: {
          // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF and
          // toasts the new one.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              return;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio182511_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The RecyclerView's own size does not depend on its content, which lets it skip resizing
    // itself when the adapter changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      appId = AppInfo.getAppId(this);
    }

    // Get the state of this activity before being paused or stopped
    boolean trackInfoRestored;
    // Restores the state written by onSaveInstanceState. A parcelled pendingTrackItem means a
    // track info fetch was under way, which counts as restoring track info and makes the playlist
    // load below pass a max age of 0 instead of one day.
    if (savedInstanceState != null) {
      trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoRestored;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoRestored = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoRestored = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is -1 when absent and is kept until the audio service connects or the list
      // is refreshed.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // While the playlist manager is not loading this playlist, an expandable track list is loaded
    // from the saved file and a fixed one is built straight from the resource arrays. During a
    // load only the flags are set, and the spinner is restarted if the manager is expanding.
    if (!Audio182511_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio182511_track_types, R.array.Audio182511_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours, the maximum age passed when nothing is being restored; with a
        // track info dialog showing or restored the value is 0.
        loadPlaylist(!showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
      } else {
        // Builds a manually ordered playlist from four parallel resource arrays with the current
        // repeat and shuffle modes and shows it at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio182511/playlist_656451_617121_182511";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
          R.array.Audio182511_track_files, R.array.Audio182511_track_titles,
          R.array.Audio182511_track_descriptions, R.array.Audio182511_track_types);
        resourceExpander.ordering = Playlist.Ordering.MANUAL;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.activityClassName = getClass().getName();
        playlist = resourceExpander.build();

        refreshPlaylistView();
      }
    } else { // If we're loading
      // A null bundle means a fresh start rather than recreation, so the flags are worked out
      // again; after recreation they were already read from the bundle.
      if (savedInstanceState == null) { // Not a rotation
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio182511_track_types, R.array.Audio182511_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio182511_PlaylistManager.isExpanding(this)) { // If we're expanding
        startRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation at creation is kept for onPause, which stops playback only if the rotation has
    // not changed since.
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }

  /**
   * Create any additional dialogs needed by this activity
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in infoDialogView so onPrepareDialog can fill its fields and
        // onSaveInstanceState can read its scroll offset. OK and cancel both clear
        // showingTrackInfo, the flag that gets saved.
        infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(infoDialogView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        // Cancelling cancels the running fetch and removes the dialog, so the next showDialog
        // creates it again and onPrepareDialog starts a new fetch.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          } // onCancel()
        }); // setOnCancelListener()
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    } // switch (id)
    return dialog;
  } // onCreateDialog()

  /**
   * Create the options menu for this activity.
   *
   * @param menu the menu to which the options are added.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    // The share item is kept only when shareActionShown, then always shown with an icon; the
    // refresh item is kept only when needRefreshAction, and a spinner requested before the menu
    // existed starts now that refreshMenuItem is set.
    if (shareActionShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Stops playback unless the activity is being destroyed for a configuration change, signalled
    // through retainingInstance. The fetch is cancelled, and a cancelled AsyncTask runs
    // onCancelled instead of onPostExecute.
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      startService(new Intent(audioService.getStopAction(), null, this,
        audioService.getClass()));
    }
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Handle the selection of an option by the user.
   *
   * @param item the menu item selected by the user.
   * @return true if the selection was handled; false otherwise.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // result records whether a case handled the item; unknown ids, and repeat-mode ids chosen with
    // no playlist, go on to the superclass.
    boolean result = false;
    String nowPlaying;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding so refreshPlaylistView can scroll the
        // rebuilt list back to it.
        saveListIndex();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.share:
        AudioItem currentTrackItem;
        String title = "";
        // Share text comes from the service's now-playing text while it is active, skipping the
        // no_track placeholder, plus the current item's URI if shareable; otherwise from the
        // playlist's current item through buildTrackLabel. When both give nothing, the app name is
        // shared.
        if (audioService != null && audioService.isActive()) {
          nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, nowPlaying);
          }
          currentTrackItem = audioService.getCurrentItem();
          if (currentTrackItem != null && currentTrackItem.hasShareableUrl()) {
            if (title.length() > 0) {
              title += " ";
            }
            title += currentTrackItem.uri;
          }
        } else if (playlist != null) {
          int playlistTrackIndex = playlist.getCurrentIndex();
          if (playlistTrackIndex != -1) {
            currentTrackItem = playlist.getCurrentItem();
            title = buildTrackLabel(currentTrackItem);
          } // if (playlistTrackIndex != -1)
        }

        if (title.length() == 0) {
          title = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(sendIntent);
        result = true;
        break;
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
        }
        result = true;
        break;
      default:
        break;
    }

    if (!result) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (audioService != null && audioService.isPlaying()) {
      // A changed rotation means a configuration change, in which case
      // playback is not stopped.
      WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
        int newRotation = display.getRotation();
        // For example, ROTATION_0 saved in onCreate and ROTATION_90 now: the values differ, no
        // stop intent is sent and playback carries on into the recreated activity.
        if (rotation == newRotation) {
          startService(new Intent(audioService.getStopAction(), null,
            this, audioService.getClass()));
        }
      }
    }

    saveListIndex();

    // Cleared here so that only a retain request made after this pause, as during a configuration
    // change, keeps onDestroy from stopping playback.
    retainingInstance = false;
  } // onPause()

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // onPrepareDialog runs every time a managed dialog is shown, which is why the info fields are
    // refilled and the fetch is started here rather than in onCreateDialog.
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each metadata field has a heading, a divider and a text view; all three are shown when
        // the field is non-empty and set to GONE otherwise, so empty fields leave no gap. A
        // missing title shows the track_has_no_title text.
        if (showingTrackInfo && infoDialogView != null) {
          final TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          final View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
          final View artistLine = infoDialogView.findViewById(R.id.artist_line);
          final TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          final View albumHeading = infoDialogView.findViewById(R.id.album_heading);
          final View albumLine = infoDialogView.findViewById(R.id.album_line);
          final TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          final View yearHeading = infoDialogView.findViewById(R.id.year_heading);
          final View yearLine = infoDialogView.findViewById(R.id.year_line);
          final TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          final View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          final View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
          final View descriptionLine = infoDialogView.findViewById(R.id.description_line);
          final TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The saved offset is applied in a posted runnable so it runs after the view has
                // been laid out with the new description text.
                scrollView.post((new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, infoScrollY);
                  } // run()
                }));
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem trackItem = pendingTrackItem;
        if (trackItem != null) {
          // Live streams are fetched with StreamLoadTask unless their URL equals lastBadHtml, in
          // which case the dialog is shown at once with empty stream metadata.
          if (trackItem.type.isLiveStream()) {
            // Only fetch again when the stream differs from the last failed one
            if (isNewBadHtml(trackItem.uri)) {
              pendingTrackItem = trackItem;

              StreamLoadTask.TrackListener fetchCallback = new Audio182511_StreamTrackListener(this, trackItem);
              StreamLoadTask fetchTask = new StreamLoadTask(fetchCallback);
              currentTask = fetchTask;
              fetchTask.execute(new String[]{trackItem.uri});
            } else {
              showTrackInfo(trackItem, StreamMetadata.empty());
            }
          } else {
            pendingTrackItem = trackItem;

            ResultCallback fetchCallback = new Audio182511_LocalTrackListener(this, trackItem);
            // Assets are opened under the playlist folder: folder sounds and URI a.mp3 give
            // sounds/a.mp3, while a null or empty folder uses the URI alone. Other local tracks
            // are read by path through FileLoadTask.
            if (trackItem.isAsset()) {
              AssetLoadTask assetTask = new AssetLoadTask(fetchCallback);
              currentTask = assetTask;
              try {
                String assetName = trackItem.uri;
                String assetFolder = playlist.folder;
                String assetPath = assetFolder != null && !"".equals(assetFolder)
                  ? assetFolder + "/" + assetName : assetName;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              } catch (IOException e) {
                e.printStackTrace();
                // With the asset unreadable, the fetch state is cleared so a later request starts
                // fresh.
                currentTask = null;
                pendingTrackItem = null;
                // Show what is known about the track without its metadata
                if (handler != null) {
                  handler.post(new Audio182511_AssetFailureRunnable(this, trackItem));
                }
              }
            } else {
              FileLoadTask fetchTask = new FileLoadTask(fetchCallback);
              currentTask = fetchTask;
              fetchTask.execute(new String[]{trackItem.uri});
            }
          }
        } else {
          // Remove the progress dialog box on a handler
          if (handler != null) {
            handler.post(new Audio182511_NoTrackRunnable(this));
          }
        }
        break;
    } // switch (id)
  } // onPrepareDialog()

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the repeat submenu entry that matches the stored mode, falling back to the OFF entry
    // for any mode other than ALL_TRACKS or ONE_TRACK.
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatModeMenuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            repeatModeMenuItemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeatModeMenuItemId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }

        MenuItem itemToCheck = repeatModeSubMenu.findItem(repeatModeMenuItemId);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The request code is the FILE_SAVE type passed to requestPermissions, so each case applies
    // the matching RingtoneManager type to pendingTrackIndex. The pending values are cleared
    // afterwards whatever the answer, including for codes passed to the superclass.
    switch (requestCode) {
      case FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Got permission, retry operation
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Got permission, retry operation
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Got permission, retry operation
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on return: an EXPANDED status starts a new expansion
    // and a SAVED status reloads the file with a 24-hour maximum age.
    if (playlistExpandable) {
      AdLoader.refresh();

      PlaylistStatus status = Audio182511_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called during a configuration change; the flag keeps onDestroy from stopping playback, and
    // onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info dialog state and the refresh state of this activity.
   *
   * @param savedInstanceState the bundle the state is written to.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Keys must match those read in onCreate, including LastBad7Html. The scroll offset is written
    // only while the info dialog is showing; otherwise the key is absent and onCreate reads 0.
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && infoDialogView != null) {
      View scrollView = infoDialogView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the local service
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent intent = new Intent("com.zennerel.oreoandroid8.sounds.soundboard.action.START", null, this,
        SoundboardService.class);
      intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 1);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is both started and bound, so it keeps running after onStop unbinds it; it
    // is bound on every start and unbound in every stop.
    startService(new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.START", null, this, AudioCacheService.class));
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // nulls the field, keeping registrations one to one with start and stop.
    if (audioServiceReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.zennerel.oreoandroid8.sounds.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    } // if audioServiceReceiver == null

    if (setRingtoneReceiver == null) {
      final IntentFilter ringtoneFilter = new IntentFilter("com.zennerel.oreoandroid8.sounds.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.zennerel.oreoandroid8.sounds.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
    } // if setRingtoneReceiver == null

    if (playlistManagerReceiver == null) {
      final IntentFilter playlistFilter
        = new IntentFilter("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
    } // if playlistManagerReceiver == null
  } // onStart()

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved only when it is expandable and the manager is idle, so no save request
    // is sent during a load or expansion.
    if (playlistExpandable && !Audio182511_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }
    // Unbound on every stop because onStart binds the cache service on every start.
    unbindService(cacheConnection);

    // Unbind from the local audio service if needed
    if (serviceBound || serviceStarted) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarted = false;
    } // if serviceBound

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped so setStatusText and the seek bar code look them up again after
    // the next start.
    titleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
    // Leaving by user action, such as pressing Home, stops playback unless the instance is being
    // retained for a configuration change.
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      startService(new Intent(audioService.getStopAction(), null, this,
        audioService.getClass()));
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Entries carry the row position as item id and the action as group id; -1 as the item id
    // means there is no row.
    int rowNumber = item.getItemId();
    if (rowNumber == -1) { // The row number wasn't found
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Showing the progress dialog is what starts the fetch: onPrepareDialog reads pendingTrackItem
    // and runs the matching load task.
    if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(rowNumber);
        if (trackItem != null) {
          trackItem.type.isLiveStream();
          pendingTrackItem = trackItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    AudioItem trackItem;
    switch (groupId) // Which group this is
    {
      // Setting a sound is a chain: write-settings access is asked for first when missing, then
      // storage permission, then setAsSound; each step stores the type and row in the pending
      // fields for the next.
      case CONTEXT_MENU_GROUP_SET_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE, rowNumber);
          } else {
            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE, rowNumber);
          }
        }
        break;
      case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND, rowNumber);
          } else {
            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION_SOUND, rowNumber);
          }
        }
        break;
      case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM_SOUND, rowNumber);
          } else {
            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM_SOUND, rowNumber);
          }
        }
        break;
      case CONTEXT_MENU_GROUP_SHARE:
        // Shares the row's label as plain text, falling back to the app name when empty. Without a
        // playlist or item only a toast is shown, and the event still counts as handled.
        if (shareAllowed) {
          Intent sendIntent = null;
          if (playlist != null) {
            trackItem = playlist.getItem(rowNumber);
            if (trackItem != null) {
              String title = buildTrackLabel(trackItem);

              if (title.length() == 0) {
                title = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, title);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
            return true;
          }
        }
        break;
      case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          trackItem = playlist.getItem(rowNumber);
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
            // Builds a PendingIntent that plays this row through AudioService once the download
            // finishes, carrying the playlist id, manager prefix, title and a second PendingIntent
            // that reloads the playlist file. Each PendingIntent takes its own code from
            // RequestCodes.next(): PendingIntents are matched ignoring extras, so play intents for
            // two rows sharing a code would resolve to one.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = trackItem.title;
            Intent playIntent = new Intent("com.zennerel.oreoandroid8.sounds.audio.action.PLAY",
              null, this, AudioService.class);
            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TRACK_INDEX", rowNumber);
            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 1);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYLIST_MANAGER_PREFIX",
              Audio182511_PlaylistManager.getPackagePrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TITLE", title);
            }
            Intent loadIntent = Audio182511_PlaylistManager.loadIntent(this, "Audio182511_playlist.json");
            playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              // A bound cache service is called directly; otherwise the URI, autoplay flag and
              // callback go in a DOWNLOAD intent that also starts the service.
              if (audioCacheService != null) {
                audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
              } else {
                Intent downloadIntent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", trackItem.uri);
                downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case CONTEXT_MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          trackItem = playlist.getItem(rowNumber);
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
            // Queued through the bound cache service when available, else through a DOWNLOAD
            // intent with autoplay off.
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(trackItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", trackItem.uri);
            downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          trackItem = playlist.getItem(rowNumber);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.uri);
            return true;
          }
        }
        break;
      case CONTEXT_MENU_GROUP_PLAY:
      case CONTEXT_MENU_GROUP_PLAY_AGAIN:
        playTrack(rowNumber);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      case CONTEXT_MENU_GROUP_PAUSE:
        // Pause and stop act only when this playlist is the service's and the row is its current
        // track; otherwise the item falls through and is still reported as handled.
        if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(rowNumber)) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case CONTEXT_MENU_GROUP_STOP:
        if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(rowNumber)) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case CONTEXT_MENU_GROUP_TRACK_RESET:
        // For the service's current track the playback itself is reset as well as the stored
        // progress; for other rows only the stored progress is set to 0, which needs the cache
        // service. The list is redrawn when anything changed.
        if (audioService != null && playlist != null) {
          boolean doUpdate = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(rowNumber)) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            audioService.resetPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(rowNumber), 0);
            }
            doUpdate = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemUri(rowNumber), 0);
            doUpdate = true;
          }
          if (doUpdate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case CONTEXT_MENU_GROUP_DELETE_DOWNLOADED:
        if (playlist != null) {
          trackItem = playlist.getItem(rowNumber);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(trackItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", trackItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    } // switch (groupId)
    // Every group handled above ends here as consumed, even when its conditions were not met.
    return true;
  } // onContextItemSelected()

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  } // class AudioCacheServiceReceiver

  /**
   * Receives the audio service broadcasts and updates the list and seek bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about another playlist are ignored, so the list and seek bar only follow
      // playback of this playlist.
      if (!isPlaylistActive()) {
        return;
      }

      // A state change only redraws the list.
      if ("com.zennerel.oreoandroid8.sounds.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.STATE");
        intent.getIntExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.zennerel.oreoandroid8.sounds.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.zennerel.oreoandroid8.sounds.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }

      else if ("com.zennerel.oreoandroid8.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }

      else if ("com.zennerel.oreoandroid8.sounds.broadcast.TRACK_CHANGED".equals(action)) {
      }

      else if ("com.zennerel.oreoandroid8.sounds.broadcast.ERROR".equals(action)) {
        String errorString = intent.getStringExtra(
          "com.zennerel.oreoandroid8.sounds.extra.ERROR_MESSAGE");
        // A playback error message replaces the status text, which is also kept for saving across
        // recreation.
        if (errorString != null) {
          setStatusText(errorString);
        }
      }
    } // onReceive()
  } // class AudioServiceReceiver

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.zennerel.oreoandroid8.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zennerel.oreoandroid8.sounds.SetRingtoneService.ERROR".equals(action);
      }
    } // onReceive()
  } // class SetRingtoneReceiver

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // wasPlaying is worked out before the field is replaced, comparing the service's playlist
        // with the old one, and a service with no playlist counts as well. The current repeat and
        // shuffle modes carry over to the new playlist, which is then shown and saved.
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist
          = Audio182511_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);

          refreshPlaylistView();
          savePlaylist();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like a load, except the playlist is not saved here, since the expand request
        // asked the manager to save after expanding, and the spinner is stopped.
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist
          = Audio182511_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshPlaylistView();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        stopRefreshProgress();
      }

      else if (!"com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is turned into a PlaylistStatus, and valueOf throws
        // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING stops
        // the spinner.
        String statusString
          = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * Sets the repeat mode on the service and the playlist, remembers it in the
   * shared preferences and shows the message, if any, in a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode value, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(value);
    }

    if (playlist != null) {
      playlist.repeatMode = value;
    }

    // Stored under the enum name; commit writes before returning, and getRepeatMode reads the
    // value back from the same file.
    SharedPreferences prefs = getSharedPreferences(
      "com.zennerel.oreoandroid8.sounds.SoundBoardActivity",
      Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", value.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      // One Toast is reused, so quick taps replace the message instead of queuing several toasts.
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
   * Seeds the manager with a playlist built from the expander settings and current modes, then
   * asks it, by resource array ids and the JSON file name, to expand the track list and save it.
   * The outcome comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio182511_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio182511/playlist_656451_617121_182511";
    expander.ordering = Playlist.Ordering.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();

    Audio182511_PlaylistManager.setLoadedPlaylist(expander.build());

    expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio182511_track_files);
    expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio182511_track_titles);
    expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio182511_track_descriptions);
    expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio182511_track_types);
    expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME",
      "Audio182511_playlist.json");
    expandIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshProgress();
  } // expandPlaylist()

  /**
   * Called when exiting to save the list offset so it can be restored
   * upon return
   */
  private void saveListIndex() {
    if (layoutManager != null) {
      // Saves the first fully visible row, or 0 when no row is fully visible, in this activity's
      // own preferences; refreshPlaylistView scrolls back to it.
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

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (playlistShuffleMode == null) {
      if (playlist != null) {
        playlistShuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistShuffleMode = audioService.getShuffleMode();
      } else {
        playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistShuffleMode;
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.action.SAVE", null,
      this, Audio182511_PlaylistManager.class);
    saveIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME",
      "Audio182511_playlist.json");

    // setLoadedPlaylist runs before startService so the playlist is in place when the SAVE request
    // is handled.
    Audio182511_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  } // savePlaylist()

  /**
   * Starts playing the given track of the playlist through the audio service.
   */
  private void playTrack(int index) {
    // The cursor moves even if nothing can play; the item comes from the adapter, so an index
    // outside the shown list or a missing service leaves playback unchanged.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
      playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TRACK_INDEX", index);
      startService(playIntent);
      titleView = null;

      // When the service is not bound yet, the play intent also binds it, and serviceStarted marks
      // that bind for onStart and onStop.
      if (!serviceBound) {
        serviceStarted = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Create an alert dialog that can have 2 responses: OK/Cancel
   *
   * @param message   what message to display
   * @param buttonListener the listener for the dialog buttons
   * @param cancelled the listener to run if the dialog is cancelled
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                 DialogInterface.OnCancelListener cancelled) {
    // Both buttons share one listener, which tells them apart by the button id.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, buttonListener)
      .setNegativeButton(android.R.string.cancel, buttonListener)
      .setOnCancelListener(cancelled)
      .create()
      .show();
  }

  /**
   * Sets the playlist on the list adapter, restores the list position and
   * starts a pending auto play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created on the first call and only given the new playlist afterwards, so the
    // RecyclerView keeps one adapter instance.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audio182511));
    } else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scrolls back to the row stored by saveListIndex, or 0 when nothing was stored.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto play starts only when the service is stopped, or paused on a different playlist, so a
    // paused track of this playlist is not restarted. An AutoPlayTrack index is consumed even when
    // nothing plays, while autoPlayPending plays the first track.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  } // refreshPlaylistView()

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode playlistRepeatMode = null;

    // The stored name is read with OFF as default, so a first run gives OFF; a name that is not a
    // RepeatMode constant makes valueOf throw IllegalArgumentException.
    SharedPreferences prefs = getSharedPreferences(
      "com.zennerel.oreoandroid8.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      playlistRepeatMode = Playlist.RepeatMode
        .valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } // if prefs != null

    if (playlistRepeatMode == null) {
      if (playlist != null) {
        playlistRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        playlistRepeatMode = audioService.getRepeatMode();
      } else {
        playlistRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return playlistRepeatMode;
  } // getRepeatMode()

  private void setAsSound(int rowNumber, int ringtoneType) {
    // Any storage state other than mounted refuses the request with a toast naming the sound type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // Beyond mounted storage, it needs a playlist, a valid row, a track that is not a live
      // stream and, for ringtones, telephony; only then SetRingtoneService is started with the
      // item, the playlist folder and the type.
      if (playlist != null) {
        AudioItem trackItem = null;
        if (playlist.isValidIndex(rowNumber)) {
          trackItem = playlist.getItem(rowNumber);
        }
        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.zennerel.oreoandroid8.sounds.SetRingtoneService.AUDIO_ITEM", trackItem);
              intent.putExtra("com.zennerel.oreoandroid8.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.zennerel.oreoandroid8.sounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  } // setAsSound()

  /**
   * Maps the three RingtoneManager types to display names for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String soundTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * True when this activity's playlist isSameAs the one the service holds; prev, next and the
   * service receiver depend on it.
   */
  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null
      && playlist.isSameAs(audioService.getPlaylist()));
  } // isPlaylistActive()

  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    // Settings.System.canWrite exists from API 23 (M); on earlier releases write access is
    // assumed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  private boolean hasTelephony() {
    boolean hasTelephony = true;
    // A device with no TelephonyManager counts as having telephony; one reporting PHONE_TYPE_NONE,
    // such as a Wi-Fi-only tablet, does not.
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return hasTelephony;
  }

  /**
   * Without a refresh item the request is remembered in progressRunning, which onCreateOptionsMenu
   * acts on and onSaveInstanceState keeps across recreation.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressRunning = false;
    } else {
      // Started once the refresh menu item exists
      progressRunning = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressRunning = false;
  }

  private void setStatusText(String text) {
    // Kept in statusText so onSaveInstanceState can save it and onCreate can show it again.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private boolean localFileExists(String path) {
    // False whenever the cache service is not bound or the name is null or empty; otherwise the
    // name is mapped to a local path and checked on disk.
    return audioCacheService != null && path != null && path.length() > 0
      && new File(audioCacheService.getLocalPath(path)).exists();
  }

  /**
   * With stream metadata, the stream title follows the track title after a blank line: track Radio
   * and stream title News give Radio, two line separators, News. The shoutcast text lists online
   * or offline from streamStatus, then current and unique listeners, peak, maximum and bitrate,
   * one per line. Without metadata only the track title is used; artist, album and year are
   * emptied in both cases.
   */
  private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcastInfo;
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String newline = System.getProperty("line.separator");

      trackInfoTitle = metadata.getTitle().length() > 0
        ? (item.title + newline + newline
        + metadata.getTitle())
        : item.title;

      shoutcastInfo = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
        : R.string.metadata_status_offline);
      shoutcastInfo += newline + getString(R.string.metadata_current_listeners,
        metadata.currentListeners, metadata.uniqueListeners);
      shoutcastInfo += newline + getString(R.string.metadata_peak_listeners,
        metadata.peakListeners);
      shoutcastInfo += newline + getString(R.string.metadata_max_listeners,
        metadata.maxListeners);
      shoutcastInfo += newline + getString(R.string.metadata_bitrate,
        metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }

    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Also called from onPrepareDialog for a repeated failed stream. The task fields are cleared at
   * once and the dialog swap is posted to handler, which removes the progress dialog, fills the
   * fields, resets scrolling to the top and shows the info dialog.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    currentTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillStreamTrackInfo(item, metadata);
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  void showAlbumView() {
    currentTask = null;
    pendingTrackItem = null;
  }

  void showAlbumArtwork() {
    infoScrollY = 0;
  }

  void configOptionsMenu() {
    supportInvalidateOptionsMenu();
  }

  /**
   * True for a non-null URL that differs from the last failed one; while lastBadHtml is null,
   * every non-null URL counts as new.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's
   * current track selected when it is still in the playlist.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
    // With no service playlist the new one is simply handed over. Otherwise, when the service's
    // playlist differs in content from this one but isSameAs the new one, the current track is
    // carried over: the old index is kept if its item still matches the service's current item,
    // else that item is looked up in the new list, first as an item, then by URI. A playlist that
    // is neither equal nor the same makes the method return unchanged.
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.ensureLoaded();
        if (!oldPlaylist.isEqualTo(playlist)) {
          if (!oldPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int currentTrackIndex = oldPlaylist.getCurrentIndex();
          if (currentTrackIndex == -1
            || !AudioItem.isSameItem(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrackIndex = newPlaylist.indexOf(currentItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The service's playback position is copied onto the new playlist before it is handed
        // over.
        newPlaylist.playbackPosition = audioService.getPlaybackPosition();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  private void requestWriteSettingsPermission(int type, int rowNumber) {
    // First step of setting a sound when WRITE_SETTINGS is missing: the type and row are stored,
    // and OK opens the system settings page for this package, whose answer arrives in
    // onActivityResult under REQUEST_WRITE_SETTINGS.
    pendingPermissionType = type;
    pendingTrackIndex = rowNumber;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int whichButton) {
          switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.zennerel.oreoandroid8.sounds"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  private void loadPlaylist(long maxReadAgeMillis) {
    // Asks the manager to read the saved JSON playlist with maxReadAgeMillis as the maximum age;
    // the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent loadIntent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.action.LOAD",
      null, this, Audio182511_PlaylistManager.class);
    loadIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME",
      "Audio182511_playlist.json");
    loadIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxReadAgeMillis);
    startService(loadIntent);
  }

  /**
   * Reconciles each track's cache record with the files on disk and the service state off the main
   * thread, and hands onPostExecute a Boolean telling whether anything changed.
   */
  final class CacheRefreshTask extends AsyncTask {
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = playlist;
      boolean changed = false;
      // Without a playlist or a bound cache service there is nothing to reconcile and the result
      // is false.
      if (currentPlaylist != null && audioCacheService != null) {
        boolean wifiOk = ConnectivityChecker.canUseCache();
        boolean online = ConnectivityChecker.isAvailable();

        if (audioService != null) {
          boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());

          // When this playlist is not the service's, an empty item is used as the current one for
          // the matches checks below.
          AudioItem current = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();

          // isCancelled is checked before each track, so a cancel from onStop ends the loop at the
          // next row.
          for (int j = 0; j < trackCount && !isCancelled(); j++) {
            AudioItem trackItem = playlist.getItem(j);
            if (trackItem == null) {
              continue;
            }

            String path = trackItem.uri;
            boolean isCurrent = trackItem.matches(current);

            if (audioCacheService.hasItem(path)) {
              CacheItem cacheItem = audioCacheService.getCacheItem(path);
              // A cached flag survives only when cache use is allowed and the file exists; a
              // DOWNLOADED record becomes cached when the file is there and drops to NONE
              // otherwise.
              if (cacheItem.cached) {
                if (!(wifiOk && localFileExists(cacheItem.localName))) {
                  audioCacheService.setItemFlag(path, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                if (wifiOk && localFileExists(cacheItem.localName)) {
                  audioCacheService.setItemFlag(path, true);
                } else {
                  audioCacheService.setItemState(path, CacheItem.Status.NONE);
                }
                changed = true;
              }

              CacheItem.Status state = cacheItem.state;
              // Queued downloads are sent again when online; a PLAYING or STREAMING record that is
              // not the service's current track is reset to STOPPED.
              if (online && state == CacheItem.Status.QUEUED) {
                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                  audioCacheService.enqueueDownload(trackItem.uri);
                }
              } else if ((state == CacheItem.Status.PLAYING
                || state == CacheItem.Status.STREAMING) && (!playlistActive || !isCurrent)) {
                audioCacheService.setItemState(path, CacheItem.Status.STOPPED);
                changed = true;
              }
            }

            // The current track's record then mirrors the service: STREAMING or PLAYING while
            // playing, PAUSED while paused.
            if (playlistActive && isCurrent) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  audioCacheService.setItemState(path, CacheItem.Status.STREAMING);
                } else {
                  audioCacheService.setItemState(path, CacheItem.Status.PLAYING);
                }
                changed = true;
              } else if (audioService.isPaused()) {
                audioCacheService.setItemState(path, CacheItem.Status.PAUSED);
                changed = true;
              }
            }
          } // for (item in playlist)

        } else {
          // Without the audio service only the cached and DOWNLOADED checks run; rows needing no
          // change skip to the next with continue, and every other case sets changed.
          int trackCount = playlist.size();
          for (int j = 0; j < trackCount && !isCancelled(); j++) {
            AudioItem trackItem = playlist.getItem(j);
            if (trackItem == null) {
              continue;
            }

            String path = trackItem.uri;

            if (audioCacheService.hasItem(path)) {
              CacheItem cacheItem = audioCacheService.getCacheItem(path);
              if (cacheItem.cached) {
                if (wifiOk && localFileExists(cacheItem.localName)) {
                  continue;
                }
                audioCacheService.setItemFlag(path, false);
              } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                if (wifiOk && localFileExists(cacheItem.localName)) {
                  audioCacheService.setItemFlag(path, true);
                } else {
                  audioCacheService.setItemState(path, CacheItem.Status.NONE);
                }
              } else {
                continue;
              }
              changed = true;
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Redraws the list only when the task was not cancelled and reported a change.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
