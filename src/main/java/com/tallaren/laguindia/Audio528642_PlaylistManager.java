/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers send intents whose action is
 * getActionPrefix() plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL. onHandleIntent
 * dispatches the first three, while CANCEL is caught earlier in onStartCommand on the main thread,
 * where it sets a volatile flag and aborts the loader or expander in flight. The static
 * currentPlaylist carries state between requests: LOAD or setCurrentPlaylist fills it, EXPAND
 * reads and replaces it, and SAVE writes it out. Each call to setStatus also commits the status to
 * SharedPreferences, so the static is* queries can read it from any context without an instance.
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

public class Audio528642_PlaylistManager extends IntentService {

    /**
     * Holds the loader for the current load or save so that onStartCommand and onDestroy, running
     * on the main thread, can set its abortMode while the worker uses it; hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Kept in a field for the same reason as playlistFile, so a CANCEL or onDestroy on the main
     * thread can cancel an expansion the worker is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any intent is handled, so the handlers use it without a
     * null check; its broadcasts reach only receivers in this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single run of the service; EXPAND and SAVE act on whatever LOAD or
     * setCurrentPlaylist last left here.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** If this is set, loading and expanding playlist will stop or not start. **/
    private volatile boolean cancelled;

    /**
     * Returns an Intent which may be used to load a playlist file.
     *
     * @param callingContext is the context which is calling this,
     *      for example, an Activity or Service.
     * @param filename is the name of the file to be loaded.
     * @return the intent with the proper action name and extras needed to
     *      load the requested playlist file.
     */
    static Intent createLoadIntent(Context callingContext, String filename) {
        // A MAX_AGE of 0 turns off the age check in loadPlaylist, which only checks when maxAge is
        // greater than zero; an intent built without this extra gets the one-day default in
        // onHandleIntent instead.
        Intent loadPlaylistIntent = new Intent(
                getActionPrefix() + "action.LOAD",
                null, callingContext, Audio528642_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.tallaren.laguindia.PlaylistManager.extra.FILENAME", filename);
        loadPlaylistIntent.putExtra(
                "com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadPlaylistIntent;
    }



    /**
     * Loads a playlist from the given filename.
     * @param filename is the filename that contains the playlist definition
     * @param maxAge if greater than zero, playlist will not be loaded
     *        if older than this many milliseconds.
     * @return the Playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;

        PlaylistStatus exceptionStatus = PlaylistStatus.UNKNOWN;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so a slow load does not add to the computed
                // age of the file.
                final long currentTime = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // When abortMode was set from the main thread, this returns null without changing
                // the status.
                if (playlistFile.isCancelled() || playlistFile.isAborted()) {
                    // Cancelled or aborted.
                    return loadedPlaylist;
                }

                // Example: with maxAge 86,400,000 and a file 90,000,000 ms old, fileAge exceeds
                // maxAge, so the status becomes STALE and nothing is converted; a timestamp in the
                // future gives a negative age and is also STALE. A stale load returns null, which
                // onHandleIntent reports as PLAYLIST_NOT_LOADED with status STALE.
                final long fileAge = currentTime - playlistFile.timestamp;
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException fnfe) {
                exceptionStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                exceptionStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            // Reached only after a caught exception, because the success, stale and cancel paths
            // all return inside the try.
            setStatus(exceptionStatus);
        }

        return loadedPlaylist;
    }

    /**
     * Every action and broadcast name is built from this prefix, so intent builders and receivers
     * must use the same string; the extras use their own fixed keys without it.
     */
    public static String getActionPrefix() {
        return "com.tallaren.laguindia.Audio528642.PlaylistManager.";
    }


    /**
     * Used to share the playlist object with other classes.
     * @param playlist that has been loaded.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist, then broadcasts PLAYLIST_SAVED with
     * the filename. A null playlist, a null or empty filename, or an IOException all fall through
     * to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean completedSucessfully = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    completedSucessfully = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Notify listeners that the playlist was saved.
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.tallaren.laguindia.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!completedSucessfully) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Commits synchronously with commit, so a query from another component right afterwards sees
     * the new value; getStatus reads it back with valueOf, so only enum names belong under this
     * key.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(
                "com.tallaren.laguindia.Audio528642.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends out a notification intent to broadcast there was an error
     * either loading, saving or expanding a playlist.
     * @param playlistId can also be null if not applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra comes from the field, so the caller must set the error status first, as
        // every caller here does.
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()
                + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.tallaren.laguindia.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra(
                "com.tallaren.laguindia.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                "com.tallaren.laguindia.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These queries read only the persisted value, so they reflect the last setStatus of any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus statusCode = getStatus(context);
        return statusCode == PlaylistStatus.LOADING
                || statusCode == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus statusCode = getStatus(context);
        return statusCode == PlaylistStatus.SAVING
                || statusCode == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading also answers true while expanding, and isSaving likewise, because each delegates
     * to the combined check.
     */
    static boolean isLoading(ContextWrapper context) {
        return isLoadingOrExpanding(context);
    }

    static boolean isSaving(ContextWrapper context) {
        return isSavingOrExpanding(context);
    }

    private static PlaylistStatus getStatus(final ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored under the key yet.
        PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context
                .getSharedPreferences(
                        "com.tallaren.laguindia.Audio528642.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusStr = settings
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusCode = PlaylistStatus.valueOf(statusStr);
        }
        return statusCode;
    }

    public Audio528642_PlaylistManager() {
        super("Audio528642_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress, marked SAVING, is left to finish; other loads or saves are told to
        // abort. The expander is cancelled whether it is running or only pending.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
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
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted first so the is* queries see it during the load. With no
                // MAX_AGE extra, the limit is 86,400,000 ms, which is one day.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.tallaren.laguindia.PlaylistManager.extra.FILENAME");
                long maxAgeInMillis = intent.getLongExtra(
                        "com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation wins over a result: if CANCEL arrived during the load,
                    // CANCELLED_LOADING is reported even when a playlist came back, and
                    // currentPlaylist is left unchanged.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published to currentPlaylist before the broadcast,
                            // so receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(
                                    "com.tallaren.laguindia.PlaylistManager.extra.FILENAME",
                                    filename);
                            loadedIntent.putExtra(
                                    "com.tallaren.laguindia.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Provide a default broadcast notice if nothing loaded.
                        final Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist last set, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        intentNotLoaded.putExtra(
                                "com.tallaren.laguindia.PlaylistManager.extra.STATUS",
                                status.name());
                        intentNotLoaded.putExtra(
                                "com.tallaren.laguindia.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcaster.sendBroadcast(intentNotLoaded);
                    }
                } else {
                    // A null or empty filename is reported as an error without any load being
                    // attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the playlist that is currently loaded.
                Playlist sharedPlaylist = currentPlaylist;
                // EXPAND needs a playlist already in currentPlaylist; with none, ERROR_EXPANDING
                // is broadcast with neither a filename nor an id.
                if (sharedPlaylist != null) {
                    Playlist loadedPlaylist = null;
                    String playlistId = sharedPlaylist.id;
                    // These four extras name string-array resources that the expander reads in
                    // parallel; the caller must supply real ids, since 0 is not a valid resource
                    // id.
                    int filenamesResId = intent.getIntExtra(
                            "com.tallaren.laguindia.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra(
                            "com.tallaren.laguindia.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.tallaren.laguindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.tallaren.laguindia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra(
                            "com.tallaren.laguindia.PlaylistManager.extra.FILENAME");
                    boolean automaticallySavePlaylist = false;
                    // An empty filename disables auto-save, but a null one does not:
                    // SAVE_AFTER_EXPANDING with no filename makes savePlaylist report ERROR_SAVING
                    // after a successful expansion.
                    if ("".equals(filename)) {
                        automaticallySavePlaylist = false;
                    } else {
                        automaticallySavePlaylist = intent
                                .getBooleanExtra(
                                        "com.tallaren.laguindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }

                    // Checked once, before the expander is built; a CANCEL that arrives later is
                    // seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylist.id);
                        return;
                    } else if (sharedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    sharedPlaylist.id, sharedPlaylist.title);
                            if (expander != null) {
                                final String[] filenames = resources
                                        .getStringArray(filenamesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Metadata not passed to the expander constructor is copied over
                                // from the loaded playlist before expand runs.
                                expander.description
                                        = sharedPlaylist.description;
                                expander.folder
                                        = sharedPlaylist.folder;
                                expander.genre
                                        = sharedPlaylist.genre;
                                expander.artist
                                        = sharedPlaylist.artist;
                                expander.ownerClassName
                                        = sharedPlaylist.ownerClassName;
                                loadedPlaylist = expander
                                        .expand(filenames, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (loadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(sharedPlaylist);

                        // If playlist expanded, then current (old) playlist
                        // is replaced with newly expanded playlist.
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(
                                    "com.tallaren.laguindia.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so a failed save reports
                        // ERROR_SAVING separately and does not undo the expansion.
                        if (automaticallySavePlaylist) {
                            savePlaylist(loadedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is set here and again inside savePlaylist when its inputs are valid; a
                // null currentPlaylist yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.tallaren.laguindia.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is busy. The intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
