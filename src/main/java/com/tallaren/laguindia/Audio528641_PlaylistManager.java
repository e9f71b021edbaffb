/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load request builds a playlist with
 * a PlaylistLoader and stores it as the static current playlist. An expand request takes that
 * playlist, adds tracks from four string-array resources and replaces it, and a save request
 * writes it to a named file. Each step records a PlaylistStatus both in an instance field and in
 * private shared preferences, which the static isLoading, isSaving and isExpanding read from any
 * context. A cancel request is acted on in onStartCommand, before it is queued, so it can stop a
 * loader or expander that is already running.
 */
package com.tallaren.laguindia;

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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio528641_PlaylistManager extends IntentService {
    /**
     * Private shared-preferences file whose STATUS key mirrors the latest status, so code outside
     * the running service instance can query progress.
     */
    private static final String PREFS_NAME = "com.tallaren.laguindia.Audio528641.PlaylistManager";

    ////////////// PlaylistManager Actions \\\\\\\\\\\\\\
    public static String getActionPrefix() { return "com.tallaren.laguindia.Audio528641.PlaylistManager."; }
    /**
     * Actions are full strings under this prefix; onHandleIntent and onStartCommand match them
     * with equals, so senders must use these exact values.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    ////////////// PlaylistManager Action Intent Extras \\\\\\\\\\\\\\
    private static final String PREFIX = "com.tallaren.laguindia.PlaylistManager.";
    /**
     * Extra keys use a prefix that differs from the action and broadcast prefixes; receivers must
     * read them with these same keys.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

    ////////////// PlaylistManager Broadcasts \\\\\\\\\\\\\\
    private static final String BROADCAST_PREFIX = "com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.";
    /**
     * LOADED carries the playlist id and file name; NOT_LOADED carries the status name and the
     * file name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * ERROR carries the status name plus whichever of file name and playlist id the failing step
     * had.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    ////////////// PlaylistManager Broadcast Extras \\\\\\\\\\\\\\
    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    /**
     * Creates an intent to start PlaylistManager in order to load an audio playlist.
     *
     * @param context the base context.
     * @param filename the playlist XML resource to load.
     * @return an Intent for starting PlaylistManager.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, so starting it queues the request for
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio528641_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
        // without error is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns whether the current playlist is saving.
     *
     * @param contextWrapper used to retrieve appropriate shared preferences.
     * @return true if the current playlist is saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both saving and loading, so callers that wait on either one also
        // wait during expansion.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the current playlist is loading.
     *
     * @param contextWrapper used to retrieve appropriate shared preferences.
     * @return true if the current playlist is loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns whether the current playlist is expanding.
     *
     * @param contextWrapper used to retrieve appropriate shared preferences.
     * @return true if the current playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /** The current playlist. */
    private static Playlist currentPlaylist = null;

    /** Signals the current loader is cancelled. */
    private volatile boolean cancelled;

    /** The current playlist loader */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the latest expand request; cancel and destroy call cancel on it, and the load
     * path also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** The current status of PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast goes
     * through this process-local manager.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio528641_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio528641_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Every call runs on the single worker thread, so requests are handled one at a time in
        // the order they were started.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day (86,400,000 ms), but createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty file name fails at once with ERROR_LOADING, before any loader
                // is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Cancellation takes priority over a result. The cancel flag, a cancelled loader
                // or a cancelled expander (possibly one left over from an earlier expand) gives
                // CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist only on this
                        // success path, so later expand and save requests work on it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // tells receivers why no playlist came back.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String id = null;

                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one it fails and has no id to report.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                id = playlist.id;

                // Each resource id defaults to 0 when its extra is absent; the four arrays are
                // passed together to the expander.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the name is not empty. A null name
                // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(playlistName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expanded = null;

                // A cancel that arrived before this point ends the request before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // The expander is stored in the field before it runs so that
                        // onStartCommand or onDestroy can cancel it mid-expansion. Author, image,
                        // description, share message and owner class are copied over because the
                        // expander is built from only the id and title.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.shareMessage = playlist.shareMessage;
                            expander.ownerClassName = playlist.ownerClassName;

                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This check comes before the result check, so a cancelled expansion is reported
                // as CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion; the expanded
                    // one then replaces the current playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save uses the expanded playlist and the name from EXTRA_FILENAME,
                        // and sends its own SAVED or error broadcast after EXPANDED.
                        savePlaylist(expanded, playlistName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is at this moment; a null playlist or a
                // missing name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent is delivered, before it is queued, so a
        // cancel reaches work already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is told to abort and the expander is cancelled; only the objects
                    // from the latest requests are reached through these fields.
                    loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop. The superclass call below still queues the cancel
                // intent, and onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is aborted on destroy unless the status is
        // SAVING, so an explicit save in progress is not cut off.
        if (status != PlaylistStatus.SAVING && (loader != null &&
                (loader.isLoading() || loader.isSaving()))) {
            loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
        }

        // A pending or running expander is cancelled as the service shuts down.
        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Load an audio playlist.
     *
     * @param fileName the playlist XML resource to load.
     * @param maxAgeMillisecs the maximum age (in milliseconds) that the local copy of playlist XML
     *                        resource can be.
     * @return the loaded playlist or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // The loader is kept in a field so that a cancel can set its abort mode while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (loader != null) {
            long loadTime = 0L;
            try {
                // now is taken before the load, so elapsed measures the data's age as of the start
                // of this request.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled or aborted load returns null without changing the status.
                if (loader.isCancelled() || loader.isAborted()) {
                    return result;
                }

                loadTime = loader.timestamp;

                // Has the loaded playlist data been cached for too long?
                final long elapsed = now - loadTime;
                // A negative elapsed time (a timestamp in the future) also counts as too old.
                // Example: with a one-day limit and a timestamp 90,000,000 ms old, elapsed exceeds
                // 86,400,000, so the status becomes STALE and null is returned.
                final boolean cached = (elapsed < 0 || elapsed > maxAgeMillisecs);

                // Should we check for a newer version of the playlist data?
                if (cached && maxAgeMillisecs > 0) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    // With a max age of 0, every successful read reaches this branch, because the
                    // stale branch requires a max age above 0.
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND; any other I/O failure becomes
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // All three conditions must hold. Failing any of them, or an IOException from save, falls
        // through to the ERROR_SAVING broadcast at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any previous one in the field; onDestroy leaves it running
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the shared error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field supplies the broadcast extras. The preference copy is written with commit, which
     * blocks until it is stored, so a static status query made right afterwards sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this call, because its name is what receivers read to tell
        // which failure occurred.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status written by setStatus and turns the stored name back into the enum with
     * valueOf; before any status is written it returns UNKNOWN.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

}
