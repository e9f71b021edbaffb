/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every status change is also written to shared preferences, and the
 * static isLoading, isSaving and isExpanding read it from there. The static currentPlaylist is
 * shared between intents: EXPAND and SAVE work on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there, so one of these must come first. CANCEL is handled in
 * onStartCommand on the main thread, where it raises a flag and aborts the active loader or
 * expander while the worker may still be busy.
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

public class Audio528637_PlaylistManager
	extends IntentService
{
	// Intent actions
	private static final String ACTION_PREFIX            = "com.tallaren.laguindia.Audio528637.PlaylistManager.";
	/**
	 * Each action gets this prefix; the service's own code handles LOAD, EXPAND, SAVE and CANCEL.
	 */
	private static final String ACTION_CANCEL            = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD              = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE              = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND            = ACTION_PREFIX + "action.EXPAND";
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered in this process see it.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	// Extras for intents
	private static final String EXTRA_PREFIX    = "com.tallaren.laguindia.PlaylistManager.";
	private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS    = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Preferences holding the status of the last load, expand or save
	private static final String PREF_NAME = ACTION_PREFIX.replaceFirst("\\.$", "");
	/**
	 * The status is kept in a preferences file named after ACTION_PREFIX with its trailing dot
	 * stripped by the regex; this key holds a PlaylistStatus enum name.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final long MILLISECS_IN_A_DAY = 1000L * 60L * 60L * 24L;
	/**
	 * A LOAD intent without a max-age extra accepts files up to one day old (86,400,000 ms);
	 * createLoadIntent passes 0 instead, which turns off the age check.
	 */
	private static final long PLAYLIST_CREATE_MAX_AGE_MILLISECS = MILLISECS_IN_A_DAY;

	/**
	 * Mirrors the last value given to setStatus; it is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by the same service
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save so that onDestroy and CANCEL can abort the one that is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced by each EXPAND; it stays after the expand ends, so its cancelled state is still
	 * seen by later LOAD checks.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 ***********************************************************************************************
	 * Most recently loaded or expanded playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 ***********************************************************************************************
	 * Check if we're in the process of expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// The persisted status is read, so the answer holds for any component; once a run ends
		// with a final status this returns false.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio528637_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 ***********************************************************************************************
	 * Check if we're in the process of loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// during an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 ***********************************************************************************************
	 * Check if we're in the process of saving or expanding a playlist
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 ***********************************************************************************************
	 * Get the status for a currently running or last run load or save
	 */
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Falls back to UNKNOWN when no preferences or no stored key exist; valueOf throws
		// IllegalArgumentException for a stored string that is not a PlaylistStatus name.
		return prefs != null && prefs.contains(PREF_KEY_STATUS)
			   ? PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
			   : status;
	}

	/**
	 ***********************************************************************************************
	 * Create an intent that loads the given playlist file regardless of its age
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this service; the max age of 0 makes loadPlaylist skip the age
		// check, so any readable file is marked FRESH.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio528637_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 ***********************************************************************************************
	 * Constructor
	 */
	public Audio528637_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio528637_PlaylistManager.class.getSimpleName());
	}

	/**
	 ***********************************************************************************************
	 * Called by the system
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onHandleIntent and the helpers send every broadcast through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 ***********************************************************************************************
	 * Called by the system
	 */
	@Override
	public void onDestroy()
	{
		// Unless the status is SAVING, a loader that is still loading or saving is marked ABORT,
		// and a running or pending expander is cancelled before the service ends.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 ***********************************************************************************************
	 * Called by the system
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService handles queued intents one at a time, so a CANCEL waiting in
		// onHandleIntent would only run after the current work; handling it here makes it take
		// effect at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Flag the cancellation and abort any running loader or expander
			cancelled = true;
			if(loader != null)loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
			if(expander != null)expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 ***********************************************************************************************
	 * Called by the system
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The label lets each failure path break out of the whole handler with break intent once
		// it has set a status and broadcast.
		intent:if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the checks so isLoading is true while loadPlaylist blocks.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_CREATE_MAX_AGE_MILLISECS);
				// A null or empty filename ends with ERROR_LOADING, and the error broadcast
				// carries no filename extra because broadcastError skips null.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					break intent;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the blocking load; the expander checked here is whatever an
				// earlier EXPAND left, so a cancelled expand also makes this load report
				// cancellation.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					break intent;
				}
				// A null playlist means stale, not found or failed; the not-loaded broadcast
				// carries the status name that loadPlaylist set so receivers can tell these apart.
				if (playlist == null)
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
				else
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so a receiver calling getCurrentPlaylist gets
					// the playlist whose id the broadcast carries.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works on currentPlaylist and fails with ERROR_EXPANDING when nothing
				// has been loaded.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					break intent;
				}
				// Captured up front so every later error broadcast can name the playlist that was
				// being expanded.
				String unexpandedID = unexpandedPlaylist.id;
				// All four array resource ids must be supplied, because the default of 0 is not a
				// valid resource id and getStringArray throws Resources.NotFoundException for it.
				int tracksResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save; a null filename with the flag set still
				// reaches savePlaylist, which then broadcasts ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlayList=null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					break intent;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Playback state such as current track, play mode, position, settings and
						// owner class is copied onto the expander before expand(...).build()
						// creates the expanded playlist.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (expander != null)
						{
							String tracks[] = resources.getStringArray(tracksResID);
							String titles[] = resources.getStringArray(titlesResID);
							String descriptions[] = resources.getStringArray(descriptionsResID);
							String trackTypes[] = resources.getStringArray(trackTypesResID);
							expander.currentTrack = unexpandedPlaylist.currentTrack;
							expander.playMode = unexpandedPlaylist.playMode;
							expander.trackPosition = unexpandedPlaylist.trackPosition;
							expander.settings = unexpandedPlaylist.settings;
							expander.ownerClassName = unexpandedPlaylist.ownerClassName;
							expandedPlayList = expander.expand(tracks, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expand blocks, so a CANCEL coming in meanwhile shows up here through
				// expander.cancel().
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedID);
					break intent;
				}
				if (expandedPlayList == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedID);
					break intent;
				}
				// AudioService is told about the unexpanded playlist, then currentPlaylist is
				// replaced and the broadcast is sent; a later save overwrites EXPANDED with SAVING
				// and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlayList;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlayList.id);
				broadcaster.sendBroadcast(expandedIntent);
				if (saveAfter) savePlaylist(expandedPlayList, filename);
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename
				// becomes ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 ***********************************************************************************************
	 * Load playlist from disk input stream
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		// The new loader is stored in the field before load() so that CANCEL and onDestroy can
		// abort it while it runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) try
		{
			long t = System.currentTimeMillis();
			loader.load(this, filename);
			// Age is measured from the time taken before loading. Example: with a one-day limit, a
			// file saved 2 hours earlier (7,200,000 ms) is FRESH, one saved 2 days earlier is
			// STALE, and a future timestamp gives a negative age and STALE. An aborted load that
			// was not cancelled ends as ERROR_LOADING; a cancelled one keeps LOADING for the
			// caller's cancel check.
			if (!loader.isCancelled() && !loader.isAborted())
			{
				long age_millisecs = t - loader.timestamp;
				if (maxAgeMillisecs <= 0 || age_millisecs >= 0 && age_millisecs <= maxAgeMillisecs)
				{
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else setStatus(PlaylistStatus.STALE);
			}
			else if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException fnfe)
		{
			// Caught before IOException because FileNotFoundException is its subclass, so a
			// missing file gets NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * commit() writes the preference synchronously, so a getStatus call right afterwards already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Invalid input is reported as ERROR_SAVING with no playlist id in the error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps the playlist being saved; onDestroy leaves it running because
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try
		{
			loader.save(this, filename);
			// SAVED is set only after save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(savedIntent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The broadcast carries the current status name, so callers must set the status first; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String currentID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (currentID != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentID);
		broadcaster.sendBroadcast(errorIntent);
	}
}
