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

/**
 * A service that is responsible for everything related to processing a
 * {@link Playlist}: loading, saving, and expanding it by linking
 * {@link Track}s to their sound files. It hands off all this work to a
 * {@link Playlist.PlaylistFile} or a {@link Playlist.PlaylistExpander}.
 * <p>
 * This service is idle unless sent an intent. Whatever it is doing,
 * it can always be forced to shut down by sending it the intent
 * {@link #ACTION_CANCEL}.
 */
public class Audio182511_PlaylistManager extends IntentService {
    // ===========================================================================================
    // private static final data
    // ===========================================================================================

    private static final String ACTION_LOAD =
            "com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast when {@link #ACTION_LOAD} has loaded
     * the {@link Playlist}.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast" + "."
            + "PLAYLIST_LOADED";

    /**
     * Broadcast when {@link #ACTION_LOAD} did not load
     * a Playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast" + "."
            + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when {@link #ACTION_EXPAND} has
     * expanded the {@link Playlist}.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast" + "."
            + "PLAYLIST_EXPANDED";

    /**
     * Broadcast when {@link #ACTION_SAVE} has saved
     * the {@link Playlist}.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast" + "."
            + "PLAYLIST_SAVED";

    /**
     * Broadcast when the service has encountered an error.
     */
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast" + "." + "ERROR";

    // ===========================================================================================
    // private static data
    // ===========================================================================================

    /**
     * The one and only Playlist object held by this service.
     */
    private static Playlist loadedPlaylist;

    // ===========================================================================================
    // private volatile data
    // ===========================================================================================

    /**
     * The current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcaster used to send our broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The object used to load the {@link Playlist}.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * The object used to expand the {@link Playlist}.
     */
    private volatile Playlist.PlaylistExpander expander;

    /*
     * True once {@link #ACTION_CANCEL} is received.
     */
    private volatile boolean cancelled;

    // ===========================================================================================
    // static method loadIntent
    // ===========================================================================================
    static Intent loadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio182511_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age test in loadPlaylist. Without this extra, onHandleIntent would apply
        // a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // load no matter how old it is
        return intent;
    }

    /**
     * Creates the service. This constructor must be present for the
     * service to run.
     */
    public Audio182511_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio182511_PlaylistManager");
    } // constructor

    /**
     * Reads a {@link Playlist} from a JSON file and reconstructs it in memory.
     *
     * @param filename the pathname of the JSON file where the {@link Playlist} is saved.
     * @return the {@link Playlist} or null if something went wrong in the process
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // null is returned on every failure path: cancelled, failed, stale, not found or an I/O
        // error.
        Playlist playlist = null;

        // The loader must not be null.
        this.loader = new Playlist.PlaylistFile();
        if (this.loader == null) {
            // Halt.
            return playlist;
        } // if

        // Load from file.
        try {
            // Record the current time.
            final long currentTimeMillisecs = System.currentTimeMillis();

            // @throws FileNotFoundException, IOException
            // Stop if loading was cancelled or failed.
            this.loader.load(this, filename);
            // Returns null without changing the status. The caller then either reports a
            // cancellation or sends the not-loaded broadcast with the status still LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            } // if

            // Determine whether the playlist is too old to be accepted.
            // The playlist age is the time between the last modification and now,
            // which is always positive unless the user sets the clock backwards
            // between the load and the current time test.
            // The max age == 0 is a special value signifying, to load no matter how old the
            // playlist is.
            final long playlistAgeMillisecs =
                    (currentTimeMillisecs - this.loader.lastModifiedMillis);
            // A max age of 0 or less disables the age test. Otherwise the playlist is stale if its
            // timestamp is in the future or if it is older than the limit. With a one-day limit of
            // 86,400,000 ms, a file modified 90,000,000 ms ago is STALE.
            if ((0 < maxAgeMillisecs)
                    && ((0 > playlistAgeMillisecs)
                    || (playlistAgeMillisecs > maxAgeMillisecs))) {
                // Halt: Tell the user that the playlist is too old to accept
                this.setStatus(PlaylistStatus.STALE);

                // Halt.
                return playlist;
            } // if

            // Recover the playlist from the file's data.
            playlist = loader.toPlaylist(this);

            // Tell the user that the playlist is now fresh and ready to use, expanding or
            // saving.
            this.setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation and before it stores the playlist in loadedPlaylist.
            AudioService.onPlaylistLoaded(playlist);

        } catch (final FileNotFoundException e) {

            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the IOException one or it would never run.
            this.setStatus(PlaylistStatus.NOT_FOUND);

            // Halt.
            return playlist;

        } catch (final IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);

            // Halt.
            return playlist;
        } // try

        // Halt.
        return playlist;
    } // method loadPlaylist

    /**
     * Reads the status of this service from {@link SharedPreferences}.
     *
     * @param contextWrapper The service's context wrapper
     * @return the {@link PlaylistStatus} held by Shared Preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The key and the preference file name must match those used in setStatus.
        final String STATUS_KEY = "STATUS";
        // This reads the value setStatus last committed, from this or an earlier process, not the
        // in-memory field of a running instance.
        final SharedPreferences preferences = contextWrapper
                .getSharedPreferences("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager",
                        ContextWrapper.MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException for a stored name that matches no
                // constant. Renaming or removing a PlaylistStatus constant therefore breaks
                // reading a value committed earlier.
                result = PlaylistStatus.valueOf(preferences
                        .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            } // if- preferences contains a status
        } // if- preferences not null
        return result;
    } // method readStatus

    /**
     * Returns the prefix of this service's action and broadcast names.
     *
     * @return the prefix of this service's action and broadcast names.
     */
    public static String getPackagePrefix() {
        // The hard-coded ACTION_ strings share this prefix, and the broadcast names append
        // "broadcast." and a name, for example the prefix followed by "broadcast.ERROR". The
        // EXTRA_ strings use a different prefix.
        return "com.zennerel.oreoandroid8.sounds" + "." + "Audio182511" + "." + "PlaylistManager" + ".";
    } // method getPackagePrefix

    /**
     * Saves the globally held loadedPlaylist.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        // Use the argument to overwrite the existing loadedPlaylist.
        Audio182511_PlaylistManager.loadedPlaylist = loadedPlaylist;
    } // method setLoadedPlaylist

    /**
     * Saves a {@link Playlist} to a location on the device's storage defined by
     * filename.
     *
     * @param playlist The {@link Playlist} to be saved.
     * @param filename the file name where the {@link Playlist} is to be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or an empty filename yields ERROR_SAVING and an error broadcast. No
        // saved broadcast is sent.
        if (null == playlist) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // Halt.
            this.broadcastError(filename, null);
            return;
        } // if

        if ((null == filename) || ("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // Halt.
            this.broadcastError(filename, null);
            return;
        } // if

        // Update the status to let the UI know we have started the work of
        // saving the playlist.
        this.setStatus(PlaylistStatus.SAVING);

        // The loader must not be null.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        } // if

        // Use the loader to save the playlist to a file.
        try {
            //@throws IOException - file or storage error
            this.loader.write(this, filename);

            // Update the status to reflect success.
            this.setStatus(PlaylistStatus.SAVED);

            // Declare its now available for use elsewhere.
            final Intent savedIntent = new Intent();
            // The saved broadcast is sent only if save returned without an IOException.
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(savedIntent);

        } catch (final IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // Halt.
            this.broadcastError(filename, null);
            return;
        } // catch
    } // method savePlaylist

    /**
     * The field serves this instance only. The preference copy is what readStatus and the static
     * queries see.
     */
    private void setStatus(final PlaylistStatus status) {
        // Save the status in a memory object.
        // This will let it be read without using a preference.
        this.status = status;

        // Publish the status in shared preferences.
        // This will let it persist after the app shuts down.
        final SharedPreferences preferences = this
                .getSharedPreferences("com.zennerel.oreoandroid8.sounds.Audio182511.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                final String STATUS_KEY = "STATUS";
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so a readStatus call elsewhere sees the new
                // status as soon as this returns. Every caller runs on the worker thread.
                editor.commit();
            } // if- editor not null
        } // if- preferences not null
    } // method setStatus

    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus before broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        } // if
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } // if
        // broadcaster is only set in onCreate, so this must not be reached before the service is
        // created.
        this.broadcaster.sendBroadcast(errorIntent);
    } // method broadcast Error

    // ===========================================================================================
    // static method getLoadedPlaylist
    // ===========================================================================================
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // ===========================================================================================
    // static method isExpanding
    // ===========================================================================================
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // This reads the persisted status, so it needs no running instance.
        return Audio182511_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    } // method isExpanding

    /**
     * Tells whether this service is loading
     * or expanding.
     *
     * @param contextWrapper The context from which to run the startService command
     * @return true if the service is currently loading or expanding a playlist
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio182511_PlaylistManager.readStatus(contextWrapper);
        // EXPANDING counts as loading here. isBusy also counts it, together with SAVING but not
        // LOADING.
        return (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    } // method isLoading

    // ===========================================================================================
    // static method isBusy
    // ===========================================================================================

    /**
     * Tells whether this service is expanding
     * or saving.
     *
     * @param contextWrapper The context from which to run the startService command.
     * @return true if the service is currently expanding or saving a playlist, or
     * false otherwise
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio182511_PlaylistManager.readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    } // method isBusy

    // ===========================================================================================
    // method onCreate
    // ===========================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled. LocalBroadcastManager delivers only to receivers
        // in this process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    } // method onCreate

    // ===========================================================================================
    // method onDestroy
    // ===========================================================================================
    @Override
    public void onDestroy() {
        // Arrange for the loader to shut down.
        // It has no pause or restart feature until we have an important reason.
        if ((this.status != PlaylistStatus.SAVING) && (null != this.loader)) {
            // When the status is SAVING the loader is left alone, so a save in progress is not
            // cancelled on destroy.
            if (loader.isLoading() || loader.isSaving()) {
                // This sets the state field directly, and loader.isCancelled() reports it
                // afterwards.
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            } // if- loader is not yet finished
        } // if- not saving a file

        // Arrange for the expander to shut down.
        // It has no pause or restart feature until we have an important reason.
        if ((null != this.expander)) {
            // The expander is cancelled whatever the current status is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            } // if- the expander is not yet finished
        } // if- non-null expander

        super.onDestroy();
    } // method onDestroy

    // ===========================================================================================
    // method onHandleIntent
    // ===========================================================================================

    /**
     * Handles the intents processed by the service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Unless we receive a command in the intent, ignore it.
        if (null == intent) {
            return;
        } // if- intent is null

        // Get the action of the intent.
        // If we don't recognize it, ignore the intent.
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The product 86,400,000 is computed in int and fits below 2,147,483,647. Because the
            // result is stored in a long, multiplying it by a day count is done in long.
            final long MILLISECONDS_PER_DAY = (1 // millisecond
                    * 1000 // seconds
                    * 60 // minutes
                    * 60 // hours
                    * 24); // days
            // The one-day default applies only when the extra is absent. loadIntent always puts 0,
            // which means no age limit.
            final long maxAgeMillisecs = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * MILLISECONDS_PER_DAY);
            // The status is already LOADING at this point and becomes ERROR_LOADING.
            if ((null == filename) || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                // Halt.
                this.broadcastError(filename, null);
                return;
            } // if- filename is null

            // Loading takes awhile. Check for cancellation after it.
            final Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
            // && binds tighter than ||, so this reads: cancelled, or a non-null loader that is
            // cancelled, or a non-null expander that is cancelled. The expander is the one left
            // from any earlier expand by this instance.
            if (this.cancelled || (null != this.loader) && this.loader.isCancelled()
                    || (null != this.expander) && this.expander.isCancelled()) {
                // This replaces whatever status loadPlaylist set, such as FRESH or NOT_FOUND.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                // Halt.
                this.broadcastError(filename, null);
                return;
            } // if- cancelled or expander or loader cancelled

            // If there is a loaded playlist, broadcast BROADCAST_PLAYLIST_LOADED.
            if (null != newPlaylist) {
                // Declare success by broadcasting the intent's results.
                Audio182511_PlaylistManager.loadedPlaylist = newPlaylist;
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                this.broadcaster.sendBroadcast(loadedIntent);
                // Halt.
                return;
            } // if- loaded playlist
            else {
                // Report that nothing was loaded.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING. It is still LOADING if the loader failed without throwing.
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(notLoadedIntent);
                // Halt.
                return;
            } // else - nothing loaded
        } // if- received LOAD intent

        else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expanding works only on a playlist stored earlier by a load or by setLoadedPlaylist.
            // The field is static, so it is shared by every instance in the process.
            final Playlist currentPlaylist = Audio182511_PlaylistManager.loadedPlaylist;
            if (null == currentPlaylist) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Halt.
                this.broadcastError(null, null);
                return;
            } // if- null playlist
            // Captured here so the error broadcasts below can name the playlist.
            final String playlistId = currentPlaylist.id;

            // Callers must supply all four resource ids. The default 0 is never a valid resource
            // id, and getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent
                    .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
            // after the expanded broadcast has gone out.
            final boolean saveAfterExpanding = (!("".equals(filename)))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Do the expensive work of merging app resources into a Playlist object.
            Playlist expandedPlaylist = null;

            // Expanding takes awhile. Check for cancellation before and after it.
            // Skip it if it's cancelled.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                // Halt.
                return;
            } // if- cancelled
            else {
                // Get access to the app's compiled resources.
                final Resources resources = this.getResources();
                // Leaving expandedPlaylist null makes the checks below report ERROR_EXPANDING.
                if (null == resources) {
                    // Halt.
                } // if- resources is null
                // Do the work of each expand phase serially.
                else {

                    // Create the expander.
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (null != this.expander) {
                        // Create local containers for the resources.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Set the playlist data to copy into the Playlist and its Tracks.
                        this.expander.description = currentPlaylist.description;
                        this.expander.version = currentPlaylist.version;
                        this.expander.author = currentPlaylist.author;
                        this.expander.language = currentPlaylist.language;

                        // Merge the metadata and filenames in the resources into the Playlist and
                        // Tracks.
                        expandedPlaylist = this.expander
                                .expand(files, titles, descriptions, trackTypes).build();

                    } // if - non-null expander
                    else {
                        // Halt.
                    } // else - null expander
                } // else- got resources
            } // else- got loaded playlist

            // If the intent was cancelled, clean up what needs to be finished or discarded
            // and halt.
            if ((null != this.expander) && this.expander.isCancelled()) {
                // This test comes before the null test, so a cancelled expand is reported as
                // cancelled rather than as an error.
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Halt.
                this.broadcastError(null, playlistId);
                return;
            } // if- cancelled

            // If there is no expanded playlist, halt.
            if (null == expandedPlaylist) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Halt.
                this.broadcastError(null, playlistId);
                return;
            } // if- null playlist
            else {
                // Saving also takes awhile. Don't do it if the intent was cancelled.
                this.setStatus(PlaylistStatus.EXPANDED);

                // Tell the audio service that the playlist has been expanded.
                AudioService.onPlaylistExpanded(currentPlaylist);

                // If there is an expanded playlist, broadcast BROADCAST_PLAYLIST_EXPANDED.
                // Declare success by broadcasting the intent's results.
                Audio182511_PlaylistManager.loadedPlaylist = expandedPlaylist;
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcaster.sendBroadcast(expandedIntent);

                // Save the playlist if the saveAfterExpanding flag is set.
                if (saveAfterExpanding) {
                    // Runs after the EXPANDED status and broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    this.savePlaylist(expandedPlaylist, filename);
                } // if- should save
            } // else- got expanded playlist

            // Halt.
            return;
        } // if- received EXPAND intent
        else if (ACTION_SAVE.equals(action)) {
            // If loadedPlaylist is null, savePlaylist moves the status straight from SAVING to
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(
                    Audio182511_PlaylistManager.loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME)
            );
        } // else if- received SAVE intent
        else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; onStartCommand handles the cancellation.
        } // else if- received CANCEL intent
    } // method onHandleIntent

    // ===========================================================================================
    // method onStartCommand
    // ===========================================================================================

    /**
     * Sets the cancelled member if the intent contains an action of
     * {@link #ACTION_CANCEL}, tells the loader or expander to abort and
     * stops the service.
     *
     * @param intent The command ordering the service to cancel or not.
     * @param flags  Additional data about this request.
     * @param startId A unique integer representing this specific request to
     *            start.
     * @return the value returned by the superclass.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread for every start request, before the intent is queued for
        // onHandleIntent on the worker thread. A cancel therefore takes effect while an earlier
        // load or expand is still running, which is why cancelled, loader and expander are
        // volatile.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            // Arrange for the loader to shut down.
            // It has no pause or restart feature until we have an important reason.
            if (null != this.loader) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

            // Arrange for the expander to shut down.
            // It has no pause or restart feature until we have an important feature.
            if (null != this.expander) {
                expander.cancel();
            }

            // Stop the service.
            this.stopSelf();
        } // if- cancel intent
        // The cancel intent is still passed on and queued, so onHandleIntent later receives
        // ACTION_CANCEL and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    } // method onStartCommand
} // class Audio182511_PlaylistManager
