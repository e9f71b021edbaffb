/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. The current status is persisted as a string in a
 * private SharedPreferences file, so the static is... queries can read it from any ContextWrapper
 * without a running instance. onHandleIntent dispatches on the prefixed LOAD, EXPAND or SAVE
 * action, and the result lands in the static currentPlaylist. EXPAND builds a new playlist from
 * four string-array resources plus metadata copied from currentPlaylist, and can save it
 * afterwards. CANCEL is handled in onStartCommand on the main thread, which aborts the loader or
 * expander the worker is using.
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

public class Audio528638_PlaylistManager extends IntentService
{

  /**
   * Assigned in onCreate; every broadcast in this class goes through it, so none can be sent
   * before onCreate has run.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives service instances. LOAD and EXPAND replace it on success, EXPAND reads
   * it as its source, and SAVE writes it out.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and abort this object
   * while the worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL on the main thread and checked by LOAD and EXPAND on the worker thread; nothing
   * in this class resets it.
   */
  private volatile boolean cancelled;

  /////////////////////////////////////////////////////////////////////////////

  public Audio528638_PlaylistManager()
  {
    // Names the worker thread that runs onHandleIntent.
    super("Audio528638_PlaylistManager");
  }

  /////////////////////////////////////////////////////////////////////////////

  static Intent buildLoadIntent(final Context context, final String filename)
  {
    Intent ret = new Intent(
        getActionPrefix() + "action.LOAD", null, context, Audio528638_PlaylistManager.class);
    ret.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 makes loadPlaylist skip the age check (maxAgeMillis <= 0). Without this
    // extra, onHandleIntent defaults to 24 hours.
    ret.putExtra("com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return ret;
  }

  /////////////////////////////////////////////////////////////////////////////

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Kept in a field so CANCEL or onDestroy can set its abortMode while load is running.
    loader = new Playlist.PlaylistLoader();
    Playlist ret = null;

    if (loader != null) {
      PlaylistStatus loadedStatus = null;

      try {
        // The time is taken before loading, so a slow load does not add to the computed age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // When cancelled or aborted, both ret and loadedStatus stay null, so status is left as
        // LOADING and onHandleIntent decides what to report.
        if (!loader.isCancelled() && !loader.isAborted()) {
          long ageMillis = now - loader.timestamp;

          // Example: with a max age of 86,400,000 ms and a file stamped one hour earlier, the age
          // is 3,600,000, so the playlist counts as FRESH. A timestamp in the future gives a
          // negative age, which counts as STALE.
          if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
            ret = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(ret);
          } else {
            loadedStatus = PlaylistStatus.STALE;
          }
        }
      } catch (FileNotFoundException e) {
        loadedStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        loadedStatus = PlaylistStatus.ERROR_LOADING;
      }

      // Only failure paths set loadedStatus; the success path has already set FRESH.
      if (loadedStatus != null) {
        setStatus(loadedStatus);
      }
    }

    return ret;
  }

  /////////////////////////////////////////////////////////////////////////////

  public static String getActionPrefix()
  {
    // Also names the status preferences file, with the trailing dot removed.
    return "com.tallaren.laguindia.Audio528638.PlaylistManager.";
  }

  /////////////////////////////////////////////////////////////////////////////

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /////////////////////////////////////////////////////////////////////////////

  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean isSuccess = true;

    // A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
    // plus an error broadcast.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      isSuccess = false;
    }

    if (isSuccess) {
      setStatus(PlaylistStatus.SAVING);

      // Replaces any loader left from loading, so a later abort targets this save.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }
    }

    if (isSuccess) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
      } catch (IOException e) {
        isSuccess = false;
        e.printStackTrace();
      }
    }

    if (!isSuccess) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // The filename may be null here; broadcastError then leaves out the FILENAME extra.
      broadcastError(filename, null);
    }
  }

  /////////////////////////////////////////////////////////////////////////////

  private void setStatus(PlaylistStatus fromStatus)
  {
    // The field is updated even when the preferences or editor are unavailable.
    status = fromStatus;
    // The file name is the action prefix without its final dot; getStatus must use the same name.
    SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(
        0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (preferences == null) {
      return;
    }

    android.content.SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) {
      return;
    }
    editor.putString("STATUS", fromStatus.name());
    // commit writes synchronously, so a static getStatus call made right after this sees the new
    // value.
    editor.commit();
  }

  /////////////////////////////////////////////////////////////////////////////

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports whatever status was set just before the call, for example ERROR_SAVING or
    // CANCELLED_LOADING.
    broadcast.putExtra("com.tallaren.laguindia.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.tallaren.laguindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /////////////////////////////////////////////////////////////////////////////

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /////////////////////////////////////////////////////////////////////////////

  /*package*/static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /////////////////////////////////////////////////////////////////////////////

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /////////////////////////////////////////////////////////////////////////////

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    // Also true while expanding, because it delegates to isLoadingOrExpanding.
    return isLoadingOrExpanding(contextWrapper);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    // Also true while expanding, because it delegates to isSavingOrExpanding.
    return isSavingOrExpanding(contextWrapper);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    return buildLoadIntent(context, filename);
  }

  /////////////////////////////////////////////////////////////////////////////

  private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    // Returned when no status has ever been written.
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

    if ((preferences != null) && (preferences.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
      // constant name.
      ret = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return ret;
  }

  /////////////////////////////////////////////////////////////////////////////

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /////////////////////////////////////////////////////////////////////////////

  @Override
  public void onDestroy()
  {
    // While saving, the loader is not aborted, so the write can finish. Loads in progress are
    // aborted.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
        loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /////////////////////////////////////////////////////////////////////////////

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread; intents queued here are handled one after another.
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME");
        // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms applies only when the extra is
        // absent; buildLoadIntent always sets it to 0.
        long maxAgeMillis = intent.getLongExtra(
            "com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the result, so a CANCEL that arrives after a successful
          // load still reports CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || 
              (expander != null && expander.isCancelled()) ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see
              // the new playlist.
              currentPlaylist = playlist;
              broadcast.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.tallaren.laguindia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or
            // LOADING if the loader was aborted without being cancelled.
            broadcast.putExtra("com.tallaren.laguindia.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }

      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // A snapshot, so the expansion works from one playlist even if setCurrentPlaylist is
        // called meanwhile.
        Playlist oldPlaylist = currentPlaylist;

        if (oldPlaylist != null) {
          String oldPlaylistId = oldPlaylist.id;

          // All four IDs default to 0, which getStringArray rejects with
          // Resources.NotFoundException, so callers must supply every one.
          int filesResId = intent.getIntExtra("com.tallaren.laguindia.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.tallaren.laguindia.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.tallaren.laguindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.tallaren.laguindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          // if not empty, keep filename in case we save expanded playlist
          String filename = intent.getStringExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME");
          // Needs the flag set and a filename that is not empty. A missing (null) filename passes
          // this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (
              (!"".equals(filename))
              && intent.getBooleanExtra("com.tallaren.laguindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist newPlaylist = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
            return;
          } else if (oldPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expand runs, so CANCEL or onDestroy can cancel it
              // mid-expansion.
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Carries the old playlist's metadata over, so the expanded playlist keeps the
                // same identity details.
                expander.dateAdded = oldPlaylist.dateAdded;
                expander.urlTracksAreComingFrom = oldPlaylist.urlTracksCameFrom;
                expander.description = oldPlaylist.description;
                expander.serno = oldPlaylist.serno;
                expander.ownerClassName = oldPlaylist.ownerClassName;

                newPlaylist =
                    expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation wins over a built result, as in LOAD.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is passed the old playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(oldPlaylist);
            if (newPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              broadcast.putExtra("com.tallaren.laguindia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs on this worker thread only after PLAYLIST_EXPANDED has been broadcast.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves the static playlist, which may be null; savePlaylist turns that into ERROR_SAVING.
        savePlaylist(currentPlaylist,
            intent.getStringExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME"));

      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      final String action = intent.getAction();
      // Runs on the main thread before the intent is queued, so it can interrupt the work the
      // worker thread is doing.
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The superclass queues every intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
