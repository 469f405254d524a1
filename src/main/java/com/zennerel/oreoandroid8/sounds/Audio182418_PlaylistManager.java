/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file. Each job
 * moves a status through setStatus, which mirrors it into private SharedPreferences so the static
 * getStatus and is… helpers can read it from any ContextWrapper without a service instance.
 * Results go out as local broadcasts carrying filename, playlist id or status extras. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE jobs read. A
 * CANCEL intent is handled on the main thread in onStartCommand, which flags the in-flight file or
 * expander so the worker reports a cancelled status.
 */
package com.zennerel.oreoandroid8.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio182418_PlaylistManager extends IntentService
{

    public Audio182418_PlaylistManager()
    {
        super("Audio182418_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the stored preference keeps its last value
        // until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Static, so it is shared by every instance and by the static accessors, and it outlives a
     * destroyed service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * job on the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.action.LOAD", null, context, Audio182418_PlaylistManager.class);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, which needs a value above 0; without this
        // extra, onHandleIntent would fall back to 24 hours.
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Returns null when the file is stale, cancelled, faulty or could not be read
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs)
    {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(playlistFile != null)
            try
            {
                // The time is read before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // This is the file's age. With a max age of 86,400,000 ms, a file saved
                    // 90,000,000 ms ago is STALE, and so is one whose lastModifiedMillis lies in the future
                    // (negative age).
                    long playlistAgeMillisecs = currentTimeMillisecs - playlistFile.lastModifiedMillis;
                    if(maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent checks for
                    // cancellation, so it can receive a playlist that is then reported as
                    // CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name as setStatus, which is the only writer of this key.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager", MODE_PRIVATE);
        // Returns UNKNOWN when no status was ever written; valueOf relies on the stored text being
        // an enum constant name, which is what setStatus stores.
        if(preferences != null && preferences.contains("STATUS"))
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            return result;
    }

    public static String getKeyPrefix()
    {
        // The prefix is the preferences file name followed by a dot.
        return "com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylistFile(Playlist playlist, String filename)
    {
        // Validated before SAVING is set, so bad input goes straight to ERROR_SAVING; a null
        // filename leaves the FILENAME extra off the error broadcast.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if(playlistFile == null)
            return;
        try
        {
            playlistFile.write(this, filename);
            // SAVED is set before the broadcast, so a receiver calling getStatus already sees
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // Reached only after write throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call from another component sees the
                // new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reads the status field at send time, so every caller sets the error status first; this
        // extra then tells receivers which step failed.
        intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file whose status is SAVING is left alone, so only loads and other saves in progress
        // are marked CANCELLED.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so a null or empty name still
                // shows LOADING briefly and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME");
                // The default 86,400,000 ms is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                // The cancel test runs before the playlist test, so a playlist read just before a
                // cancel is discarded and reported as CANCELLED_LOADING.
                if(cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Assigned before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets this playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here is whatever loadPlaylistFile left, for example STALE or
                    // NOT_FOUND, so receivers can tell why nothing loaded.
                    notLoadedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                return;
            }
            if("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole job on one playlist even if setCurrentPlaylist runs
                // on another thread meanwhile.
                Playlist current = currentPlaylist;
                if(current != null)
                {
                    String playlistId = current.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME");
                    // A null filename still sets saveAfterExpanding. savePlaylistFile then reports
                    // ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    Playlist playlist;
                    // A CANCEL that arrived before this job started skips expansion but still
                    // reaches the expander check and then the ERROR_EXPANDING branch below.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                    } else
                    if(current != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if(expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's files,
                                // titles, descriptions and track types, and expand then receives
                                // the four resource arrays.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.files = current.files;
                                playlistExpander.descriptions = current.descriptions;
                                playlistExpander.titles = current.titles;
                                playlistExpander.trackTypes = current.trackTypes;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                playlist = null;
                            }
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // Checked after expand returns, so a CANCEL that arrives during expansion
                    // discards the built playlist.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist is replaced by the expanded one just below.
                        AudioService.onPlaylistExpanded(current);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // The new playlist replaces the current one before it is saved, so a later
                        // SAVE intent writes the expanded version too.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if(saveAfterExpanding)
                            savePlaylistFile(playlist, filename);
                        return;
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when no current playlist exists, so neither a filename nor a
                // playlist id is known for the broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if("com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylistFile sets SAVING again and rejects a null current playlist or a
                // missing filename with ERROR_SAVING.
                savePlaylistFile(currentPlaylist, intent.getStringExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, which lets a CANCEL
        // reach a job already running on the worker thread.
        if(intent != null && "com.zennerel.oreoandroid8.sounds.Audio182418.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent matches no action for it and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
