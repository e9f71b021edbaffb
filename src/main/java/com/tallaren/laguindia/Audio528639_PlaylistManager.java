/*
 * Runs playlist work on IntentService's worker thread, one request at a time: LOAD reads a
 * playlist file subject to a maximum age, EXPAND rebuilds the current playlist from four
 * string-array resources and may save it, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, which
 * the static isLoading, isExpanding and isSaving read without a service instance. LOAD and EXPAND
 * replace the static current playlist that EXPAND and SAVE read. Results go out as local
 * broadcasts, and CANCEL acts at once from onStartCommand.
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

public class Audio528639_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.tallaren.laguindia.Audio528639.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.tallaren.laguindia.PlaylistManager.extra.";
	private static final String PREF_PREFIX = "com.tallaren.laguindia.Audio528639.PlaylistManager";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing resets it, so it holds for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the running request, replaced for each operation and reached from
	 * onStartCommand and onDestroy on the main thread to abort or cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; callers share it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, before any intent is handled, and used for every result broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	//----------------------------------------------------------------------------------------------
	public Audio528639_PlaylistManager()
	{
		super("Audio528639_PlaylistManager");
	}

	//----------------------------------------------------------------------------------------------
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also in isSaving, so both report true while an
		// expansion runs.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	//----------------------------------------------------------------------------------------------
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	//----------------------------------------------------------------------------------------------
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING is included because an expansion can be followed by a save within the same
		// request.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//----------------------------------------------------------------------------------------------
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		// Stays UNKNOWN when no status was ever stored, for example before the service has handled
		// any request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	//----------------------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	//----------------------------------------------------------------------------------------------
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	//----------------------------------------------------------------------------------------------
	static Intent buildLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio528639_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so the file is accepted however
		// old; without this extra onHandleIntent would use one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		return buildLoadIntent(context, filename);
	}

	//----------------------------------------------------------------------------------------------
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits behind queued requests, so a running load or expansion can be stopped midway.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
			}
			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;

				// A null or empty filename reports ERROR_LOADING without creating a loader.
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after loading and wins over any result, so a playlist
				// read just before CANCEL arrived is discarded.
				if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Assigned before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist gets this playlist.
						currentPlaylist = playlist;

						broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
						broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// status holds the reason left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
					broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the static current playlist, so it needs an earlier successful
				// load or setCurrentPlaylist; without one it reports ERROR_EXPANDING with no
				// playlist id.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// A missing extra reads as 0; all four ids go to getStringArray, so each must
					// name a string-array resource.
					final int expandFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int expandTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int expandDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int expandTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a filename other than the empty string; a null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveAfterFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						expandedPlaylist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						String[] expandFilenames = null;
						String[] expandTitles = null;
						String[] expandDescriptions = null;
						String[] expandTrackTypes = null;

						if (playlist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{

								// The expander is built from id and title only, so the remaining
								// metadata is copied from the source playlist below.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (expander != null)
								{
									expandFilenames = res.getStringArray(expandFilesResId);
									expandTitles = res.getStringArray(expandTitlesResId);
									expandDescriptions = res.getStringArray(expandDescriptionsResId);
									expandTrackTypes = res.getStringArray(expandTrackTypesResId);

									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.copyright = playlist.copyright;
									expander.artwork = playlist.artwork;
									expander.ownerClassName = playlist.ownerClassName;

									expandedPlaylist = expander.expand(expandFilenames, expandTitles,
										expandDescriptions, expandTrackTypes).build();
								}
							}
						}
					}

					// As with loading, a cancellation during expansion wins over a built result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers reading
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;

							broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);

							if (saveAfterExpanding)
							{
								// The save moves the status on from EXPANDED to SAVED or
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, saveAfterFilename);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone; otherwise a loader still loading or
		// saving is told to abort.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
		{
			loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	//----------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// now is taken before loading, so the time spent reading does not add to the
				// computed age.
				final long now = System.currentTimeMillis();

				// A cancelled or aborted load returns null and leaves the status as it was.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isAborted())
				{
					final long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age. Example: maxAge 86,400,000 and a file
					// stamped 90,000,000 ms ago gives STALE; a timestamp later than now gives a
					// negative age, also STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException ffe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	//----------------------------------------------------------------------------------------------
	/**
	 * Writes the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The saving loader replaces the field, so a CANCEL or onDestroy during the save
			// reaches it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here means the error steps below run only for invalid input or an
				// IOException.
				return;
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//----------------------------------------------------------------------------------------------
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		// commit stores the value before returning, so a readStatus in this process reads it right
		// after.
		final SharedPreferences preferences = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status tells receivers which step failed, for example CANCELLED_EXPANDING or
		// ERROR_SAVING; filename and playlist id are added only when known.
		broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
