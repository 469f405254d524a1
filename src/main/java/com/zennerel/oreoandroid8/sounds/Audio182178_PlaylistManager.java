/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step writes its status to shared preferences, so static helpers can query progress from any
 * context. Results go out as local broadcasts. A LOAD or EXPAND stores its result in a static
 * current playlist, and later EXPAND and SAVE requests read that playlist, so EXPAND only succeeds
 * after a playlist is current. CANCEL is caught in `onStartCommand` on the main thread, which sets
 * flags that the worker checks after each long step.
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

/**
 * This service loads, expands and saves playlists for Audio182178 on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audio182178_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * the getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
	 * main thread, read it and mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent on the main thread; the worker checks it between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio182178_PlaylistManager() {
		super("Audio182178_PlaylistManager");
	}

	/**
	 * Returns an Intent for launching a playlist load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.action.LOAD",
				null,
				context,
				Audio182178_PlaylistManager.class);
		loadIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check in loadPlaylist.
		loadIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadIntent;
	}

	/**
	 * Loads a Playlist from a file. Returns null if the file is missing,
	 * stale or cannot be read.
	 * 
	 * Should not be called on the UI/event thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long startTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				boolean tooOldToLoad = false;
				// If the loader was cancelled or failed, no status is set here, so the caller's
				// LOADING remains and null is returned.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: start 5000, lastModified 3000, max age 1000 gives age 2000, which
					// is too old and becomes STALE. A negative age (modified after the start time)
					// is also treated as stale.
					long ageMillis = startTimeMilliSecs - loader.lastModifiedMillis;
					if (maxAgeMilliSecs > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
						tooOldToLoad = true;
					}
					if (!tooOldToLoad) {
						playlist = loader.toPlaylist(this);
						/**
						 * Successfully loaded and parsed the playlist.
						 */
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent makes it
						// current or broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the current playlist status, which is stored in shared
	 * preferences.
	 * 
	 * @param wrapper
	 *            The context.
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Status is stored by enum name, so it round-trips through valueOf.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return prefix for actions
	 */
	public static String getActionPrefix() {
		return "com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.";
	}

	/**
	 * Sets the currently loaded/saved playlist in memory.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given Playlist to a file.
	 * 
	 * Sends PLAYLIST_SAVED if successful. On any problem the status becomes
	 * ERROR_SAVING and an ERROR broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The null or empty check comes before any file work; the error broadcast then carries
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The writer is kept in `loader`, so a CANCEL arriving during the write can mark it
			// cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status of the PlaylistManager and stores it in shared
	 * preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				// commit writes synchronously, so another component calling getStatus right after
				// a broadcast sees this value.
				editor.commit();
			}
		}
	}

	/**
	 * Send a broadcast back to initiator on error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the current status, which is why every caller sets an error status before
		// calling this.
		errorIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Gets the currently loaded/saved playlist in memory.
	 * 
	 * @return The playlist, or null if none has been set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the playlist manager currently expanding a playlist?
	 * 
	 * Based on its current status.
	 * 
	 * @param activity
	 *            Activity.
	 * @return True if expanding.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is loading or expanding.
	 * 
	 * @param activity
	 *            Activity.
	 * @return True if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		final PlaylistStatus playlistManagerStatus = getStatus(activity);
		return playlistManagerStatus == PlaylistStatus.LOADING
				|| playlistManagerStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist manager currently saving or expanding a playlist?
	 * 
	 * Based on its current status.
	 * 
	 * @param activity
	 *            Activity.
	 * @return True if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus playlistManagerStatus = getStatus(activity);
		return playlistManagerStatus == PlaylistStatus.SAVING
				|| playlistManagerStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left alone; only loading or saving loaders are marked cancelled
		// when status is not SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME");
				Playlist newPlaylist = null;
				// Default when the extra is absent is 86400000 ms (24 hours); createLoadIntent
				// always supplies 0.
				long maxAgeMilliSecs = intent.getLongExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename,
							maxAgeMilliSecs);
					// A CANCEL seen after loading turns any result, even a loaded playlist, into
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							/**
							 * Successfully loaded and parsed the playlist.
							 */
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before broadcasting, so receivers calling
							// getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(newPlaylist);
							loadedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME",
									filename);
							loadedIntent.putExtra(
									"com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.STATUS",
									status.name());
							notLoadedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Expansion starts from whatever LOAD or EXPAND last made current; with none, it
				// ends in ERROR_EXPANDING.
				Playlist originalPlaylist = getCurrentPlaylist();
				String ownerId;
				if (originalPlaylist != null) {
					ownerId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(
							"com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpand = false;
					// A null filename still reads the flag; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(
								"com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// The early return skips the post-expansion checks when a CANCEL arrived
					// before expanding began.
					if (!cancelled) {
						if (originalPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										originalPlaylist.id,
										originalPlaylist.name);
								if (expander != null) {
									expander.description = originalPlaylist.description;
									expander.version = originalPlaylist.version;
									expander.author = originalPlaylist.author;
									expander.link = originalPlaylist.link;
									newPlaylist = expander
											.expand(resources.getStringArray(filesResId),
													resources.getStringArray(titlesResId),
													resources.getStringArray(descriptionsResId),
													resources.getStringArray(typesResId)
													)
											.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ownerId);
						return;
					}
					// A cancel during expand is checked first, so a partly built playlist is
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ownerId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist before the expanded one
						// replaces it as current.
						AudioService
								.onPlaylistExpanded(originalPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						expandedIntent.putExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						// The save runs only after the expanded broadcast, so receivers see
						// EXPANDED before SAVING.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, ownerId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; the null-playlist case still ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra("com.zennerel.oreoandroid8.sounds.PlaylistManager.extra.FILENAME"));

			} else if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts
			// while the worker is still busy instead of waiting its turn.
			if ("com.zennerel.oreoandroid8.sounds.Audio182178.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
