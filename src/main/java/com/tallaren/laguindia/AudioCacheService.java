/*
 * Keeps maps of cached audio items keyed by URI, one map per named cache file, and drives their
 * download, save, load and delete work by starting other services and listening for their local
 * broadcasts. Requests arrive as start intents in onStartCommand or as direct calls through the
 * binder. They flow into startDownload, saveCache, loadFile or deleteCachedFile, and the four
 * inner receivers apply the results to the current map, the pending-download set and the
 * foreground progress notification before re-broadcasting them. Maps are shared through the static
 * audioCaches table, and lastChangeTime against lastSaveTime decides whether the current map still
 * needs saving. onCreate must run first, because it sets localBroadcastManager and registers the
 * receivers that every later step relies on.
 */
package com.tallaren.laguindia;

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
 * The service can be both started and bound: onStartCommand maps intent actions onto the public
 * methods, and onBind hands out a binder over this instance so clients can call those same methods
 * directly.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheListener {

    /**
     * Actions understood by onStartCommand. SET_ITEM is accepted there but has no effect, and any
     * other action string falls through to the not-sticky return.
     */
    public static final String ACTION_START = "com.tallaren.laguindia.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.tallaren.laguindia.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.tallaren.laguindia.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.tallaren.laguindia.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.tallaren.laguindia.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.tallaren.laguindia.AudioCache.action.DELETE";

    /**
     * Results this service sends through the local broadcast manager, so only receivers registered
     * in the same process see them; each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED = "com.tallaren.laguindia.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.tallaren.laguindia.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING =
            "com.tallaren.laguindia.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.tallaren.laguindia.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_ERROR =
            "com.tallaren.laguindia.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED =
            "com.tallaren.laguindia.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED =
        "com.tallaren.laguindia.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.tallaren.laguindia.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_STATUS_CHANGE =
            "com.tallaren.laguindia.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared with callers and with the helper services; EXTRA_FILENAME names a cache
     * map file, and EXTRA_FROM_URI is the URI that keys an item in a map.
     */
    public static final String EXTRA_FILENAME =
            "com.tallaren.laguindia.extra.FILENAME";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.tallaren.laguindia.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.tallaren.laguindia.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_FROM_URI =
            "com.tallaren.laguindia.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.tallaren.laguindia.extra.TO_PATH";
    public static final String EXTRA_STATUS =
            "com.tallaren.laguindia.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.tallaren.laguindia.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE =
            "com.tallaren.laguindia.extra.FILE";

    public static final String EXTRA_OVERWRITE =
            "com.tallaren.laguindia.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
            "com.tallaren.laguindia.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.tallaren.laguindia.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.tallaren.laguindia.extra.ONLY_IF_CHANGED";

    /**
     * Private keys for the exchange with the helper services. EXTRA_AUDIO_CACHE_FILENAME is read
     * back from downloader broadcasts to tell whether a result belongs to the current map,
     * EXTRA_KEY and EXTRA_PATH come back from the updater, and the two byte counts feed the
     * progress notification.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.tallaren.laguindia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP =
            "com.tallaren.laguindia.extra.TIMESTAMP";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.tallaren.laguindia.extra.MERGE_AND_DELETE";
    private static final String EXTRA_KEY =
            "com.tallaren.laguindia.extra.KEY";
    private static final String EXTRA_PATH =
            "com.tallaren.laguindia.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.tallaren.laguindia.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.tallaren.laguindia.extra.TOTAL_BYTES";

    /**
     * Used both to create the channel on Android O and later and to build the download
     * notification, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Preferences file that holds "notfound_<name>" flags; a set flag stops preloadFile from
     * loading that cache file again.
     */
    private static final String SHARED_PREFS = "AudioCacheService";

    /**
     * Static, so maps outlive any one service instance; keyed by cache file name and created
     * lazily in putCache. It is a ConcurrentHashMap, which rejects null keys and values, so
     * putCache removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * hasChanged is true only while lastChangeTime is later than lastSaveTime; for example, a
     * change at 5000 ms after a save at 4000 ms means the map still has to be saved.
     */
    private long lastSaveTime;
    /**
     * Set by every status change and by each completed load or merge; both times start at 0, so a
     * fresh service reports no change.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file whose map is held in cacheMap; empty until the first selectFile.
     */
    private String currentFileName = "";
    /**
     * Name to load once the save in flight ends. loadFile clears it when it starts that same name.
     */
    private String queuedFileName = "";

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates rewrite the same notification that
     * startForeground posted.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads handed to the downloader and not yet finished; onDownloadFinished clamps
     * it at zero.
     */
    private int activeDownloads;
    /**
     * URIs handed to the downloader and not yet resolved; null rather than empty, which isPending
     * checks for.
     */
    private Set<String> pendingDownloads;

    /**
     * When non-null, statusBroadcaster also forwards every status change to it.
     */
    private AudioCacheListener.AudioCacheStatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the save in flight, or empty. startSaving skips a second request for the same name,
     * and saver broadcasts for other names are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. It serves loadFile and the loader broadcasts in the
     * same way savingFileName serves saves.
     */
    private String loadingFileName;

    /**
     * Receives the result of writing a download into a map other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the receivers are registered below, and before any broadcast helper
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache settings and directory are read through the application context.
        CachePrefs.init(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. This one is low importance, hidden on the lock
        // screen, and without badge, lights or vibration, so download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, but onDestroy nulls it, and
        // AudioCacheMap.NULL is treated like no map, so a real map is ensured here.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.NULL)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The map built by the field initializer has no status listener, because statusBroadcaster
        // is declared after it; this attaches one so status changes mark the map as changed and
        // are re-broadcast.
        cacheMap.statusListener = statusBroadcaster;

        // Each receiver is registered only if not already present, so onCreate never registers one
        // twice. The filter lists the downloader's result actions. The category lets intents that
        // carry CATEGORY_DEFAULT match, and intents with no category match anyway.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.tallaren.laguindia.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.tallaren.laguindia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.tallaren.laguindia.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.tallaren.laguindia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.tallaren.laguindia.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Saver results are matched against savingFileName, which starts empty so that no save
        // counts as in flight.
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.tallaren.laguindia.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.tallaren.laguindia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.tallaren.laguindia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        // Loader results include FILE_NOT_FOUND, which the receiver treats differently for
        // preloads and for normal loads.
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.tallaren.laguindia.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.tallaren.laguindia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.tallaren.laguindia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.tallaren.laguindia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Updater results resolve downloads whose map is not the current one; see
        // updateDownloaded.
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.tallaren.laguindia.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.tallaren.laguindia.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.tallaren.laguindia.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch reads only its own extras and then hands off to the matching method; the
        // work finishes later in the receivers.
        String action   = intent.getAction();
        String fileName;
        if (action.equals(ACTION_START)) {
            // Nothing to do, the service is simply started
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // When no name is given, the current file name is used. With both empty, saveCache
            // reaches startSaving, which ignores an empty name.
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            // With onlyIfChanged false the save always starts; with it true, the save starts only
            // if the map changed since the last SAVED broadcast.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // The same fallback to the current file as for saving applies here; an empty result is
            // ignored by loadFile.
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing boolean extras default to false and a missing autoplay intent is null, so a
            // bare DOWNLOAD acts like queueDownload.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(uri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCachedFile(uri);
        }

        // Not sticky: if the process is killed, the system does not restart the service just to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no result can change state while the service tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before the final save means startSaving cannot skip it for
            // matching an earlier save still in flight. The saver receiver is already gone by
            // then, so this instance never sees that save's result.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();
        // Detaching both listeners stops a map that may stay in the static audioCaches from
        // calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * An empty name is ignored and the current name returns at once. When a current file exists,
     * its map is stored and saved before switching with selectFile(name, false). With no current
     * file yet, selectFile(name, true) keeps entries gathered before any file was chosen. Example:
     * switching from "a" to "b" stores and saves "a", then selects "b". With no map at all, the
     * switch happens without saving.
     */
    public final void changeCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    putCache(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    selectFile(fileName, true);
                    return;
                }
            }

            selectFile(fileName, false);
        }
    }

    /**
     * Starts a background load flagged merge-and-delete. The loader receiver then folds that
     * file's map into the current one through mergeCache, and the file is deleted and flagged as
     * not found.
     */
    public final void preloadFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    // A flag set by markNotFound, after a merge or a FILE_NOT_FOUND result, keeps
                    // the same file from being preloaded again.
                    notFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound) {
                // The current file is never preloaded, since mergeCache would refuse to merge it
                // into itself.
                if (!fileName.equals(currentFileName)) {
                    Intent reloadServiceIntent = new Intent(this, AudioCacheLoader.class);
                    reloadServiceIntent.putExtra(EXTRA_FILENAME, fileName);
                    reloadServiceIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(reloadServiceIntent);
                }
            }
        }
    }

    /**
     * Null or empty names are ignored; a null map removes the entry for that name, and any other
     * map replaces it.
     */
    public static void putCache(String fileName, AudioCacheMap audioCacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (audioCacheMap != null) {
                    audioCaches.put(fileName, audioCacheMap);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been stored, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (audioCaches != null)) {
            return (audioCaches.get(fileName));
        }

        return (null);
    }

    /**
     * Without a cached map for this name, a fresh map becomes current and a load is started; with
     * checkPreloaded it takes the entries of the map that was current. With a cached map,
     * listeners are reattached because onDestroy detaches them.
     */
    private void selectFile(String fileName, boolean checkPreloaded) {
        // An existing map for the name is reused, and the current map is merged into it only when
        // it is a different object, so a map is never merged into itself.
        AudioCacheMap fileCacheMap = getCache(fileName);
        if (fileCacheMap == null) {
            AudioCacheMap previous = checkPreloaded ? cacheMap : null;
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            cacheMap.merge(previous);
            // The fresh map is stored before the load starts, so the LOADED handling, which calls
            // selectFile again, goes to the branch that finds a map under this name.
            putCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            fileCacheMap.deleteListener = deleteListener;
            fileCacheMap.statusListener = statusBroadcaster;
            if (checkPreloaded && (cacheMap != null) && (fileCacheMap != cacheMap)) {
                fileCacheMap.merge(cacheMap);
            }
            cacheMap = fileCacheMap;
        }

        // Set on both branches, after cacheMap, so the name and the map always change together.
        currentFileName = fileName;
    }

    private void saveCurrentIfChanged() {
        if (hasChanged()) {
            // Saves under currentFileName. If that is empty, startSaving ignores the request.
            startSaving(currentFileName, cacheMap);
        }
    }

    private boolean hasChanged() {
        // The comparison is strict, so a change stamped in the same millisecond as the save counts
        // as saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Handles a merge-and-delete load. The name must be non-empty and not the current file, and
     * its map must already be in audioCaches, or nothing happens and false returns. The loaded map
     * takes in the current map's entries, becomes current and is stored under currentFileName, not
     * under its own name. Example: with current "a", preloading "b" makes b's map, plus a's items,
     * the map for "a".
     */
    private boolean mergeCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {
            AudioCacheMap newCache = getCache(fileName);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.deleteListener = deleteListener;
                    newCache.statusListener = statusBroadcaster;
                    if ((newCache != cacheMap) && (cacheMap != null)) {
                        newCache.merge(cacheMap);
                    }

                    cacheMap = newCache;
                    putCache(currentFileName, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loaded file is taken from.
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask =
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean wasDeleted) {
                                    // The merged file is no longer needed, nothing to report
                                }
                            });
                    fileDeleteTask.execute(path);
                }
                // Flags the name so preloadFile will not load it again, even if deleting the file
                // does not succeed.
                markNotFound(this, fileName);

                if ((fileName != null) && (fileName.length() > 0) && (audioCaches != null)) {
                    // The map now lives under the current name, so the entry under the merged name
                    // is dropped.
                    audioCaches.remove(fileName);
                }

                // The caller uses true to stamp a change, so the merged map gets saved later.
                return true;
            }
        }

        return false;
    }

    /**
     * apply() updates the preferences in memory at once and writes them to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                if (sharedPrefsEditor != null) {
                    sharedPrefsEditor.putBoolean("notfound_" + fileName, true);
                    sharedPrefsEditor.apply();
                }
            }
        }
    }

    /**
     * Created lazily with the application context. It is ongoing so the user cannot dismiss it
     * while downloads run, and alerts only once so each progress update stays silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return (notificationBuilder);
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            // A set, so adding the same URI twice still leaves one entry, and one removal clears
            // it.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                // Dropped to null when empty, matching the null check in isPending.
                pendingDownloads = null;
            }
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Called once per resolved download. For example, with two active, the first finish leaves one
     * and the notification stays up. When the count reaches zero, the current map is saved if it
     * changed, and stopForeground(true) also removes the notification.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // A save for a name already being saved is skipped until the saver reports SAVED,
            // CANCELLED or ERROR for it.
            if ((cacheMap != null) && !fileName.equals(savingFileName)) {
                Intent saveServiceIntent = new Intent(this, AudioCacheSaver.class);
                // Only the file name travels in the intent, so the map is stored under that name
                // in audioCaches before the saver starts.
                putCache(fileName, cacheMap);
                saveServiceIntent.putExtra(EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, saveServiceIntent);
            }
        }
    }

    final void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // A second request for the name being loaded is dropped until a loader result clears
            // loadingFileName.
            if (!fileName.equals(loadingFileName)) {
                Intent loadServiceIntent = new Intent(this, AudioCacheLoader.class);
                loadServiceIntent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(loadServiceIntent);

                // Starting the queued name now means the saver receiver will not load it a second
                // time.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Sent after a load or merge, once the map for the name is in place.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error with no message and an empty EXTRA_FILE; used for save and load failures and for
     * downloader errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the URI or file name under EXTRA_FILE, next to the message.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads; the name goes under EXTRA_FILENAME, unlike the error
     * broadcasts.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URI and the local path the file was written to.
     */
    final void broadcastDownloaded(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same two extras as the downloaded broadcast, for a removed cache file.
     */
    final void broadcastDeleted(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Looks for the last forward slash, and for a backslash only when there is none. For example,
     * "/data/cache/song.mp3" gives "song.mp3"; a name without separators comes back unchanged, and
     * null gives "".
     */
    private static String baseName(String path) {
        if (path == null) {
            return ("");
        }
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = path.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {
            path = path.substring(lastSlash + 1);
        }

        return (path);
    }

    final boolean isPending(String uri) {
        // False when no download is pending or when uri is null.
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    public final boolean queueDownload(String uri) {
        // No overwrite, no autoplay and no autoplay intent.
        return (startDownload(uri, false, false, null));
    }

    /**
     * Returns true when the URI is already pending, is cached with its file still on disk, or has
     * just been handed to the downloader. Returns false when there is no map, the URI is null or
     * empty, or caching is off. Overwrite skips the cache check. A cached item whose file is gone
     * is downloaded again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        if (isPending(uri)) {
            return (true);
        }

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if (!overwrite && cacheMap.isCached(uri)) {
                String cachedFileName = cacheMap.getFilePath(uri);
                if (new File(cachedFileName).exists()) {
                    // The item is set READY and ALREADY_IN_CACHE is sent with the existing path,
                    // so callers can use the file without a download.
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, cachedFileName);
                    localBroadcastManager.sendBroadcast(intent);

                    return (true);
                }
            }

            if (CachePrefs.isCachingEnabled()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                new File(cacheMap.getDirectory()).mkdirs(); // Make sure the cache directory exists

                // The new name is stored on the item before the intent is built, so getFilePath
                // below yields the destination path.
                String newFilename = cacheMap.newFileName(uri);
                cacheMap.setFileName(uri, newFilename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                // The downloader is asked for audio content, and text/html is listed as a type not
                // to accept.
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The receivers compare this name with currentFileName to tell whether the result
                // belongs to the current map, even if the current file changes during the
                // download.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);
                ArrayList<String> unacceptablePageMimeTypes = new ArrayList<>();
                unacceptablePageMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptablePageMimeTypes);

                // Starts with empty text; PROGRESS broadcasts later fill in the file name and the
                // progress bar.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Only a download that is really handed to the downloader counts one active
                // download and puts the service in the foreground; the early returns above touch
                // neither. onDownloadFinished is the only place that counts down and leaves the
                // foreground.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);

                // Marked pending after the downloader starts. From then on, further requests for
                // the URI return at once, and one of the receivers must count it down.
                addPendingDownload(uri);

                return (true);
            }
        }

        return (false);
    }

    /**
     * Returns true whenever caching is on and the URI is cached, even with an empty path or a
     * missing file. A missing file resets the item at once, with no broadcast. An existing file is
     * reset only after deletion succeeds; a failure sends an error with a message. The callback
     * reads the cacheMap field when it runs, which is the map current at that moment.
     */
    public final boolean deleteCachedFile(final String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) &&
                CachePrefs.isCachingEnabled() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);

            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean wasDeleted) {
                            if (wasDeleted) {
                                cacheMap.setComplete(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);

                    return (true);
                } else {
                    cacheMap.setComplete(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }

            return (true);
        }

        return (false);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED broadcast
     * later sets the status and counts the download down.
     */
    public final void cancelDownload(String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState cacheState = cacheMap.getStatus(uri);

            if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.tallaren.laguindia.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Each of these delegates to the current map; without one, queries return false, an empty item
     * or an empty path, and setters do nothing.
     */
    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return (cacheMap.hasItem(uri));
        } else {
            return (false);
        }
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return (cacheMap.isCached(uri));
        } else {
            return (false);
        }
    }

    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return (cacheMap.getItem(uri));
        } else {
            return (CacheItem.empty());
        }
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return (cacheMap.getFilePath(uri));
        } else {
            return ("");
        }
    }

    public final void setComplete(String uri, boolean isComplete) {
        if (cacheMap != null) {
            cacheMap.setComplete(uri, isComplete);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, cacheState);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Handles downloader results only when they belong to the current file, judged by the echoed
     * cache file name, or when the URI is an item of the current map. Downloads for other files
     * are handed on to the updater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String currentName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // A null echoed name never counts as current, even when currentFileName is empty.
            boolean isCurrentFile = ((currentName != null) && (currentName.equals(currentFileName)));

            if ("com.tallaren.laguindia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    // Re-adding the URI as pending covers downloads started before this instance
                    // existed, so the later result will still count down.
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            }
            // This chain is separate from the DOWNLOADING test above, but the action can match
            // only one of them.
            if ("com.tallaren.laguindia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setComplete(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // The pending intent is sent only when autoplay was requested; a cancelled
                        // pending intent is ignored.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removePendingDownload, which would make isPending false. A
                        // download for the current file counts as pending regardless.
                        boolean wasPending = (isCurrentFile || isPending(uri));
                        removePendingDownload(uri);

                        broadcastDownloaded(uri, toPath);

                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }

                    // For another file, the updater writes the result into that file's map. This
                    // happens even when the URI is also in the current map and was handled above.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        updateDownloaded(currentName, uri, toPath, intent);
                    }
                }
            } else if ("com.tallaren.laguindia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        // Missing extras default to 0. The counts go into the same notification id
                        // that startForeground used, so the foreground notification itself shows
                        // progress with the destination's base name.
                        long numBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long maxBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String baseName = ((toPath != null) ? baseName(toPath) : "");
                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int)maxBytes, (int)numBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.tallaren.laguindia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        // The download counts down only if it was for the current file or was
                        // pending, so a result that was never counted does not lower
                        // activeDownloads.
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFile || isPending(uri)) {
                            removePendingDownload(uri);

                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.tallaren.laguindia.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasItem(uri)) {
                        // The status goes to ERROR before the broadcast, so listeners see the new
                        // status first.
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((message != null) && (message.length() > 0)) {
                            // The message goes under EXTRA_ERROR_MESSAGE and the key under
                            // EXTRA_FILE, as every other ERROR with a message carries them.
                            broadcastErrorMessage(uri, message);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPending(uri)) {
                            removePendingDownload(uri);

                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the file name, URI and path are all non-empty. All the downloader's
     * extras are copied first, autoplay included, and the name, key and path are then set under
     * the updater's keys.
     */
    private void updateDownloaded(String fileName, String uri, String path, Intent intent) {
        if ((fileName != null) && !fileName.isEmpty()) {
            if ((uri != null) && !uri.isEmpty()) {
                if ((path != null) && !path.isEmpty()) {
                    Intent updateIntent = new Intent("com.tallaren.laguindia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                    updateIntent.putExtra(EXTRA_KEY, uri);
                    updateIntent.putExtra(EXTRA_PATH, path);
                    ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }

    /**
     * Completes downloads that were written into a map other than the current one. SAVED fires any
     * autoplay intent and always broadcasts DOWNLOADED, and every result counts down only if the
     * URI is still pending. A URI already resolved by the downloader receiver is therefore not
     * counted twice.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallaren.laguindia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri  = intent.getStringExtra(EXTRA_KEY);
                if ((uri != null) && (uri.length() > 0)) {
                    String toPath  = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean wasPending = isPending(uri);
                    if (wasPending) {
                        removePendingDownload(uri);

                        broadcastDownloaded(uri, toPath);

                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.tallaren.laguindia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        removePendingDownload(uri);

                        onDownloadFinished();
                    }
                }
            } else if ("com.tallaren.laguindia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri  = intent.getStringExtra(EXTRA_KEY);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        removePendingDownload(uri);

                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Applies saver results only for the name in savingFileName, so a stale result for another
     * name changes nothing. Each outcome clears savingFileName, which allows the next save of that
     * name, and then loads any queued file.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallaren.laguindia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Stamped when SAVED arrives, which makes hasChanged false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.tallaren.laguindia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.tallaren.laguindia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with merge-and-delete comes from preloadFile and goes to mergeCache. A plain LOADED
     * is applied only if it names the current file, through selectFile(name, true), so the current
     * map's entries carry into the loaded map. Either path stamps a change so the result is saved
     * later.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallaren.laguindia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            selectFile(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            // Cleared only here and on failures; merge-and-delete loads never set
                            // loadingFileName.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.tallaren.laguindia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.tallaren.laguindia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing preload file is flagged so preloadFile stops asking for it. A missing
                // normal load reports an error only if it is the load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.tallaren.laguindia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from preloads are dropped, since the current map stays as it was.
                if (!mergeAndDelete) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns a map's deletion result into DELETED, or into ERROR with a message that names the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String uri, String toPath, boolean wasDeleted) {
                    if (wasDeleted) {
                        broadcastDeleted(uri, toPath);

                    } else {
                        broadcastErrorMessage(uri,
                                getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            };

    /**
     * Package-private and replaced by selectFile and mergeCache. Field initializers run in textual
     * order, so deleteListener, declared above, already exists when this map is built.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every status change stamps lastChangeTime, which marks the map for saving. It also
     * broadcasts STATUS_CHANGE with the state's enum name and the URI under EXTRA_FILE, then
     * forwards the change to statusListener if one is set.
     */
    private AudioCacheListener.AudioCacheStatusListener statusBroadcaster =
            new AudioCacheListener.AudioCacheStatusListener() {

            @Override
            public void onStatusChanged(String uri, final CacheItem.CacheState status) {
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILE, uri);
                localBroadcastManager.sendBroadcast(intent);

                if (statusListener != null) {
                    statusListener.onStatusChanged(uri, status);
                }
            }
        };

    /**
     * Null until onCreate runs; every broadcast helper, receiver registration and status broadcast
     * uses it.
     */
    LocalBroadcastManager localBroadcastManager;
}
