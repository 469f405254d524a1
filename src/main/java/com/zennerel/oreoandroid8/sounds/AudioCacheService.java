/*
 * Keeps an in-memory map from audio URLs to local files for one named cache file at a time, and
 * starts separate services that download, load, save and update those maps, reporting each outcome
 * through local broadcasts. The public API (download, cancel, delete, switch file, item accessors)
 * works on the current map and sends work intents. The nested receivers handle the worker
 * services' replies by updating item status, the set of pending URLs and the count of active
 * downloads. A static registry from filename to map lets the loader, saver and updater reach a map
 * by its name. The fields savingFile, loadingFile and currentFile make a repeated request for the
 * same file a no-op. Foreground mode starts with a download and stops, after a save if anything
 * changed, once the active count drops to zero.
 */
package com.zennerel.oreoandroid8.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries to the current map. When no map is set,
 * which is the case after onDestroy nulls it, the queries return false, an empty item or an empty
 * string.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    //region Variables
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional second listener that gets each status change after the STATUS_CHANGE broadcast has
     * been sent. It is null-checked before every call.
     */
    private AudioCacheListener externalListener;
    /**
     * Receiver for loader replies. It is registered in onCreate, unregistered in onDestroy, and
     * its null value is what decides whether registration happens.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Obtained in onCreate. Used to create the notification channel and to post download progress
     * under the same id that startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the download notification and the
     * progress notification share one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads that download() has started and that no terminal reply has closed yet. A
     * terminal reply is DOWNLOADED, CANCELLED or ERROR from the downloader, or SAVED, CANCELLED or
     * ERROR from the updater. When a decrement brings it to zero or below, it is reset to 0,
     * saveIfChanged runs and foreground mode ends.
     */
    private int activeDownloads;
    /**
     * Stamped by each status change the map reports and by each load or merge. hasChangedSinceSave
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped when the saver confirms the file in savingFile. For example, a change at 5000 ms and
     * a save at 4000 ms means the map still needs saving.
     */
    private long lastSaveTime;

    /**
     * Set in onCreate. Every outgoing event and every receiver registration goes through it, so
     * any broadcasting method needs onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The current map. It is replaced by setCurrentCache and by the merge-and-delete branch of the
     * loader receiver, and it is set to null in onDestroy.
     */
    AudioCacheMap cache;
    /**
     * Name the loader was last asked to read, or "" when none. loadFile ignores a repeat of this
     * name until LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR clears it.
     */
    private String loadingFile;
    /**
     * URLs with a download in flight. The set is created lazily and reset to null when its last
     * entry is removed, so every reader checks it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name the saver is currently writing, or "" when none. startSave drops a second request for
     * this name until the saver replies with SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    //endregion

    public AudioCacheService() {
        // Both start as "", so equals checks against any non-empty name are false until a file is
        // chosen. The listeners are created before the map so the map can be given deleteListener
        // at construction.
        currentFile = "";
        nextFile = "";
        // Given to every map this service adopts. A deletion the map reports becomes either a
        // DELETED broadcast or an ERROR broadcast carrying the local path in its message.
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String fromUri, String toPath, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                }
                else {
                    AudioCacheService.this.broadcastErrorFor(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
        // Created before onCreate runs. onCreate keeps this map and only replaces it if it is null
        // or the EMPTY instance.
        cache = new AudioCacheMap(deleteListener);
        // Stamps lastChangeTime before broadcasting, which is what makes hasChangedSinceSave true
        // after any reported status change. The status is sent as the enum constant's name,
        // together with the URL in FILE.
        internalListener = new AudioCacheListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.Status status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent;
                (intent = new Intent()).setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.STATUS", status.name());
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILE", file);
                AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.externalListener != null) {
                    AudioCacheService.this.externalListener.onStatusChanged(file, status);
                }
            }
        };
    }

    //region Cache Mapping
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Process-wide registry keyed by filename, created on first use as a ConcurrentHashMap. A null
     * map removes the entry, and a null or empty name is ignored. For example, registerCache("a",
     * m) makes getCache("a") return m, and registerCache("a", null) removes it again.
     */
    public static void registerCache(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                }
                else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String file) {
        return file != null && file.length() > 0 && cacheMaps != null ? cacheMaps.get(file) : null;
    }
    //endregion

    private void saveIfChanged() {
        // Saves only if a status change or a load happened after the last confirmed save. It runs
        // when the last active download ends and in onDestroy.
        if (this.hasChangedSinceSave()) {
            this.startSave(this.currentFile, this.cache);
        }

    }

    /**
     * Stores a per-name flag "notfound_" + file as true in this service's private preferences.
     * mergeAndDelete reads the flag and skips that name from then on. This class only ever sets
     * the flag to true.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs;
            if ((prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) != null) {
                SharedPreferences.Editor editor;
                if ((editor = prefs.edit()) != null) {
                    editor.putBoolean("notfound_" + file, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a later read in mergeAndDelete already sees the flag.
                    editor.apply();
                }
            }
        }

    }

    /**
     * Attached as statusListener to every map that becomes current, so its changes reach
     * lastChangeTime and the STATUS_CHANGE broadcast.
     */
    private AudioCacheListener internalListener;
    /**
     * Name of the file whose map is in cache. It is put on every downloader intent so that replies
     * arriving after a switch can be matched to the right file.
     */
    private String currentFile;
    /**
     * A file to load once the running save finishes. The saver receiver loads it after any outcome
     * and then clears it, and loadFile and the LOADED handler clear it when it gets loaded.
     */
    private String nextFile;
    private AudioCacheMap.DeleteListener deleteListener;

    /**
     * Registers the map under the name before starting the saver, because the saver only receives
     * the filename extra and the registry is how the map can be reached by that name. Setting
     * savingFile blocks a duplicate save of the same name until the saver replies. On API 26 and
     * later, ContextCompat starts it as a foreground service.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(this.savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME", filename);
                    this.savingFile = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Makes the map registered under filename current. If none is registered, the current map
     * (when merging) or an empty one is registered and filled asynchronously by the loader, whose
     * LOADED reply calls this method again.
     */
    private void setCurrentCache(String filename, boolean mergeOldCache) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // When merging, the existing map object is kept and registered under the new name, so
            // items gathered so far stay in place. Otherwise a fresh map is used. The status
            // listener is attached before the loader is started.
            this.cache = mergeOldCache && this.cache != null ? this.cache : new AudioCacheMap(deleteListener);
            this.cache.statusListener = internalListener;
            registerCache(filename, this.cache);
            this.loadFile(filename);
        }
        else {
            // A map taken from the registry may still carry other listeners or none. Reattaching
            // both routes its deletions and status changes to this service.
            cache.deleteListener = deleteListener;
            cache.statusListener = internalListener;
            if (mergeOldCache && this.cache != null && cache != this.cache) {
                // The registered map absorbs the outgoing current map before it replaces it, so
                // nothing tracked in the old map is dropped from the in-memory state.
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // Set in both branches, even while a load is still running. That lets the LOADED reply
        // match this name through filename.equals(currentFile).
        this.currentFile = filename;
    }

    private boolean hasChangedSinceSave() {
        // Strict comparison: a change and a save stamped in the same millisecond count as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. Being ongoing and set to alert
            // only once, the repeated progress updates on this builder do not alert again.
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    private void saveCache(String filename) {
        // Always saves the current map, under whatever name is given. switchFile relies on this to
        // store the outgoing map under the old name before currentFile changes.
        this.startSave(filename, this.cache);
    }

    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            // An ArraySet, so adding a URL that is already present (from download() and again from
            // DOWNLOADING) keeps a single entry.
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message. It is used for loader or saver
     * failures and for downloader errors that carry no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses a plain startService, unlike the save path. A name already held in loadingFile is
     * skipped. If the name is the queued nextFile, the queue is cleared so the saver receiver does
     * not load it a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME", filename);
                this.loadingFile = filename;
                this.startService(intent);
                if (filename.equals(this.nextFile)) {
                    this.nextFile = "";
                }
            }
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk
     * (ALREADY_IN_CACHE is sent), or a new download has been started. Returns false when there is
     * no map, the URL is null or empty, or there is no connectivity. The steps run in exactly that
     * order.
     */
    @Override
    public final boolean download(String url, boolean refreshCache, boolean playOnSave, PendingIntent onceDownloadedPlayThis) {
        // Checked first, so a second call for a URL in flight starts nothing, even with
        // refreshCache set.
        if (isPending(url)) {
            return true;
        }
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }
        // A cached entry is trusted only if its file still exists. If the file is gone, the call
        // falls through to a fresh download of the same URL.
        if (!refreshCache && cache.isInCache(url)) {
            String path = cache.getLocalPath(url);
            if (new File(path).exists()) {
                cache.setStatus(url, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", url);
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        // Each new download raises the counter and calls startForeground with the shared
        // notification, whose text is empty until the first PROGRESS reply fills in the file name.
        Notification notifyMe = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notifyMe);
        cache.setStatus(url, CacheItem.Status.QUEUED);
        // Creates the cache directory if it is missing. The boolean result is not checked, so a
        // failure here only shows up later as a downloader reply.
        new File(cache.getDirectory()).mkdirs();
        // The generated name is stored before getLocalPath is read below, so TO_PATH points at
        // this new target rather than at any older file for the URL.
        String filename = cache.generateFilename(url);
        cache.setFilename(url, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", url);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH", cache.getLocalPath(url));
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY", playOnSave);
        // Tags the request with the current file name. The receiver compares this tag with
        // currentFile to tell replies for the current map apart from replies for a file that has
        // since been switched away from.
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TIMESTAMP", System.currentTimeMillis());
        if (onceDownloadedPlayThis != null) {
            intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY_INTENT", onceDownloadedPlayThis);
        }
        // OVERWRITE is always false here, including when refreshCache is true. The fresh filename
        // from generateFilename sets the target instead.
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.OVERWRITE", false);
        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");
        intent.putStringArrayListExtra("com.zennerel.oreoandroid8.sounds.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        startService(intent);
        // Marked pending only after the start request, and before returning true. Any later call
        // for this URL then returns early at the first check.
        addPending(url);
        return true;
    }

    final void broadcastDeleted(String uri, String location) {
        Intent intent = new Intent();
        intent.setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH", location);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file flagged with MERGE_AND_DELETE. The loader
     * receiver then merges it into the current map and deletes it. Nothing happens for an empty
     * name, the current file, or a name flagged by markNotFound.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean missing = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                missing = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!missing && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME", filename);
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * ERROR with a message and the affected URL in FILE, unlike broadcastError, which leaves both
     * blank.
     */
    final void broadcastErrorFor(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching from "a" to "b": the map is registered and saved under "a", then
     * setCurrentCache("b", false) adopts a registered "b" map or loads one. If no file was current
     * yet, the current map is merged into "b" instead of being saved. If there is no map at all,
     * "b" is loaded fresh. Switching to the current file does nothing.
     */
    @Override
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                // A non-empty currentFile means the outgoing map has a name to be saved under.
                // Without one, the merge branch keeps its items.
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    registerCache(this.currentFile, this.cache);
                    this.saveCache(this.currentFile);
                }
                else {
                    this.setCurrentCache(filename, true);
                    return;
                }
            }
            this.setCurrentCache(filename, false);
        }
    }

    final boolean isPending(String url) {
        // False when the set has been released to null, or for a null URL.
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    /**
     * CANCELLED carries the affected cache filename in FILENAME, not a URL. It is used for
     * cancelled loads and cancelled saves.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean enqueueDownload(String url) {
        // Queues a download that reuses a cached copy when present, does not autoplay, and has no
        // playback intent.
        return this.download(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The pending set and the counter are
     * updated later, when the downloader replies with CANCELLED. The request carries the current
     * file name so that reply can be matched.
     */
    @Override
    public final void cancelDownload(String url) {
        if (this.cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.zennerel.oreoandroid8.sounds.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", url);
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }

        }
    }

    /**
     * DOWNLOADED carries both the source URL and the local path. It is sent from the downloader
     * path and from the updater path.
     */
    final void broadcastDownloaded(String uri, String location) {
        Intent intent = new Intent();
        intent.setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH", location);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true whenever the URL is in the map and connectivity is available, even if the path
     * is empty or the file is already gone. The file is removed by FileDeleter. Only when the
     * callback reports success is the entry uncached, reset to READY and announced with DELETED. A
     * failure sends an ERROR carrying the path.
     */
    @Override
    public final boolean deleteCachedFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (ConnectivityChecker.isAvailable() && cache.isInCache(uri)) {
                final String path = cache.getLocalPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cache.setCached(uri, false);
                                    cache.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        // The file is already missing, so the entry is just unmarked and reset
                        // without a broadcast.
                        cache.setCached(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * LOADED carries the cache filename. It is sent after a normal load and after a
     * merge-and-delete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The accessors below act on whichever map is current at the time of the call, so after
     * switchFile they see the new file's map.
     */
    @Override
    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) {
            cache.setCached(uri, flag);
        }
    }

    @Override
    public final boolean isInCache(String uri) {
        if (cache != null) {
            return cache.isInCache(uri);
        }
        return false;
    }

    @Override
    public final String getLocalPath(String uri) {
        // "" is the fallback when no map is set.
        if (cache != null) {
            return cache.getLocalPath(uri);
        }
        return "";
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemState(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process get this instance through the LocalBinder.
        return new LocalBinder<AudioCacheService>(this);
    }

    //region Lifecycle Overrides
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receivers below register with it and every broadcast method
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id matches the one the builder uses.
        // The channel is low importance, hidden on the lock screen, and has no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel audioCacheChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }
        // The EMPTY instance is replaced with a real map so this service never writes item state
        // into it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = internalListener;
        // Each receiver is registered only when its field is null, so a second onCreate does not
        // register it twice. Registering the saver and loader receivers also resets their guard
        // names, so stale names cannot block new requests.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zennerel.oreoandroid8.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zennerel.oreoandroid8.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zennerel.oreoandroid8.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zennerel.oreoandroid8.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zennerel.oreoandroid8.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no reply arrives during teardown. saveIfChanged then
        // registers the map under currentFile before cache is nulled, which leaves the saver able
        // to reach the map. Listeners are detached so the registered map stops calling back into
        // this service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // No cache-specific trimming happens here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int serviceId) {
        // Dispatches on the action. START and SET_ITEM do nothing. For SAVE_CACHE or LOAD_CACHE
        // without FILENAME, currentFile is used. If both are empty, the name stays null or empty
        // and nothing starts. ONLY_IF_CHANGED makes a save depend on hasChangedSinceSave.
        String action = intent.getAction();
        if (action.equals("com.zennerel.oreoandroid8.sounds.AudioCache.action.START")) {
        }
        else if (action.equals("com.zennerel.oreoandroid8.sounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChangedSinceSave()) {
                this.saveCache(filename);
            }
        }
        else if (action.equals("com.zennerel.oreoandroid8.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            this.loadFile(filename);
        }
        else if (action.equals("com.zennerel.oreoandroid8.sounds.AudioCache.action.SET_ITEM")) {
        }
        else {
            String uri;
            if (action.equals("com.zennerel.oreoandroid8.sounds.AudioCache.action.DOWNLOAD")) {
                uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI");
                // The intent's OVERWRITE flag is passed as refreshCache, so true skips the
                // already-in-cache shortcut.
                boolean overwrite = intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY", false);
                PendingIntent pending = intent.getParcelableExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY_INTENT");
                this.download(uri, overwrite, autoplay, pending);
            }
            else if (action.equals("com.zennerel.oreoandroid8.sounds.AudioCache.action.DELETE")) {
                uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI");
                this.deleteCachedFile(uri);
            }
        }
        // The service is not restarted with a null intent after the system kills it, so a lost
        // request must be sent again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }
    //endregion

    //region Receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Turns each downloader reply into a map status change, pending-set and counter
         * bookkeeping, and a matching AudioCache broadcast. A reply counts if it is tagged with
         * currentFile or if the current map already holds its URL.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);
            // Also adds the URL to pending, so a download() call for it during the transfer
            // returns early.
            if ("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.hasItem(uri))) {
                    String location = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPending(uri);
                    Intent downloadingIntent;
                    (downloadingIntent = new Intent()).setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH", location);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is an if, not an else-if. A DOWNLOADING intent also falls into the else chain
            // below, where no other action matches.
            if ("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Decided before the URL leaves the pending set, because isPending would be
                    // false after removal. Only current or pending downloads lower the counter
                    // that download() raised.
                    boolean decrement = false;
                    if (isCurrent || cache.hasItem(uri)) {
                        String location = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH");
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // Fires the caller's playback intent. If its creator has
                                    // cancelled it, the exception is ignored and nothing plays.
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        if (isCurrent || isPending(uri)) {
                            decrement = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, location);
                        if (decrement) {
                            // A completed download may be what brings the count to zero. The map
                            // is then saved if changed, and stopForeground(true) also removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so let the updater record it there.
                    if (!isCurrent) {
                        // All three values must be non-empty. The original extras are copied
                        // first, so AUTOPLAY and AUTOPLAY_INTENT reach the updater, and then the
                        // updater's own keys are added.
                        String location = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && location != null && !location.isEmpty()) {
                            Intent updaterIntent = new Intent("com.zennerel.oreoandroid8.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.KEY", uri);
                            updaterIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PATH", location);
                            // The updater records the download in the tagged file. Its SAVED,
                            // CANCELLED or ERROR reply is handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else {
                if ("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (isCurrent || cache.hasItem(uri))) {
                        // Byte counts default to 0 when missing and are cast to int for
                        // setProgress. A max of 0 shows an empty bar.
                        long progress = intent.getLongExtra("com.zennerel.oreoandroid8.sounds.extra.PROGRESS_BYTES", 0L);
                        long max = intent.getLongExtra("com.zennerel.oreoandroid8.sounds.extra.TOTAL_BYTES", 0L);
                        String title = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH");
                        if (title != null) {
                            // Show only the file name part of the path.
                            int slash = title.lastIndexOf('/');
                            if (slash < 0) {
                                slash = title.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                title = title.substring(slash + 1);
                            }
                        } else {
                            title = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces it in place
                        // instead of adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else {
                    if ("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI");
                        if (uri != null && uri.length() > 0 && (isCurrent || cache.hasItem(uri))) {
                            // Cancelled items are marked CANCELLED. The counter only drops for
                            // current or pending downloads, the same way as on completion.
                            cache.setStatus(uri, CacheItem.Status.CANCELLED);
                            if (isCurrent || isPending(uri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(uri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    } else {
                        if ("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                            String uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI");
                            if (uri != null && uri.length() > 0 && (isCurrent || cache.hasItem(uri))) {
                                // The downloader's message is passed on when present. Otherwise
                                // the generic ERROR without a message or URL is sent.
                                cache.setStatus(uri, CacheItem.Status.ERROR);
                                String message = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.ERROR_MESSAGE");
                                if (message != null && message.length() > 0) {
                                    broadcastErrorFor(uri, message);
                                } else {
                                    broadcastError();
                                }
                                if (isCurrent || isPending(uri)) {
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(uri);
                                        if (pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }
                                    --activeDownloads;
                                    if (activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles loader replies. A merge-and-delete LOADED folds another file into the current map
     * and removes that file. A normal LOADED is applied only if its name is still current.
     * CANCELLED and a normal FILE_NOT_FOUND or ERROR are reported only when they match
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioCacheMap map;
            String filename;
            if ("com.zennerel.oreoandroid8.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file.
                        if (!filename.equals(currentFile)) {
                            // If no map is registered under the loaded name, this reply changes
                            // nothing.
                            map = getCache(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = internalListener;
                                // The loaded map absorbs the current one and becomes current. It
                                // is then registered under currentFile, so the current name now
                                // resolves to the merged map.
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;
                                registerCache(currentFile, cache);
                                // The merged file is resolved inside app-private storage and
                                // deleted asynchronously, with the outcome ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }

                                // Flagging the name makes mergeAndDelete skip it from now on.
                                // Removing it from the registry drops the last lookup by that
                                // name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Stamping the change makes the next saveIfChanged write the
                                // merged map under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // Merges the outgoing map into the loaded one, so status set while loading
                        // is not lost.
                        setCurrentCache(filename, true);
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.zennerel.oreoandroid8.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
                // A cancel is reported only for the name that is loading now.
                if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.zennerel.oreoandroid8.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.extra.MERGE_AND_DELETE", false);
                // When the file to merge does not exist, the name is flagged so it is not
                // requested again, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
            } else {
                if ("com.zennerel.oreoandroid8.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.extra.MERGE_AND_DELETE", false);
                    // Errors during merge-and-delete are not broadcast. Only a failing normal load
                    // of loadingFile is reported.
                    if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }

                }
            }
        }
    }

    /**
     * Handles saver replies for the name in savingFile and ignores replies for any other name.
     * Each outcome clears savingFile and then loads nextFile if one is queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zennerel.oreoandroid8.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped when the reply arrives. Any change whose lastChangeTime is earlier,
                    // including one made while the saver ran, therefore counts as saved by
                    // hasChangedSinceSave.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent;
                    (savedIntent = new Intent()).setAction("com.zennerel.oreoandroid8.sounds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // A load queued in nextFile waits for the save to finish before starting.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else {
                if ("com.zennerel.oreoandroid8.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
                    if (filename != null && filename.equals(savingFile)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        savingFile = "";
                        if (nextFile != null && nextFile.length() > 0) {
                            loadFile(nextFile);
                            nextFile = "";
                        }
                    }
                } else {
                    if ("com.zennerel.oreoandroid8.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FILENAME");
                        if (filename != null && filename.equals(savingFile)) {
                            AudioCacheService.this.broadcastError();
                            savingFile = "";
                            if (nextFile != null && nextFile.length() > 0) {
                                loadFile(nextFile);
                                nextFile = "";
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * Handles updater replies for downloads that were recorded in a file other than the current
     * one. A pending URL is closed out the same way as in FileDownloaderReceiver: removed from
     * pending, counter lowered, save and stopForeground at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            if ("com.zennerel.oreoandroid8.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String location = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY", false);
                    // The playback intent arrives through the extras that were copied into the
                    // updater request.
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.zennerel.oreoandroid8.sounds.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending URL lowers the counter. Either way DOWNLOADED is broadcast
                    // with the stored path.
                    if (AudioCacheService.this.isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, location);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, location);
                    }
                }
            } else {
                if ("com.zennerel.oreoandroid8.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.KEY");
                    // CANCELLED and ERROR from the updater are not broadcast onward. They only
                    // close out a pending URL and its share of activeDownloads.
                    if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                } else {
                    if ("com.zennerel.oreoandroid8.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        uri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.KEY");
                        if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

}
