/*
 * Shows a soundboard track list and drives playback, caching, ringtone setting and sharing for it
 * by sending intents to services and reacting to their local broadcasts. The playlist comes from
 * one of two places. It is either built straight from resource arrays in onCreate, or asked of
 * Audio182418_PlaylistManager, which loads or expands it and reports back through
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers the receivers,
 * and onStop undoes all of that. When the cache binding arrives, CacheSyncTask checks every
 * track's cache record against the disk and the player and then redraws the list. Context menu
 * items carry the action in their group id and the track position in their item id. Ringtone
 * actions pass through a write-settings grant and a storage permission, with the pending request
 * held in fields between callbacks.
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
 * The activity itself is the click, row-select and context-menu listener; refreshList passes this
 * same object three times to the TrackListAdapter it creates.
 */
public class Audio182418 extends AndromoActivity
        implements
            View.OnClickListener,
            TrackListAdapter.ItemClickListener,
            TrackListAdapter.ContextMenuListener
{
    /**
     * Runs off the UI thread to bring each track's cache record in line with the files on disk and
     * with what the audio service is doing. It returns a Boolean saying whether any record was
     * touched, and onPostExecute uses that to redraw the rows. cacheConnection creates it, sets
     * activity, then calls execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground dereferences it with no null check, so a task
         * started without it would throw on the background thread.
         */
        Audio182418 activity;
        @SuppressWarnings("unused")
        @Override
        protected final void onCancelled() {}
        @SuppressWarnings("unused")
        @Override
        protected final Object doInBackground(final Object[] params) 
        {
            // Becomes true as soon as any flag or state write is issued below; it is the only
            // result handed to onPostExecute.
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false, so no redraw follows.
            if((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both connectivity answers are read once per run, so a network change partway
                // through the loop is not seen until the next task.
                final boolean cacheEnabled = ConnectivityChecker.canUseCache();
                final boolean downloadEnabled = ConnectivityChecker.isAvailable();
                // With a bound audio service, the loop also fixes up PLAYING, STREAMING, PAUSED
                // and STOPPED states. Without one, the else branch only checks files on disk.
                if (activity.audioService != null)
                {
                    // When the service is playing some other list, currentAudioItem is the empty
                    // item. Then isCurrent compares against that placeholder, and the play-state
                    // block further down is skipped for every row.
                    boolean playingFromPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem = playingFromPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop end the walk early; records
                    // already updated keep their new values.
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) 
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            final String url = item.uri;
                            final boolean isCurrent = item.matches(currentAudioItem);
                            // Items with no cache record skip the on-disk checks but still reach
                            // the play-state block below, which writes a state for the current
                            // item by its URL.
                            if (activity.audioCacheService.hasItem(url)) 
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A true cached flag claims a local copy exists. The test below
                                // clears the flag when the file is gone, when the name is empty,
                                // or when caching is switched off.
                                if(cacheItem.cached)
                                {
                                    File cache = null;
                                    // The file test runs only when cacheEnabled is true. Otherwise
                                    // inCache is false whatever is on disk, and the cached flag is
                                    // cleared. new File(...) never yields null, so that clause
                                    // exists only to assign cache before exists() is called.
                                    final boolean inCache = 
                                          (cacheEnabled
                                        && (activity.audioCacheService != null)
                                        && (cacheItem.localName != null)
                                        && (cacheItem.localName.length() > 0)
                                        && (cache = new File(activity.audioCacheService.getLocalPath(cacheItem.localName))) != null
                                        && cache.exists());
                                    // Only the flag is cleared here; the item's state is left as
                                    // it was, and the state logic further down still acts on it.
                                    if (!inCache) 
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    // A DOWNLOADED item whose flag is not yet set gets the flag if
                                    // the file is present, or drops back to NONE if it is not.
                                    // Either way changed becomes true, so such an item always
                                    // causes a redraw.
                                    File cache = null;
                                    final boolean inCache = 
                                          (cacheEnabled
                                        && (activity.audioCacheService != null)
                                        && (cacheItem.localName != null)
                                        && (cacheItem.localName.length() > 0)
                                        && (cache = new File(activity.audioCacheService.getLocalPath(cacheItem.localName))) != null
                                        && cache.exists());
                                    if (inCache) 
                                    {
                                        activity.audioCacheService.setItemFlag(url,  true);
                                    } 
                                    else 
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // The state read here decides whether the item goes back to the
                                // download queue, or loses a play state the service no longer
                                // backs.
                                final CacheItem.Status state = cacheItem.state;
                                // Queued items are handed back to the download queue only when a
                                // network is up. Local files and live streams are never enqueued.
                                if (downloadEnabled && (state == CacheItem.Status.QUEUED)) 
                                {
                                    // Only remote, non-live items are queued again. For example, a
                                    // QUEUED item whose isDownloadable() is false keeps its QUEUED
                                    // state and is not enqueued.
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } 
                                else if
                                    (   (state == CacheItem.Status.PLAYING) 
                                     || (state == CacheItem.Status.STREAMING)
                                    )
                                {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing is turned into STOPPED, so the row stops showing
                                    // it as active.
                                    if (!playingFromPlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the item the service is on, the service's own status wins:
                            // streaming gives STREAMING, local play gives PLAYING, and a pause
                            // gives PAUSED. A stopped service leaves the stored state alone.
                            if (playingFromPlaylist && isCurrent) 
                            {
                                if (activity.audioService.isPlaying()) 
                                {
                                    if (activity.audioService.isStreaming()) 
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.STREAMING);
                                    } 
                                    else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } 
                                else if (activity.audioService.isPaused()) 
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } 
                else 
                {
                    // Same on-disk checks as above, without any play-state fixing, because there
                    // is no service to ask what is current.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) 
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            final String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) 
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached)
                                {
                                    File cache = null;
                                    final boolean inCache = 
                                       (   cacheEnabled
                                        && (activity.audioCacheService != null)
                                        && (cacheItem.localName != null)
                                        && (cacheItem.localName.length() > 0)
                                        && (cache = new File(activity.audioCacheService.getLocalPath(cacheItem.localName))) != null
                                        && cache.exists());
                                    if (!inCache) 
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    File cache = null;
                                    final boolean inCache = 
                                          (cacheEnabled
                                        && (activity.audioCacheService != null)
                                        && (cacheItem.localName != null)
                                        && (cacheItem.localName.length() > 0)
                                        && (cache = new File(activity.audioCacheService.getLocalPath(cacheItem.localName))) != null
                                        && cache.exists());
                                    if (inCache) 
                                    {
                                        activity.audioCacheService.setItemFlag(url,  true);
                                    } 
                                    else 
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // A raw AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute. The value is never null because every path ends here.
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(final Object result) 
        {
            final boolean changed = ((Boolean) result).booleanValue();
            // One notifyDataSetChanged call redraws every row; when nothing changed, or the task
            // was cancelled, the list is left alone.
            if (!isCancelled() && changed && (activity.recyclerView != null)) 
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }    
    private View                    trackInfoView;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it. It is
     * saved across restarts, and onCreate uses it to pick the playlist load age.
     */
    boolean                         showingTrackInfo;
    /**
     * Scroll offset of the track info description. onSaveInstanceState captures it and
     * onPrepareDialog restores it; showTrackInfo resets it to zero for a new track.
     */
    int                       trackInfoScrollY;
    /**
     * These texts feed the track info dialog. showTrackInfo fills them, onPrepareDialog shows each
     * section only when its text is non-empty, and they are saved across restarts.
     */
    String                          trackTitle;
    String                          trackAlbum;
    String                          trackArtist;
    String                          trackYear;
    String                          trackShoutcast;
    String                          trackDescription;
    /**
     * The track whose info is being fetched. Menu case 6 sets it, onPrepareDialog reads it to
     * start the load, and showTrackInfo or a cancel clears it. It is saved as a parcelable, so a
     * restart during loading starts the load again.
     */
    AudioItem                       pendingTrackItem;
    /**
     * The running info loader; the progress dialog's cancel handler and onDestroy cancel it.
     */
    LoadTask                        pendingTask;
    /**
     * Stream URL compared by isNewBadHtml. onPrepareDialog fetches stream metadata only when the
     * track's URI differs from this value, and otherwise shows empty metadata at once.
     */
    volatile String                 lastBadHtml;
    private LocalBroadcastManager   localBroadcastManager;
    protected LinearLayoutManager   layoutManager;
    /**
     * True when the playlist is managed by Audio182418_PlaylistManager rather than built in place.
     * It decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean                 playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean                 needRefresh;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean                 progressWhenReady;
    private MenuItem                refreshItem;
    protected RecyclerView          recyclerView;
    private Playlist                playlist;
    /**
     * Kept so onStop can cancel the sync task still running from the latest cache binding.
     */
    private CacheSyncTask           cacheSyncTask;
    private AudioServiceReceiver    audioServiceReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService            audioService;
    /**
     * serviceStarted is set as soon as bindService is issued, and serviceBound only when the
     * connection arrives. onStop unbinds if either is true, so a bind still in flight is also
     * released.
     */
    private boolean                 serviceBound;
    private boolean                 serviceStarted;
    private AudioCacheService       audioCacheService;
    private boolean                 cacheBound;
    /**
     * When true, refreshList and the audio connection start track 0 if the service is idle.
     * onCreate sets it to false.
     */
    private boolean                 refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While true, onDestroy
     * and onUserLeaveHint leave playback running, so a configuration change does not stop the
     * sound.
     */
    private boolean                 retainingInstance;
    private static boolean               firstLaunch                           = true;

    /**
     * Each code is the pending request type and also the permission request code.
     * onRequestPermissionsResult maps them back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int        PERMISSION_CODE_SET_RINGTONE          = 1;
    private static final int        PERMISSION_CODE_SET_NOTIFICATION_SOUND= 2;
    private static final int        PERMISSION_CODE_SET_ALARM_SOUND       = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * it.
     */
    private static final int        REQUEST_CODE_WRITE_SETTINGS           = 50;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    static final int                DIALOG_TRACK_INFO                     = 2;
    static final int                DIALOG_GETTING_TRACK_INFO             = 3;

    /**
     * Playlist file name handed to the playlist manager for load, save and expand requests.
     */
    private static final String     FILE_NAME                             = "Audio182418_playlist.json";
    /**
     * When the cache service binds, it is first switched to PREVIOUS_CACHE_FILE_NAME and then
     * CACHE_FILE_NAME is merged into it and deleted.
     */
    private static final String     CACHE_FILE_NAME                       = "Audio182418_cache.dat";

    private static final String     PREVIOUS_CACHE_FILE_NAME              = "audio_cache.dat";

    /**
     * Static, so every instance consults the same theme helper in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper sharedState                        = new AndromoActivity.ThemeHelper();

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("unused")
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists replace the shown playlist
     * and are passed to the audio service when it was following this list. A failed load falls
     * back to expanding from resources, and an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // The loaded case differs from the expanded one: it also saves the list and does not
            // stop the refresh spinner.
            if("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
            {
                // Worked out before the playlist field is replaced, so isSameAs still compares with
                // the list the user was viewing. It is also true when the service holds no
                // playlist at all.
                final boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The user's saved repeat mode and the shuffle mode are copied onto the incoming
                // list, so it does not keep whatever modes it arrived with.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static holder; if that holder is
                // empty, the shown playlist and the service are left untouched.
                final Playlist loadedPlaylist = Audio182418_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list before refreshList runs, so refreshList's
                    // autoplay test compares against the list the service now holds.
                    syncPlaylistInline(Audio182418.this, playlist);
                    refreshList();
                    // savePlaylist puts this list into the manager's static holder and asks the
                    // manager to write it to FILE_NAME.
                    savePlaylist();
                    if(isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } 
            else if ("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
            {
                // No usable saved file exists, so the list is rebuilt from the resource arrays;
                // the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } 
            else if ("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
            {
                // Same adoption as the loaded case, without a save here, because expandPlaylist
                // already asks the manager to save after expanding.
                final boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio182418_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistInline(Audio182418.this, playlist);
                    refreshList();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Runs even when no list came back, so the spinner started by expandPlaylist does
                // not keep turning.
                stopRefreshAnimation();

            }
            else if ("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
            {
            }
            else if ("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
                // The status text must be the exact name of a PlaylistStatus constant; valueOf
                // throws IllegalArgumentException on any other string.
                final String value = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.STATUS");
                if(value != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch(status)
                    {
                        // Only expansion starts the refresh spinner, so only an expansion error
                        // needs to stop it.
                        case ERROR_EXPANDING: stopRefreshAnimation(); break;
                        case ERROR_LOADING : break;
                        case ERROR_SAVING : break;
                        default:
                            break;
                    }
                }
            }
        }
        
        // Hands the new playlist to the audio service, keeping the service's current track selected.
        private void syncPlaylistInline(final Audio182418 activity, final Playlist newPlaylist)
        {
            // Without a bound service there is nobody to hand the list to, and nothing happens.
            if((activity.audioService == null) || (newPlaylist == null)) return;
            final Playlist servicePlaylist = activity.audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Called before the equality test below; whatever Playlist.ensureLoaded prepares
                // is needed before the lists are compared.
                Playlist.ensureLoaded();
                // When the service's list still equals the activity's list, the index and track
                // need no search. Otherwise the new list must be the same list as the service's,
                // or the method returns without handing anything over.
                if(!servicePlaylist.isEqualTo(activity.playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually on. If it does not, the current item is looked up in the new
                    // list, first as an item and then by URI. For example, if the index says 3 but
                    // the current item is now at position 5, indexOf returns 5.
                    if((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = activity.audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback position is copied over whenever the service had a
                // playlist, even if the lists are equal.
                newPlaylist.playbackPosition = activity.audioService.getPlaybackPosition();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 1;
        }
    }

    /**
     * Updates the rows, the seek bar and the status line from the audio service's broadcasts, but
     * only while the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // Filter out the events that are not meant for this activity.
            // If the current track does not come from our playlist then ignore the event.
            if(!isPlayingFromPlaylist()) return;

            if("com.zennerel.oreoandroid8.sounds.broadcast.STATE_CHANGED".equals(action)) 
            {
                final String state  = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.STATE");
                final int    player = intent.getIntExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 0);
                // Update the current track's state
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.zennerel.oreoandroid8.sounds.broadcast.POSITION_CHANGED".equals(action)) 
            {
                // Position updates are dropped while no seek bar is held; onStop clears it.
                if(seekBar == null) return;
                final int position = intent.getIntExtra("com.zennerel.oreoandroid8.sounds.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                if(currentTimeView == null) // Look the view up if it isn't cached yet
                {
                    // The view is looked up once and then cached, and progressUpdater shares the
                    // same cached field.
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if(currentTimeView != null)
                {
                    currentTimeView.setText(TimeFormatter.format(position));
                } 
            } 
            else if ("com.zennerel.oreoandroid8.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
            } 
            else if ("com.zennerel.oreoandroid8.sounds.broadcast.TRACK_CHANGED".equals(action)) 
            {
            } 
            else if ("com.zennerel.oreoandroid8.sounds.broadcast.ERROR".equals(action)) 
            {
                // setStatusText both shows the message in the title view and stores it in
                // statusText, which onSaveInstanceState keeps across restarts.
                final String statusMsg = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.ERROR_MESSAGE");
                if(statusMsg != null)
                {
                    setStatusText(statusMsg);
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; neither branch
     * takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("unused")
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if("com.zennerel.oreoandroid8.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) 
            {
            }
            else if ("com.zennerel.oreoandroid8.sounds.SetRingtoneService.ERROR".equals(action)) 
            {
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // True when the shared theme helper reports the "material" theme for this activity.
        return sharedState.hasTheme(this, "material");
    }

    /**
     * Asks the playlist manager service to load FILE_NAME. maxAgeMillis is passed through as the
     * age limit: onCreate passes 86400000 ms (24 hours), or 0 when the track info dialog was open
     * or loading; onRestart passes 24 hours. The answer arrives as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.action.LOAD", null, this, Audio182418_PlaylistManager.class);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", FILE_NAME);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onTrackSelected(final int index) 
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(index < 0) return;
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's selection first, so the choice is kept even when the service is absent.
     * It then gives the service this list with autoplay off and sends PLAY with the index.
     * Clearing titleView makes the next status update look the view up again.
     */
    private void playTrack(final int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The row's item comes from the adapter; if the adapter is missing or has no item there,
        // nothing is sent to the service.
        final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        final AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
        if (trackItem == null) return;
        if (audioService == null) return;
            
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TRACK_INDEX", index);
        startService(intent);
        titleView = null;

        // If the service is not bound yet, the same PLAY intent is used to bind, so the audio
        // connection arrives and serviceStarted tells onStop to unbind it.
        if(!serviceBound)
        {
            serviceStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Builds a two-button confirmation. Both buttons report to okClickListener, which tells them
     * apart by its which argument; a back press or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okClickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okClickListener)
        .setNegativeButton(android.R.string.cancel, okClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Pending ringtone request: the PERMISSION_CODE_ type and the track position. They survive the
     * rationale dialog, the settings screen and the permission callback, and -1 means nothing is
     * pending. Every outcome resets both.
     */
    private int                     pendingPermissionRequest              = -1;
    private int                     pendingRequestIndex                   = -1;

    private boolean canWriteSettings()
    {
        // From API 23, writing system settings needs the user's grant for this app; on earlier
        // versions it is treated as allowed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Saves the request, then explains why the grant is needed. OK opens the system write-settings
     * screen for this package, and the answer comes back in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS. Any other choice, or a cancel, drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingPermissionRequest = type;
        pendingRequestIndex = index;
        final String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which) 
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zennerel.oreoandroid8.sounds"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: 
                        default:
                        {
                            pendingPermissionRequest = -1;
                            pendingRequestIndex = -1;
                        }
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingRequestIndex = -1;
                }
            });
    }
    
    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. When the permission is
     * already granted, the sound is set at once and the pending fields cleared. Otherwise either a
     * rationale dialog or a direct request follows, with the type as the request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(final int type, final int index)
    {
        pendingPermissionRequest = type;
        pendingRequestIndex = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which) 
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingPermissionRequest holds the same value as type here,
                                    // so the result comes back under the same PERMISSION_CODE_
                                    // value.
                                    ActivityCompat.requestPermissions(
                                        Audio182418.this,
                                        new String[] {
                                             Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionRequest
                                    );
                                    break;
                                }
        
                                case DialogInterface.BUTTON_NEGATIVE: 
                                default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingRequestIndex = -1;
                                }
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingRequestIndex = -1;
                        }
                    });
            } 
            else 
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type
                );
            }
        }
        else
        {
        	// A type outside the three codes sets nothing, but the pending fields are still
        	// cleared.
        	switch(type)
        	{
        		case PERMISSION_CODE_SET_RINGTONE: setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE); break;
        		case PERMISSION_CODE_SET_ALARM_SOUND: setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM); break;
        		case PERMISSION_CODE_SET_NOTIFICATION_SOUND: setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
        	}
    		pendingPermissionRequest = -1;
    		pendingRequestIndex = -1;
        }
    }


   /**
    * Finishes a storage permission request. Only results[0] is checked because exactly one
    * permission is asked for, and an empty array (an interrupted request) counts as a denial. The
    * track position comes from pendingRequestIndex because the callback does not carry it. The
    * pending fields are cleared after every code, including ones passed to super.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) 
   {
       switch (requestCode) 
       {
           case PERMISSION_CODE_SET_RINGTONE: 
           {
               if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
               {
                   setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
           }

           case PERMISSION_CODE_SET_NOTIFICATION_SOUND: 
           {
               if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
               {
                   setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
           }

           case PERMISSION_CODE_SET_ALARM_SOUND: 
           {
               if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
               {
                   setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
               }
               break;
           }

           default:
           {
               super.onRequestPermissionsResult(requestCode, permissions, results);
               break;
           }
       }
       pendingPermissionRequest = -1;
       pendingRequestIndex = -1;
   }

   @Override
   protected void onActivityResult(final int requestCode, int resultCode, final Intent data) 
   {
       // resultCode is not used; the grant is read back with Settings.System.canWrite because the
       // settings screen has no grant result of its own.
       if (requestCode == REQUEST_CODE_WRITE_SETTINGS) 
       {
           boolean permissionGranted = false;
           if (Build.VERSION.SDK_INT >= 23)
           {
               permissionGranted = Settings.System.canWrite(this);
           }
           else
           {
               permissionGranted = true;
           }
           if (permissionGranted)
           {
               // With write settings now allowed, the same request moves on to the
               // storage-permission step; both pending fields must still be set.
               if ((pendingPermissionRequest != -1) && (pendingRequestIndex != -1))
               {
                   requestRingtonePermission(pendingPermissionRequest, pendingRequestIndex);
               }
           }
           else
           {
               pendingPermissionRequest = -1;
               pendingRequestIndex = -1;
           }
       }
       super.onActivityResult(requestCode, resultCode, data);
   }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones, that the device has a phone. Each failure
     * shows a toast. If all pass, SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and it reports back by broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(final int index, final int type) 
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
        {
            if(!(playlist != null))
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if(!(audioItem != null))
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if(audioItem.type.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            // Do not set ringtones from track if no phone is available in this device!
            if((!hasPhone()) && (type == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zennerel.oreoandroid8.sounds.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.zennerel.oreoandroid8.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zennerel.oreoandroid8.sounds.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } 
        else 
        {
            final String error = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name used in the error toasts. Only the three RingtoneManager types are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) 
    {
        int id = 0;
        switch (type) 
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Yields "soundboard_event".
     */
    private static String analyticsEventName() { return ("Soundboard".toLowerCase() + "_event"); }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio182418_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Puts a list built from this activity's path, ordering and modes into the manager's static
     * holder. It then asks the manager to fill it from the four resource arrays and save it to
     * FILE_NAME afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING, and either one stops the spinner started here.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio182418_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path="Audio182418/playlist_656451_617121_182418";
        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio182418_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio182418_track_files);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio182418_track_titles);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio182418_track_descriptions);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio182418_track_types);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", Audio182418.FILE_NAME);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or hands the current list to the existing one. It then
     * scrolls to the row saved by saveListPosition, and finally may start playback for a
     * launch-requested track or a pending refresh.
     */
    private void refreshList()
    {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new TrackListAdapter(this, this, this, playlist, 
                    R.layout.audio_list_row_audio182418
                )
            );
        }
        else
        {
            final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if(adapter != null) 
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if(pref != null)
        {
            // "listIndex" is written by saveListPosition in onPause and before a refresh; it
            // defaults to the top row.
            int listIndex = pref.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null)
        {
            if(audioService != null)
            {
                // A track requested by the launch intent plays only if the service is stopped, or
                // paused on another list. It is used up either way. For example, with
                // AutoPlayTrack 2 and the service paused on this same list, nothing restarts and
                // autoPlayTrack becomes -1.
                if(autoPlayTrack >= 0)
                {
                    final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if(refreshPending)
                {
                    final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    {
                        playTrack(0);
                    }
                }
                else return;
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file that setRepeatMode writes, defaulting to
     * OFF. valueOf throws if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // Try to load the repeat mode from the saved preferences...
        SharedPreferences pref = getSharedPreferences("com.zennerel.oreoandroid8.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if(pref != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null)
        {
            // If the preferences mode hasn't been saved, try the current playlist (if it's loaded)
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Starts from SEQUENTIAL, which is the value the method returns.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null)
        {
            // Then try the current playlist (if it's loaded)
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private boolean isPlayingFromPlaylist()
    {
        // True only when the service is bound, a playlist exists, and the service holds that same
        // playlist.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles the transport buttons and indicators. Play hands this list to the service and sends
     * PLAY with the list's current index, or 0 when there is no list. Prev and next go through the
     * service when it plays this list; otherwise they only move the list's selection and redraw
     * the rows.
     */
    @Override
    public void onClick(final View view)
    {
        if(view == null) return;
        final int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 1);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            if(isPlayingFromPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingFromPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The shuffle indicator only looks up a message string; the shuffle mode is not
            // changed.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Each tap steps the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving it
            // and showing a toast.
            switch(getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu group id selects the action and the item id carries the track position, as added in
     * onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int itemNum         = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if(itemNum == -1)
        {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch(groupId)
        {
            case 1: // Set as ringtone
            {
                // The same flags decide whether onCreateTrackContextMenu adds these items. The
                // write-settings grant is checked first, then the storage permission.
                if(!ringtoneAllowed) break;
                if (canWriteSettings())
                {
                    requestRingtonePermission(PERMISSION_CODE_SET_RINGTONE, itemNum);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_CODE_SET_RINGTONE, itemNum);
                }
                break;
            }
            case 2: // Set as notification sound
            {
                if(!notificationAllowed) break;
                if (canWriteSettings())
                {
                    requestRingtonePermission(PERMISSION_CODE_SET_NOTIFICATION_SOUND, itemNum);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_CODE_SET_NOTIFICATION_SOUND, itemNum);
                }
                break;
            }
            case 3: // Set as alarm sound
            {
                if(!alarmAllowed) break;
                if (canWriteSettings())
                {
                    requestRingtonePermission(PERMISSION_CODE_SET_ALARM_SOUND, itemNum);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_CODE_SET_ALARM_SOUND, itemNum);
                }
                break;
            }
            case 4: // Share
            {
                if(!shareAllowed) break;
                Intent sendIntent = null;
                if (playlist != null)
                {
                    final AudioItem trackItem = playlist.getItem(itemNum);
                    if (trackItem != null)
                    {
                        // buildTrackLabel already wraps the text in the listening_to string; the
                        // app-name fallback is used only if that comes back empty.
                        String title = buildTrackLabel(trackItem);
                        if(title.length() == 0)
                        {
                            title = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
                        }
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                    else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if(sendIntent != null)
                {
                    startActivity(sendIntent);
                }
                break;
            }
            case 6: // Track info
            {
                if(playlist == null) break;
                final AudioItem trackItem = playlist.getItem(itemNum);
                if(trackItem != null)
                {        
                    trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;
                    // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
                    // pendingTrackItem and launches the loader.
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }
            // Sets up a download that starts playback when it finishes. A PendingIntent for
            // AudioService PLAY carries the track index, player type, playlist id, manager key
            // prefix, title, and a nested PendingIntent to reload FILE_NAME through the manager.
            // The cache service fires it after downloading.
            case 11: // Download and play
            {
                if(playlist == null) break;
                final AudioItem trackItem = playlist.getItem(itemNum);
                if(trackItem == null) break;
                if(!trackItem.isDownloadable()) break;
                if(trackItem.type.isLiveStream()) break;
                final String uriOfSelectedItem = trackItem.uri;
                // Each PendingIntent takes its own code from RequestCodes.next(). PendingIntents
                // that differ only in extras would otherwise match an existing one instead of
                // being distinct.
                final int requestCode = RequestCodes.next();
                final Playlist selectedPlaylist = playlist;
                final String trackName = trackItem.title;
                final Intent playIntent = new Intent("com.zennerel.oreoandroid8.sounds.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TRACK_INDEX", itemNum);
                playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 1);
                if(selectedPlaylist != null)
                {
                    playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYLIST_ID", selectedPlaylist.id);
                }
                playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio182418_PlaylistManager.getKeyPrefix());
                if((trackName != null) && (!trackName.isEmpty()))
                {
                    playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TITLE", trackName);
                }
                final Intent loadIntent = Audio182418_PlaylistManager.createLoadIntent(this, FILE_NAME);
                playIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if(autoPlayIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly; otherwise the same URI and autoplay
                // intent go to the cache service as a DOWNLOAD intent.
                if(audioCacheService != null)
                {
                    audioCacheService.download(uriOfSelectedItem, false, true, autoPlayIntent);
                }
                else
                {
                    Intent intent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", uriOfSelectedItem);
                    intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY", true);
                    intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Same guards as download-and-play, without playback. When the cache service is
            // unbound, a DOWNLOAD intent with AUTOPLAY false is sent instead.
            case 12: // Queue download
            {
                if(playlist == null) break;
                final AudioItem trackItem = playlist.getItem(itemNum);
                if(trackItem == null) break;
                if(!trackItem.isDownloadable()) break;
                final String uriOfSelectedItem = trackItem.uri;
                if(trackItem.type.isLiveStream()) break;
                if (audioCacheService != null)
                {
                    audioCacheService.enqueueDownload(uriOfSelectedItem);
                }
                else
                {
                    final Intent downloadIntent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", uriOfSelectedItem);
                    downloadIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            case 13: // Cancel download
            {
                if(playlist == null) break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                if(audioCacheService == null) break;
                final AudioItem trackItem = playlist.getItem(itemNum);
                if(trackItem == null) break;
                audioCacheService.cancelDownload(trackItem.uri);
                break;
            }
            case 14:
            case 15: // Play
            {
                playTrack(itemNum);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause
            {
                if ((audioService == null) || (playlist == null)) break;
                // Pause and stop act only when the chosen row is the service's current item in
                // this same list; other rows do nothing.
                if((!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemNum)))) break;
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            }
            case 17: // Stop
            {
                if ((audioService == null) || (playlist == null)) break;
                if((!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemNum)))) break;
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }
            case 18: // Stop loading
            {
                if ((audioService == null) || (playlist == null)) break;
                boolean changed = false;
                // For the track being played, playback is reset and its cache progress zeroed. For
                // any other row, only the progress is zeroed, and only with a bound cache service.
                // The rows are redrawn only when something was done.
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemNum))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(itemNum), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getItemUri(itemNum), 0);
                    changed = true;
                }
                if(changed)
                {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: // Delete
            {
                if(playlist == null) break;
                final AudioItem trackItem = playlist.getItem(itemNum);
                if(trackItem == null) break;
                // Deletes the local copy through the bound service, or by sending a DELETE intent
                // when it is unbound.
                if(audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(trackItem.uri);
                }
                else
                {
                    final Intent deleteIntent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", trackItem.uri);
                    startService(deleteIntent);
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item); // Still not handled
            }
        }
        return true;
    }

    /**
     * Builds share text from the title followed by any artist, album and year in brackets, joined
     * by ", ". For example, title "Bell", no artist, album "Bells", year "2001" gives "Bell
     * (Bells, 2001)". A shareable URI is added after a space. With no title the URI alone is used,
     * and the result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(final AudioItem trackItem) 
    {
        String title = "";
        if (trackItem != null) 
        {
            final String trackTitle = trackItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                final String trackArtist = trackItem.artist;
                final String trackAlbum = trackItem.album;
                final String trackYear = trackItem.year;
                final boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                final boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                final boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                title = trackTitle;
                if (hasArtist || hasAlbum || hasYear) 
                {
                    title += " (";
                    if (hasArtist) 
                    {
                        title += trackArtist;
                        if (hasAlbum) 
                        {
                            title += ", " + trackAlbum;
                            if (hasYear) 
                            {
                                title += ", " + trackYear;
                            }
                        } 
                        else
                        {
                            if (hasYear) 
                            {
                                title += ", " + trackYear;
                            }
                        }
                    } 
                    else 
                    {
                        if (hasAlbum) 
                        {
                            title += trackAlbum;
                            if (hasYear) 
                            {
                                title += ", " + trackYear;
                            }
                        } 
                        else 
                        {
                            if (hasYear) 
                            {
                                title += trackYear;
                            }
                        }
                    }
                    title += ")";
                }
                if (trackItem.hasShareableUrl()) 
                {
                    if (title.length() > 0) 
                    {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            } 
            else 
            {
                final String fileName = trackItem.uri;
                if ((fileName != null) && (fileName.length() > 0))
                {
                    title = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Adds the ringtone, notification, alarm and share items, each in its own group 1 to 4 with
     * the row position as the item id, matching the switch in onContextItemSelected. An invalid
     * position gets no items, and the ringtone item also needs a phone.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position)
    {
        // Insert some extra context menu items based on certain
        // preconditions.
        if(
            (playlist == null)
         || (!playlist.isValidIndex(position))
        ) return;
        final AudioItem audioTrack = playlist.getItem(position);
        final String title = (audioTrack == null) ? getString(R.string.audio_context_menu_title) : audioTrack.title;
        menu.setHeaderTitle(title);

        // Do not set ringtones from track if no phone is available in this device!
        if(ringtoneAllowed && hasPhone())
        {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed)
        {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed)
        {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed)
        {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private boolean hasPhone()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
        // phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppId; it names the app in the share
     * fallbacks.
     */
    int defaultNameRes = -1;
    /**
     * One toast is reused, so quick repeat-mode taps replace its text rather than stacking toasts.
     */
    private Toast toast = null;
    private String statusText;
    /**
     * These flags gate both adding the context menu items and handling them; with shareAllowed
     * false, the share item is neither added nor acted on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareVisible = false;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Toggled on each blinkRunner run to flash the elapsed-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Set by onToolbarSwatchReady; a vibrant colour of -1 leaves it unchanged.
     */
    private int toolbarColor;
    private int swatchColor = -536870913;
    private int swatchDarkColor = -536870913;
    /**
     * Restores dialog and menu state, then decides where the playlist comes from. If the manager
     * is already loading or expanding, it waits for that broadcast. Otherwise an expandable list
     * is loaded from the saved file, and a fixed one is built from resources and shown at once.
     * The display rotation is stored for onPause.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio182418_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultNameRes == -1)
        {
            defaultNameRes = AppInfo.getAppId(this);
        }

        // Set when the track info dialog was showing or being loaded before the restart
        boolean trackInfoPending = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending also becomes true when a fetch was in progress, so either case asks
            // for a fresh load.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) trackInfoPending = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if(intent != null)
        {
            // A launch intent may name a track to start; -1 means none, and refreshList or the
            // audio connection uses it up.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        final boolean usePlaylistManager = Audio182418_PlaylistManager.isLoadingOrExpanding(this);
        if(!usePlaylistManager)
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio182418_track_types, R.array.Audio182418_track_files );
            if(playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 hours. Passing 0 when track info was showing or loading sends
                // a different age limit to the manager for that restart.
                loadPlaylist( ((!showingTrackInfo) && (!trackInfoPending)) ? 86400000L : 0 );

            }
            else // Otherwise build the playlist from the resource arrays.
            {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio182418/playlist_656451_617121_182418";
                // The fixed playlist comes straight from the four resource arrays, so no manager
                // round trip or save is involved.
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio182418_track_files, R.array.Audio182418_track_titles, R.array.Audio182418_track_descriptions, R.array.Audio182418_track_types);
                resourceExpander.ordering = Playlist.Ordering.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            // On a first launch while the manager is busy, the flags are worked out here; a
            // restored instance keeps its saved flags.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio182418_track_types, R.array.Audio182418_track_files );
                needRefresh = playlistExpandable;
            }
            // A restart during expansion shows the spinner again, deferred through
            // progressWhenReady if the menu is not built yet.
            if(Audio182418_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            // onPause compares against this to tell a rotation from a real pause.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Track index from the launch intent, -1 when none is pending.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation at creation, or -1 when no display was found.
     */
    private int displayRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds SoundboardService through audioConnection, which treats the binder as a LocalBinder
     * holding an AudioService. Each receiver is registered only when its field is null, and onStop
     * clears the fields, so one start/stop cycle registers each receiver once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            final Intent intent = new Intent("com.zennerel.oreoandroid8.sounds.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started so it outlives the binding. Its bind here is unconditional
        // and is matched by the unconditional unbind in onStop.
        startService(new Intent("com.zennerel.oreoandroid8.sounds.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.zennerel.oreoandroid8.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.zennerel.oreoandroid8.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zennerel.oreoandroid8.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onRestart()
    {
        // Only managed playlists are refreshed on return. An EXPANDED status expands again from
        // resources; a SAVED one reloads the file with the 24-hour limit.
        super.onRestart();
        if(playlistExpandable)
        {
            AdLoader.refresh();
            final PlaylistStatus status = Audio182418_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stops playback when the activity pauses while playing, unless the display rotation differs
     * from the one at onCreate, which means a rotation is recreating the activity. The list
     * position is saved and retainingInstance cleared.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if((audioService != null) && audioService.isPlaying())
        {
            final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null)
            {
                final int rotation = display.getRotation();
                // Stop playback unless the pause comes from a rotation
                if(displayRotation == rotation)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A managed list is saved on stop unless the manager is already saving or expanding, which
        // would race with this write.
        if(playlistExpandable && !Audio182418_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding drops the cache service binding; the next onStart binds again and
        // cacheConnection runs a new sync task.
        unbindService(cacheConnection);
        if(serviceBound || serviceStarted)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so later broadcasts and status updates look them up again or skip
        // them.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called by the loader listeners when metadata is ready. The work is posted to handler,
     * created with the activity, so the dialog changes run on its thread. It fills the dialog
     * fields, then replaces the progress dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata loadedInfo)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if(handler != null) 
        {
            handler.post(new Runnable()
            {
                @SuppressWarnings("unused")
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null, or the reference returned by StreamMetadata.empty(), counts as no
                    // metadata; then only the track's title and description are shown.
                    if ((loadedInfo != null) && (loadedInfo != StreamMetadata.empty()))
                    {
                        final String nl = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();
                        String builtName = null;
                        final String streamTitle = loadedInfo.getTitle();
                        if (streamTitle.length() > 0)
                        {
                            // A non-empty stream title goes under the track title after two line
                            // separators.
                            builtName = trackItem.title + nl + nl + streamTitle;
                        }
                        else
                        {
                            builtName = trackItem.title;
                        }
                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        sb.append(getString(loadedInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                        .append(getString(R.string.metadata_current_listeners, loadedInfo.currentListeners, loadedInfo.uniqueListeners)).append(nl)
                        .append(getString(R.string.metadata_peak_listeners, loadedInfo.peakListeners)).append(nl)
                        .append(getString(R.string.metadata_max_listeners, loadedInfo.maxListeners)).append(nl)
                        .append(getString(R.string.metadata_bitrate, loadedInfo.bitrate));
                        trackTitle = builtName;
                        trackShoutcast = sb.toString();
                    }
                    else
                    {
                        trackTitle = trackItem.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every loaded track.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Only abandons the pending fetch.
     */
    void showAlbumView()
    {
        pendingTask = null;
        pendingTrackItem = null;
    }

    void showAlbumArtwork()
    {
        trackInfoScrollY = 0;
    }

    void configOptionsMenu()
    {
        // Rebuilds the options menu, running onCreateOptionsMenu again.
        supportInvalidateOptionsMenu();
    }

    /**
     * Applies the mode to the service and the playlist, then stores it under REPEAT_MODE in the
     * same preferences file getRepeatMode reads. commit writes synchronously. The toast shows only
     * for a non-empty message, so the options menu, which passes null, changes the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getSharedPreferences("com.zennerel.oreoandroid8.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if(pref != null)
        {
            final SharedPreferences.Editor editor = pref.edit();
            if(editor != null) // Saving the repeat mode in this activity so that we can persist its state.
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private boolean isNewBadHtml(final String html)
    {
        // True when the URI is set and differs from lastBadHtml; a null URI gives false.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * The text is kept in statusText even when the view is not found, so it is saved and reapplied
     * in onCreate.
     */
    private void setStatusText(final String message)
    {
        statusText = message;
        if(titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(message);
        }
    }

    /**
     * The track info dialog's view is kept in trackInfoView for onPrepareDialog and for saving the
     * scroll offset. Dismissing it with OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch, drops the pending track
                        // and removes the dialog, so the next request builds a fresh one.
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For track info, each metadata section's heading,
     * divider and text are shown with the text when it is non-empty, and set GONE otherwise. For
     * the progress dialog, the fetch for pendingTrackItem starts here.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                if((showingTrackInfo) && (trackInfoView != null))
                {        
                    TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if(titleText != null)
                    {
                        // A null or empty title is shown as the track_has_no_title string.
                        String message = (trackTitle != null) ? trackTitle : "";
                        if(message.length() == 0)
                        {
                            message = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(message);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if((trackArtist != null) && (trackArtist.length() > 0))
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(artistDivider != null)
                        {
                            artistDivider.setVisibility(android.view.View.VISIBLE);
                        }
                        if(artistText != null)
                        {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(android.view.View.GONE);
                        }
                        if(artistDivider != null)
                        {
                            artistDivider.setVisibility(android.view.View.GONE);
                        }
                        if(artistText != null)
                        {
                            artistText.setVisibility(android.view.View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if((trackAlbum != null) && (trackAlbum.length() > 0))
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(albumDivider != null)
                        {
                            albumDivider.setVisibility(android.view.View.VISIBLE);
                        }
                        if(albumText != null)
                        {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(android.view.View.GONE);
                        }
                        if(albumDivider != null)
                        {
                            albumDivider.setVisibility(android.view.View.GONE);
                        }
                        if(albumText != null)
                        {
                            albumText.setVisibility(android.view.View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if((trackYear != null) && (trackYear.length() > 0))
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(yearDivider != null)
                        {
                            yearDivider.setVisibility(android.view.View.VISIBLE);
                        }
                        if(yearText != null)
                        {
                            yearText.setText(trackYear);
                            yearText.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(android.view.View.GONE);
                        }
                        if(yearDivider != null)
                        {
                            yearDivider.setVisibility(android.view.View.GONE);
                        }
                        if(yearText != null)
                        {
                            yearText.setVisibility(android.view.View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if((trackShoutcast != null) && (trackShoutcast.length() > 0))
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(android.view.View.VISIBLE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(android.view.View.GONE);
                        }
                        if(shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(android.view.View.GONE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setVisibility(android.view.View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if((trackDescription != null) && (trackDescription.length() > 0))
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(android.view.View.VISIBLE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(android.view.View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; trackInfoScrollY is read at run time.
                                scrollView.post
                                (
                                        new Runnable()
                                        {
                                            @SuppressWarnings("unused")
                                            @Override
                                            public final void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(android.view.View.GONE);
                        }
                        if(descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(android.view.View.GONE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setVisibility(android.view.View.GONE);
                        }
                    }
                }
            }
            break;

            // Because the fetch starts in prepare, a restored progress dialog starts it again from
            // the saved pendingTrackItem.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem trackItem = pendingTrackItem;
                if(trackItem != null) 
                {
                    if(!trackItem.type.isLiveStream())
                    {
                        pendingTrackItem = trackItem;
                        final Audio182418_LocalTrackListener finishedListener = new Audio182418_LocalTrackListener
                        (
                            this,
                            trackItem
                        );
                        // Assets are opened as file descriptors and read by AssetLoadTask; other
                        // local items are loaded by path through FileLoadTask.
                        if(trackItem.isAsset())
                        {
                            final AssetLoadTask assetLoadTask = new AssetLoadTask(finishedListener);
                            pendingTask = assetLoadTask;
                            try
                            {
                                // The playlist folder prefixes the asset name when set: folder
                                // "sounds" and URI "bell.mp3" open "sounds/bell.mp3".
                                String fileName = (playlist.folder != null && !"".equals(playlist.folder)) ? (playlist.folder + "/" + trackItem.uri) : trackItem.uri;
                                final AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetLoadTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (final IOException e)
                            {
                                // An unopenable asset clears the pending fields and posts the
                                // failure runnable, so the progress dialog is not left waiting.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if(handler != null) 
                                {
                                    handler.post(new Audio182418_AssetFailureRunnable(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            final FileLoadTask fileLoadTask = new FileLoadTask(finishedListener);
                            pendingTask = fileLoadTask;
                            fileLoadTask.execute(new String[] { trackItem.uri });
                        }
                    }
                    else
                    {
                        // Stream metadata is fetched only for a URI other than lastBadHtml; a
                        // matching URI shows empty metadata straight away.
                        if(isNewBadHtml(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            final Audio182418_StreamTrackListener finishedListener = new Audio182418_StreamTrackListener
                            (
                                this,
                                trackItem
                            );
                            final StreamLoadTask streamLoadTask = new StreamLoadTask(finishedListener);
                            pendingTask = streamLoadTask;
                            streamLoadTask.execute(new String[] { trackItem.uri });
                        }
                        else
                        {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    }
                }
                else // Invalid track item.
                {
                    // With no pending track, the no-track runnable is posted instead of starting a
                    // fetch.
                    if(handler != null) 
                    {
                        handler.post(new Audio182418_NoTrackRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Shows the share item as an always-visible icon only when shareVisible. The refresh item is
     * kept only when needRefresh, and it is remembered so a spinner deferred through
     * progressWhenReady starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(shareVisible)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } 
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base class's overload with the inflater and menu already used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                // The radio item matching the stored repeat mode is checked each time the menu is
                // prepared, so it follows changes made by the indicator button.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case OFF: menuItemId = R.id.repeat_mode_off; break;
                        default: break;
                }
                final MenuItem item = repeatMenu.findItem(menuItemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Items left unhandled, including both shuffle items, fall through to the base class.
        boolean handled = false;
        final int menuItemId = item.getItemId();
        switch(menuItemId)
        {
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a loaded playlist; without one the item is passed on to the
                // base class.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                break;
            }

            case R.id.shuffle_mode_on:
            {
                break;
            }

            case R.id.goto_current_track:
            {
                final String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String title = "";
                // What is playing takes priority over the selection. The now-playing text is used
                // unless it is empty or the no_track placeholder, and a shareable URI of the
                // current item is added after a space.
                if(audioService != null && audioService.isActive()) // Now playing is more important than what is selected
                {
                    final String trackTitle = audioService.getNowPlayingText();
                    if((trackTitle != null) && (0 < trackTitle.length()) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem trackItem = audioService.getCurrentItem();
                    if(trackItem != null)
                    {
                        if(trackItem.hasShareableUrl())
                        {
                            if(title.length() > 0) title += " ";
                            title += trackItem.uri;
                        }
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex()!= -1)) // Look at the selected track
                {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }

                // When neither source gave text, the share line names the app instead.
                if(title.length() == 0)
                {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
                }
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The position is saved first, so the rebuilt list scrolls back to the same row in
                // refreshList.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.stop:
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
        }

        if(!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Playback stops when the activity is destroyed, except during a configuration change
        // flagged by retainingInstance.
        if((audioService != null) && (!this.retainingInstance) && (audioService.isPlaying()))
        {
            // Always stop the audio before destroying!
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        // The fetch is cancelled so its listener does not act on a destroyed activity.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving through the home button or a similar action stops playback, except during a
        // configuration change.
        if((audioService != null) && (!this.retainingInstance) && (audioService.isPlaying()))
        {
            // Stop the audio when the user leaves the activity.
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change so onDestroy and onUserLeaveHint leave playback alone;
        // onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(final Bundle state)
    {
        // Every key written here is read back in onCreate, spelt exactly as written, including
        // "LastBad7Html".
        super.onSaveInstanceState(state);
        if(pendingTrackItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists.
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                final View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if(scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), under
     * "listIndex" with a synchronous commit; refreshList restores it.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if(pref != null)
            {
                final SharedPreferences.Editor editor = pref.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Without the menu item yet, remember to start once the menu is created.
        if(refreshItem != null)
        {
           // The refresh item's icon is replaced by the progress layout until stopRefreshAnimation
           // clears it.
           MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
           // Also clears progressWhenReady, so a menu built later does not restart the spinner.
           MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.action.SAVE", null, this, Audio182418_PlaylistManager.class);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", FILE_NAME);
        // The list goes into the manager's static holder before the SAVE intent is sent, because
        // the manager saves whatever that holder contains.
        Audio182418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int darkVibrantColor)
    {
        if(vibrantColor != -1) toolbarColor = vibrantColor;
    }

    /**
     * On binding, if the service already holds a non-empty list that is the same as this one, the
     * activity adopts the service's instance so both share index and position. An empty service
     * gets this activity's list. Then any launch-requested track, or a pending refresh, starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) 
        {
            final LocalBinder binder = (LocalBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            if (playlist != null)
            {
                if (audioService != null)
                {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                    {
                        // The service already has a playlist; adopt it if it is ours.
                        if(playlist.isSameAs(currentPlaylist))
                        {
                            playlist = currentPlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted instance so the rows reflect
                            // the service's copy.
                            final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                }
                else return;

                if(autoPlayTrack >= 0) 
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if(refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) 
        {
            // Each binding points the service at PREVIOUS_CACHE_FILE_NAME, merges this activity's
            // cache file into it and deletes that file, then starts a sync task. onStop cancels
            // only the task held in cacheSyncTask.
            final LocalBinder binder = (LocalBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile(PREVIOUS_CACHE_FILE_NAME);
            audioCacheService.mergeAndDelete(Audio182418.CACHE_FILE_NAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio182418.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) 
        {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private AudioCacheApi cacheObserver;

    private BlinkHandler blinkRunner = new BlinkHandler
    (
        new Runnable()
        {
            @SuppressWarnings("unused")
            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    // Each run flips the elapsed-time text between visible and invisible; how
                    // often it runs is up to BlinkHandler.
                    currentTimeView.setVisibility(blinkVisible
                       ? android.view.View.VISIBLE
                       : android.view.View.INVISIBLE
                    );
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Created along with the activity, so posted runnables run on the thread the activity was
     * built on.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service's position to the seek bar and the time label, showing "0:00" when the
     * position is -1. It reposts itself every 1000 ms while the service is playing, and stops once
     * playback ends or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService == null) return;
            if(seekBar == null) return;
            final int position = audioService.getCurrentPosition();
            if(position != -1)
            {
                seekBar.setProgress(position);
                if(currentTimeView == null) // Look the view up if it isn't cached yet
                {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if(currentTimeView != null)
                {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            }
            else
            { // If position returns -1 show 0:00
                // Passing -1 to setProgress leaves the bar at its minimum, because ProgressBar
                // clamps values below zero.
                seekBar.setProgress(position);
                if(currentTimeView == null) // Look the view up if it isn't cached yet
                {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if(currentTimeView != null)
                {
                    currentTimeView.setText("0:00");
                }
            }
            if(audioService.isPlaying())
            {
                // Repeat in a second
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
}
