/*
 * Plays one playlist through a single MediaPlayer at a time. Start commands carry the play, pause,
 * stop, previous and next actions; play() picks the track and builds a fresh player,
 * setDataSource() chooses between an asset, a cached download and a direct path or URL, and the
 * player's prepared, completion and error callbacks move the state on from there. Every state
 * change, track change and failure goes out as a local broadcast in the default category. The
 * static services list and loadedPlaylist are shared by every instance in the process, so a play
 * command for another list's id can reuse a list held elsewhere, or wait for the list its load
 * intent brings.
 */
package com.zennerel.oreoandroid8.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist with MediaPlayer: an asset from the playlist's folder, a file by its path, a
 * downloaded file from the audio cache, anything else by its URL. It takes the actions its
 * get...Action() methods name as start commands and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Prefix of every extra key read or written here; the full key is this plus a name such as
     * TRACK_INDEX or STATE.
     */
    static final String EXTRA = "com.zennerel.oreoandroid8.sounds.extra.";
    /**
     * Prefix of every broadcast action sent here, e.g. BROADCAST + "STATE_CHANGED".
     */
    static final String BROADCAST = "com.zennerel.oreoandroid8.sounds.broadcast.";
    /** The cache file the screens switch the audio cache to. */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * PREPARING spans prepareAsync() to onPrepared(); isPlaying() counts it as playing, but
     * getCurrentPosition() only asks the player in PLAYING or PAUSED.
     */
    private enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    /** The services alive in this process, so one can lend another the playlist it asks for. */
    private static final List<AudioService> services = new ArrayList<AudioService>();
    /** The last playlist a PlaylistManager loaded, until a later expansion replaces it. */
    private static volatile Playlist loadedPlaylist;

    /** The PLAYER_TYPE sent with state broadcasts. */
    public int playerType;
    /**
     * The list play() works on, possibly the same object another service or loadedPlaylist holds,
     * so index and mode changes made here are seen by every holder.
     */
    private Playlist playlist;
    /**
     * Set by play() and kept after a stop, which is why isActive() checks the state as well.
     */
    private AudioItem currentItem;
    /**
     * A new MediaPlayer for every track, null after releasePlayer(); the callbacks compare against
     * it to ignore a player already released.
     */
    private MediaPlayer player;
    private State state = State.STOPPED;
    /**
     * Set by setDataSource(): true only for a non-FILE item played straight from its uri rather
     * than from an asset or the cache.
     */
    private boolean streaming;
    /**
     * While a list is awaited from its load intent, the receiver plays pendingTrackIndex of
     * pendingPlaylistId only as long as this stays true.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * At most one at a time; every new wait unregisters the previous one first.
     */
    private BroadcastReceiver playlistLoadedReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so that any service, including one created later, can find this list by id in
     * findPlaylist().
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Forgets the loaded list only when it has the replaced list's id, so findPlaylist() stops
     * returning the stale copy while a different list loaded meanwhile is kept.
     */
    static void onPlaylistExpanded(Playlist replacedPlaylist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(replacedPlaylist)) {
            loadedPlaylist = null;
        }
    }

    /**
     * The prefix of this service's actions; SoundboardService has its own.
     */
    protected String getActionPrefix() {
        return "com.zennerel.oreoandroid8.sounds.audio.action.";
    }

    /**
     * Each action is the prefix plus a fixed name, so a subclass with another prefix gets its own
     * set, and onStartCommand() compares against those.
     */
    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Listed until onDestroy() removes it, so serviceFor() and findPlaylist() can reach this
        // instance's playlist.
        services.add(this);
    }

    @Override
    public void onDestroy() {
        services.remove(this);
        // The receiver and the player are tied to this instance and would outlive it if left
        // registered or unreleased.
        unregisterPlaylistLoadedReceiver();
        releasePlayer();
        state = State.STOPPED;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, holding this service only weakly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches none of the branches and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when absent, which play() reads as resume the paused track, else the current one,
            // else the first.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // No id, or the id of the list already held, plays within that list; any other id
            // switches lists.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                play(index);
            } else {
                // The player type changes only on a list switch and falls back to the current
                // value when the extra is missing.
                playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
                playFromPlaylist(playlistId, index,
                        intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"),
                        (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // previous() moves the list's index itself; play() is then asked for that index.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL, so a ONE_TRACK repeat mode does not keep the list on the same track when the
            // user asks for the next one.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed the system does not recreate the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a playlist that arrives later starts playing the track asked for.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Turning it off also drops the awaited id and its receiver, so a list arriving later is
        // ignored; turning it on registers nothing by itself.
        if (!autoPlay) {
            pendingPlaylistId = null;
            unregisterPlaylistLoadedReceiver();
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * Playing from the network rather than from a file.
     */
    public boolean isStreaming() {
        // streaming is left set after a pause or stop, so it only counts while isPlaying() is
        // true.
        return streaming && isPlaying();
    }

    /**
     * A track is playing or paused.
     */
    public boolean isActive() {
        return !isStopped() && currentItem != null;
    }

    public String getNowPlayingText() {
        if (!isActive()) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the title is null or empty.
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    /**
     * The position in the current track in milliseconds, -1 when nothing is loaded.
     */
    public int getCurrentPosition() {
        // Only these two states ask the player, since player is set and prepared there; STOPPED
        // and PREPARING give -1.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    public int getPlaybackPosition() {
        return Math.max(getCurrentPosition(), 0);
    }

    /**
     * Takes the current track back to its start.
     */
    public void resetPlayback() {
        // The seek needs a prepared player, but the POSITION_CHANGED broadcast with 0 goes out in
        // every state.
        if (state == State.PLAYING || state == State.PAUSED) {
            player.seekTo(0);
        }
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", 0);
        send(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list these report the defaults, and setRepeatMode() below does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays a track of the list with that id: this service's, another service's, the last one
     * loaded or, failing those, the one the load intent brings.
     */
    private void playFromPlaylist(String playlistId, int index, String managerPrefix,
                                  PendingIntent loadIntent) {
        // A list already held by a live service, or the last one loaded, is used at once, with no
        // load.
        Playlist found = findPlaylist(playlistId);
        if (found != null) {
            setPlaylist(found);
            play(index);
        } else if (loadIntent != null && managerPrefix != null) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            // Only the latest request waits; an earlier receiver is dropped.
            unregisterPlaylistLoadedReceiver();
            playlistLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every PLAYLIST_LOADED broadcast triggers a lookup, but it plays only once
                    // the wanted id is findable, that is, once onPlaylistLoaded() has stored it or
                    // a service holds it.
                    Playlist loaded = findPlaylist(pendingPlaylistId);
                    if (loaded != null && autoPlay) {
                        unregisterPlaylistLoadedReceiver();
                        setPlaylist(loaded);
                        play(pendingTrackIndex);
                    }
                }
            };
            // The action comes from the sender's prefix; the default category lets broadcasts that
            // carry it, as send() adds to its own, match.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
            // The receiver is registered before the intent is sent so that a load that answers at
            // once cannot be missed; a cancelled intent unregisters it again.
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                unregisterPlaylistLoadedReceiver();
            }
        }
    }

    /**
     * The live service with a track of that list playing or paused, if any.
     */
    static AudioService serviceFor(Playlist playlist) {
        // Returns the first match in the order the services were created.
        for (AudioService service : services) {
            if (playlist != null && playlist.isSameAs(service.playlist) && service.isActive()) {
                return service;
            }
        }
        return null;
    }

    private Playlist findPlaylist(String playlistId) {
        // Searches every live service, this one included, before the last loaded list; playlistId
        // must be non-null for the equals() calls.
        for (AudioService service : services) {
            if (service.playlist != null && playlistId.equals(service.playlist.id)) {
                return service.playlist;
            }
        }
        // The volatile field is read once, so the id check and the returned list are the same
        // object.
        Playlist loaded = loadedPlaylist;
        return loaded != null && playlistId.equals(loaded.id) ? loaded : null;
    }

    private void unregisterPlaylistLoadedReceiver() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    /**
     * Plays the track at index; an index outside the list resumes a paused track or starts the
     * current one, else the first.
     */
    private void play(int index) {
        // An empty or missing list sends no broadcast and changes no state.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // E.g. index -1 while paused resumes; while stopped with current index 2 it plays track 2;
        // with no current index it plays track 0.
        if (!playlist.isValidIndex(index)) {
            if (state == State.PAUSED) {
                resume();
                return;
            }
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        } else if (state == State.PAUSED && playlist.isCurrent(index)
                && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Sent before preparation, so listeners see the new track even when it then fails to play.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        // The old player is released first; any late callback from it fails the identity check in
        // the listeners below.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
            // PREPARING is broadcast only after the source is set, so a source that cannot be
            // opened goes straight to failed() and STOPPED.
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(currentItem);
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Reset for every item, so only the branch that streams sets it.
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor afd = getAssets().openFd(
                    TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            try {
                // openFd() gives a slice of the app package, so the player needs the start offset
                // and length along with the descriptor.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource() returns.
                afd.close();
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // The cached copy is used only if the cache lists the uri and the file is still on disk;
        // otherwise the uri itself is played.
        if (cache != null && cache.isInCache(item.uri)
                && new File(cache.getLocalPath(item.uri)).exists()) {
            player.setDataSource(cache.getLocalPath(item.uri));
        } else {
            // E.g. a FILE item's path plays with streaming false; any other type played from its
            // uri sets it true.
            streaming = item.type != AudioItem.Type.FILE;
            player.setDataSource(item.uri);
        }
    }

    private void resume() {
        // Shared by onPrepared() and by resuming a paused track; both end in PLAYING with a
        // broadcast.
        player.start();
        setState(State.PLAYING);
    }

    private void pause() {
        // Only a playing track pauses; PREPARING and STOPPED ignore the command.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.STOPPED);
        // Ends the started service; stop is also what a list running out of tracks leads to.
        stopSelf();
    }

    private void releasePlayer() {
        // The null check lets this run more than once, as stop(), play() and onDestroy() all call
        // it.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void failed(AudioItem item) {
        releasePlayer();
        setState(State.STOPPED);
        Intent intent = new Intent(BROADCAST + "ERROR");
        // The message names the title, or the uri when the title is null or empty.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play,
                !TextUtils.isEmpty(item.title) ? item.title : item.uri));
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A prepared callback from a released player, or one after a stop, starts nothing.
        if (mediaPlayer == player && state == State.PREPARING) {
            resume();
        }
    }

    /**
     * Moves on as the playlist's repeat mode says, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // AUTOMATIC lets ONE_TRACK return true without moving, so play() gets the same index; the
        // state is PLAYING, not PAUSED, so the track restarts with a new player.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            failed(currentItem);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion()
        // for it.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // Every state broadcast carries the current player type, so listeners can tell which kind
        // of player sent it.
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private void send(Intent intent) {
        // Every outgoing broadcast gets the default category, which the receivers' filters expect.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
