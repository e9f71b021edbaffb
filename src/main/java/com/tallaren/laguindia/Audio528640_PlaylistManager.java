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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, in arrival
 * order. CANCEL is acted on at once in onStartCommand on the main thread. Status is kept both in
 * the status field and in shared preferences, so other components can poll it through the static
 * isExpanding, isLoading and isSaving methods.
 */
public class Audio528640_PlaylistManager extends IntentService
	{

	/**
	 * An {@link IntentService} subclass for managing loading, expanding, and 
	 * saving {@link com.tallaren.laguindia.Playlist} instances in a background thread.
	 * <p>
	 * <b>Preferences.</b> Maintains a SharedPreferences value ("STATUS") that indicates its 
	 * current processing state (see: {@link #isExpanding(ContextWrapper)}, 
	 * {@link #isLoading(ContextWrapper)}, {@link #isSaving(ContextWrapper)});
	 * </p><p>
	 * <b>Status Broadcasts.</b> The PlaylistManager sends local broadcasts using the 
	 * LocalBroadcastManager to notify other threads of its status and progress. Receivers are 
	 * expected to subscribe to these actions by registering broadcast receivers with the
	 * LocalBroadcastManager:
	 * </p>
	 * <ol>
	 * 	<li><i>Audio528640.PlaylistManager.broadcast.PLAYLIST_LOADED</i> - the PlaylistManager
	 * 			has finished loading a Playlist instance file and now has its contents;</li>
	 * 	<li><i>Audio528640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</i> - the PlaylistManager
	 * 			was <b>unable</b> to finish the loading of a Playlist instance file for some reason.</li>
	 *  <li><i>Audio528640.PlaylistManager.broadcast.PLAYLIST_EXPANDED</i> - the PlaylistManager
	 * 			has finished expanding the current Playlist and now has its expanded contents;</li>
	 *  <li><i>Audio528640.PlaylistManager.broadcast.PLAYLIST_SAVED</i> - the PlaylistManager
	 * 			has finished saving the Playlist to a file on the storage device;</li>
	 *  <li><i>Audio528640.PlaylistManager.broadcast.ERROR</i> - a task failed or was cancelled.</li>
	 * </ol>
	 */
	public Audio528640_PlaylistManager()
		{
		// Class name will be used to name the Service's worker thread:
		super("Audio528640_PlaylistManager"); 
		} // end constructor

    /**
     * Creates an Intent to use for loading a Playlist, with no limit on the age of its file.
     * 
     * @param context The Context that sends the Intent.
     * @param filename The name of the Playlist instance file to load.
     * @return The load Intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    	{
    	Intent loadPlaylistIntent = new Intent(ACTION_LOAD_PLAYLIST, null, 
    			context, Audio528640_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off. Leaving this extra out would instead apply the
        // one-day default in onHandleIntent: 86,400,000 ms, which is 24 × 60 × 60 × 1000.
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
		} // end createLoadIntent(Context, String)

/**
 * Loads a Playlist instance from its file, <i>filename</i>, and sets the status of the
 * PlaylistManager to the result.
 * 
 * @param filename The name of the Playlist instance file to load.
 * @param maxAgeMillisecs If the age of the Playlist instance file, <i>filename</i>, is older
 * than this number of milliseconds, it will considered too old, and will not be 
 * loaded. A value of 0 or less means no limit.
 * @return The loaded Playlist, or null if it was not loaded.
 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
		{
		// Kept in a field rather than a local so that onStartCommand and onDestroy can abort a
		// read in progress.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
    	if (loader != null)
    		{
	    	try
    			{
	    		// Taken before the read, so time spent reading the file does not add to the file's
	    		// age.
	    		long now = System.currentTimeMillis();
	    		// Load the Playlist instance file into the PlaylistLoader so we
	    		// can load its contents:
    			loader.load(this, filename);
    			// Check the age of the file. If it is older than the maximum age, 
    			// don't load the playlist:
    			if (!loader.isCancelled() && !loader.isAborted())
    				{
		    		long playlistAge = now - loader.timestamp;
		    		// Example: with maxAgeMillisecs 86,400,000 and a file written 90,000,000 ms
		    		// ago, the age exceeds the limit and the file is STALE. A negative age, from a
		    		// timestamp later than now, is also treated as stale.
		    		if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
		    			{
		    			// Record that the playlist file is stale:
		    			setStatus(PlaylistStatus.STALE);
		    			// The caller turns null into a PLAYLIST_NOT_LOADED broadcast carrying the
		    			// STALE status.
		    			return null;
		    			}
		    		else
		    			{
			    		// Load the Playlist instance from the PlaylistLoader:
			    		playlist = loader.toPlaylist(this);
			    		// Record that the playlist was loaded into memory:
			    		setStatus(PlaylistStatus.FRESH);
				    	// Hand the loaded playlist to the AudioService:
				    	AudioService.onPlaylistLoaded(playlist);
				    	return playlist;
		    			}
    				}
    			// Reached when the read was cancelled or failed. A failed read records ERROR_LOADING;
    			// a cancelled one leaves the status to the caller. Null is returned.
    			if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
    			return playlist;
		    	} 
    		// Reading the Playlist instance file failed - we cannot load a playlist:
	    	catch (FileNotFoundException e) 
	    		{
				// This catch must stay before the IOException one. FileNotFoundException is a
				// subclass, and Java rejects a subclass catch placed after its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
				}
	    	catch (IOException e) 
		    	{
		    	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
	    	
			} // end if (we created the PlaylistLoader instance)
    	
		return playlist;
		} // end loadPlaylist(String, long)

    
    public static String getActionPrefix()
    	{
    	return ACTION_PREFIX;
    	}

    /**
     * Sets the "current" Playlist object in the static field, {@link #currentPlaylist}.
     * 
     * @param playlist The new current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    	{
    	currentPlaylist = playlist;
    	} // end setCurrentPlaylist(Playlist)

    /**
     * Saves <i>playlist</i> to <i>saveFilename</i>.
     * <p>A PLAYLIST_SAVED broadcast is sent if the save is successful; otherwise the status is 
     * set to ERROR_SAVING and an error is broadcast.</p>
     * 
     * @param playlist The Playlist instance whose contents are to be saved.
     * @param saveFilename The file to write the playlist instance to.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)
    	{
		// Both a playlist and a non-empty filename are required. If either is missing, execution
		// falls through to ERROR_SAVING and an error broadcast below.
		if (playlist != null && saveFilename != null && !"".equals(saveFilename))
	        {
	        setStatus(PlaylistStatus.SAVING);
	        // Stored in the loader field; onDestroy does not abort the loader while the status is
	        // SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) return;
			try 
        		{
				loader.save(this, saveFilename);
		        // Broadcast that the playlist was saved:
				setStatus(PlaylistStatus.SAVED);
				Intent saveCompleteIntent = new Intent();
				saveCompleteIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			  	saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  	saveCompleteIntent.putExtra(EXTRA_FILENAME, saveFilename);
		    	broadcastManager.sendBroadcast(saveCompleteIntent);
		    	// Returns here, so the error path below runs only on invalid input or a failed
		    	// write.
		    	return;
				} 
        	catch (IOException e) 
    			{
    			e.printStackTrace();
    			} // end try-catch (writing playlist file to disk failed)
			} // 	end if (there is something to write and to write to)
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
    	} // end savePlaylist(Playlist, String)
    
    /**
     * Sets the state of the PlaylistManager in its private field, {@link #status}, and saves it 
     * in the shared preferences.
     * 
     * @param status One of the PlaylistStatus values.
     */
    private void setStatus(PlaylistStatus status)
    	{
    	// The field is set first because broadcastError and the NOT_LOADED broadcast read status,
    	// so setStatus must come before any broadcast.
    	this.status = status;
    	// Save the status so we can check it later:
        SharedPreferences playlistSettings = 
				getSharedPreferences("com.tallaren.laguindia.Audio528640.PlaylistManager", MODE_PRIVATE);
        if (playlistSettings != null)
        	{
        	// Save the status in the shared preferences:
            SharedPreferences.Editor playlistSettingsEditor = playlistSettings.edit();
            if (playlistSettingsEditor != null)
            	{
    			// Stored as the enum constant's name. readStatus and isExpanding parse it with
    			// valueOf, which throws IllegalArgumentException if a constant is renamed while an
    			// old value is still stored.
    			playlistSettingsEditor.putString("STATUS", status.name());
            	// commit() writes to storage before returning, on the calling thread; its boolean
            	// result is not checked.
            	playlistSettingsEditor.commit();
            	}
        	}	
 		}
    
    /**
	  * Broadcasts the current status as an error. If there is a playlist ID value, that is included
	  * in the broadcast.
	  * 
	  * @param filename The name of a file that is part of the error.
	  * @param playlistId The ID of a playlist involved in the error.
	  */
    private void broadcastError(String filename, String playlistId)
    	{
		// The filename and playlist ID extras are added only when non-null, so receivers must
		// allow for either being absent.
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
  		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
  	  	responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) responseIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	broadcastManager.sendBroadcast(responseIntent);
    	}

	  
	  /**
	   * Returns true if the Playlist is being expanded.
	   * 
	   * @param wrapper The context whose shared preferences hold the status.
	   */
	  static boolean isExpanding(ContextWrapper wrapper)
		{
		// Same lookup as readStatus. The preferences name must match the one setStatus writes to,
		// otherwise this always returns false.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// First read the PlaylistManager preference:
        SharedPreferences playlistSettings = 
				wrapper.getSharedPreferences("com.tallaren.laguindia.Audio528640.PlaylistManager", MODE_PRIVATE);
        if (playlistSettings != null && playlistSettings.contains("STATUS"))
        	{
    		String statusString = playlistSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
        	}
        return (status == PlaylistStatus.EXPANDING);
		} // end isExpanding(ContextWrapper)

	  /**
	   * A static, generic getter method for {@link #currentPlaylist}.
	   */
	  static Playlist getCurrentPlaylist()
		{
	  	return currentPlaylist;
		}
	  
	  /**
	   * Returns true if the Playlist is being loaded or is being expanded.
	   * 
	   * @param wrapper The context whose shared preferences hold the status.
	   */
	  static boolean isLoading(ContextWrapper wrapper)
		{
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		} // end isLoading(ContextWrapper)
	  
	  /**
	   * Returns true if the Playlist is being saved or is being expanded.
	   * 
	   * @param wrapper The context whose shared preferences hold the status.
	   */
	  static boolean isSaving(ContextWrapper wrapper)
		{
		PlaylistStatus playlistStatus = readStatus(wrapper);
		// EXPANDING counts as saving too, since an EXPAND request may end with a save.
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
		} // end isSaving(ContextWrapper)

	  /**
	   * A static utility function for reading and returning the current status of the PlaylistManager.
	   */
	  private static PlaylistStatus readStatus(ContextWrapper wrapper)
		{
	  	// Returns UNKNOWN when no status has been stored yet.
	  	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// First read the PlaylistManager preference:
        SharedPreferences playlistSettings = 
				wrapper.getSharedPreferences("com.tallaren.laguindia.Audio528640.PlaylistManager", MODE_PRIVATE);
        if (playlistSettings != null && playlistSettings.contains("STATUS"))
        	{
    		String statusString = playlistSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
        	}
		return status;
		} // end readStatus(ContextWrapper)
	  
	  /**
	   * Called to create the service instance only if it is not already running.
	   */
	  @Override
	  public void onCreate() 
		{
		// broadcastManager must be set here, before any onHandleIntent call uses it.
		super.onCreate();
        // Set the class field to the shared LocalBroadcastManager for this context:
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	  /**
	   * Runs on the main thread while the worker may still be inside onHandleIntent. It only flags
	   * the loader and expander to stop and does not wait for them.
	   */
	  @Override
	  public void onDestroy()
		{
		// Stop any work still in progress:
		if (status != PlaylistStatus.SAVING)
			{
			// While SAVING, the loader is writing the file and is left to finish; otherwise a
			// running or pending read is told to abort.
			if (loader != null)
				{
				if (loader.isLoading() || loader.isSaving())
					{
					loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;   	
					}
				}
			} // end if NOT SAVING
		if (expander != null)
			{
			if (expander.isRunning() || expander.isPending())
				{
				expander.cancel();
				}
			}
    	super.onDestroy();
		} // end onDestroy()
	  
		@Override
		// We use onHandleIntent() to do the work in the service:
		protected void onHandleIntent(Intent intent) 
			{
			// A null Intent carries no action, so it is ignored.
			if (intent == null) return;
			final String action = intent.getAction();
			// Determine what type of action the intent is requesting and 
			// then call the correct method to handle the action:
			
			// We have to load the Playlist file first...
			if (ACTION_LOAD_PLAYLIST.equals(action))
				{
				// Read the name of the Playlist instance file from the Intent's 
				// extras Bundle:
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day:
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// A missing or empty filename is rejected before any file access. When the
				// filename was null, the error broadcast has no FILENAME extra.
				if (filename == null || "".equals(filename))
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
					}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Report a cancellation if the service, the loading or the expanding
				// has been cancelled:
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
					}
				// If the Playlist instance file failed to load, report the status:
				if (playlist == null) 
					{
					Intent responseIntent = new Intent();
			    	responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	  	responseIntent.putExtra(EXTRA_STATUS, status.name());
		    	  	responseIntent.putExtra(EXTRA_FILENAME, filename);
		        	broadcastManager.sendBroadcast(responseIntent);
					}
				else
					{
					if (playlist != null)
						{
						Intent responseIntent = new Intent();
	       				responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	       				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       				// currentPlaylist is static, so it outlives this service instance, and it
	       				// is what later EXPAND and SAVE requests work on.
	       				currentPlaylist = playlist; // save it so we can re-use it if necessary
			    	  	responseIntent.putExtra(EXTRA_FILENAME, filename);
	       				responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        	broadcastManager.sendBroadcast(responseIntent);
						} // end if (the Playlist instance is not null)
					} // end else (the playlist loaded successfully)
				} // end if (the action is LOAD_PLAYLIST)
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// EXPAND works on the playlist from an earlier LOAD. Since requests run one at a
				// time in arrival order, a LOAD sent before this EXPAND has already finished.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null)
					{
					playlistId = unexpandedPlaylist.id;
					// Read the resource IDs of the string arrays that hold the content
					// of each track, so that we can expand the Playlist instance:
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is not equal to "", so it still enables the save when the
					// flag is set; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					if (!cancelled)
						{
						if (unexpandedPlaylist != null)
							{
							Resources resources = getResources();
							if (resources != null)
								{
								/********************** PLAYLIST EXPANSION ***************************/
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (expander != null)
									{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypeNames = resources.getStringArray(trackTypesResId);
									// Copy the Playlist's expansion settings to the expander:
									expander.nonStreamTrackInterval = unexpandedPlaylist.nonStreamTrackInterval;
									expander.shoutcastTrackTypeIndex = unexpandedPlaylist.shoutcastTrackTypeIndex;
									expander.seriesTrackData = unexpandedPlaylist.seriesTrackData;
									expander.seriesTrackSettings = unexpandedPlaylist.seriesTrackSettings;
									expander.ownerClassName = unexpandedPlaylist.ownerClassName;
									// The expansion may take a long time if there are many
									// values in the arrays of track data:
									playlist = expander.expand(files, titles, descriptions, trackTypeNames).
											build();
									} // end if (we created the PlaylistExpander instance)
								} // end if (there are resources for the Playlist to use)
							} // end if (there is an unexpanded Playlist instance)
						} // end if (we are NOT cancelled)
					else
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
						} // end else (we are cancelled)
		
					// Report a cancellation if the expansion has been cancelled:
					if (expander != null && expander.isCancelled())
						{
						// A cancel that arrives during expand() ends the request here, so no
						// EXPANDED broadcast or save follows.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
						}
		
					if (playlist != null)
						{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						// Report the expansion successful status and the expanded playlist:
						if (playlist != null)
							{
							Intent responseIntent = new Intent();
		       				responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	  	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	  	// The expanded playlist replaces the loaded one, so a later SAVE
				    	  	// request writes the expanded form.
				    	  	currentPlaylist = playlist; // save it so we can re-use it if necessary
		       				responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(responseIntent);
							} // end if (the Playlist instance is not null)
		
						// If we just expanded the playlist, and we were told to save
						// the playlist, do that next:
						if (saveAfterExpanding)
							{
							// The save runs after the EXPANDED broadcast, so receivers see
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							savePlaylist(playlist, expandedPlaylistFilename);
							} // end if (we are to save after expanding)
						} // 	end if (the playlist expanded successfully)
					else
						{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						} // end else (the playlist is null == failed to expand)
					} // end if (there is an unexpanded playlist)
				else
					{
					// No LOAD has produced a playlist yet, so the error carries neither a filename
					// nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					} // end else (there is no playlist)
				} // end if (the action is EXPAND_PLAYLIST)
			else if (ACTION_SAVE_PLAYLIST.equals(action))
				{
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveFilename);
				} // 	end if (the action is SAVE_PLAYLIST)
			// A CANCEL request is handled in onStartCommand().
			} // end onHandleIntent(Intent)
		
		  /**
		   * Catches an attempt to cancel loading a playlist or to cancel expanding the playlist,
		   * so that an expensive process can be cut short.
		   */
		  @Override
		  public int onStartCommand(Intent intent, int flags, int startId) 
			{
		  	// Runs on the main thread for every start request, before the intent is queued. This
		  	// lets a CANCEL reach a task already running in onHandleIntent, and it is why the
		  	// shared fields are volatile.
		  	if (intent != null)
		  		{
				if (ACTION_CANCEL.equals(intent.getAction()))
	  				{
					// Stop any loading or expanding in progress, then stop the service:
					cancelled = true;
					if (loader != null) loader.abortMode = Playlist.PlaylistLoader.AbortMode.ABORT;
					if (expander != null) 
						{
						expander.cancel();
						}
					stopSelf();
	  				} // end cancel intent request received by service
		  		} // 	end if (the Intent passed to the Service was not null)
		  	// super must still be called because it queues the intent. A CANCEL intent is queued
		  	// too, and then matches no branch in onHandleIntent.
		  	return super.onStartCommand(intent, flags, startId);
			} // end onStartCommand(Intent, int, int);

		// These following are the Broadcast Intent actions that receivers can subscribe 
		// to with the LocalBroadcastManager: 
		private static final String ACTION_PREFIX = "com.tallaren.laguindia.Audio528640.PlaylistManager.";  
		/** A "playlist expanded successfully" action, sent by the PlaylistManager when it has 
		 * expanded the current Playlist. */
		public static final String BROADCAST_PLAYLIST_EXPANDED =
		      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

		/**
		 * A "successfully loaded playlist instance" action. This is used as a Broadcast action by the 
		 * PlaylistManager to inform its receivers that a Playlist instance has successfully 
		 * been loaded into memory from a Playlist instance file.
		 * 
		 * @see {@link #BROADCAST_PLAYLIST_EXPANDED} - the PlaylistManager's broadcast action when 
		 * a playlist has been expanded in memory.
		 */
		public static final String BROADCAST_PLAYLIST_LOADED =
		      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		
		/**
		 * A "failed to load playlist instance" action. This is used as a Broadcast action by the 
		 * PlaylistManager to inform its receivers that the PlaylistManager  
		 * was <b>unable</b> to load a valid Playlist instance from a Playlist instance file.
		 * 
		 * @see {@link #BROADCAST_PLAYLIST_EXPANDED} - the PlaylistManager's broadcast action when 
		 * a playlist has been expanded in memory.
		 * @see {@link #BROADCAST_PLAYLIST_LOADED} - the PlaylistManager's broadcast action when 
		 * a playlist has been loaded into memory.
		 */
		public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		
		/** A "successfully saved playlist" action, sent by the PlaylistManager when it has 
		 * written a Playlist to its file. */
		public static final String BROADCAST_PLAYLIST_SAVED =
		      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
			
		/** 
		 * The error broadcast Intent action.
		 * 
		 * @see {@link #BROADCAST_PLAYLIST_LOADED} - the PlaylistManager's broadcast action when 
		 * a playlist has been loaded.
		 * @see {@link #BROADCAST_PLAYLIST_NOT_LOADED} - the PlaylistManager's broadcast action when 
		 * a playlist is unable to be loaded from the instance file's data.
		 * @see {@link #BROADCAST_PLAYLIST_EXPANDED} - the PlaylistManager's broadcast action when 
		 * a playlist has been expanded.
		 * @see {@link #BROADCAST_PLAYLIST_SAVED} - the PlaylistManager's broadcast action when 
		 * a playlist has been saved to a file.
		 */
		public static final String BROADCAST_ERROR =
	    	ACTION_PREFIX + "broadcast.ERROR";
		
		// ***** Audio528640_PlaylistManager SERVICE ACTIONS ****** 
		// Used to identify the requests sent to a PlaylistManager Service instance.
		
		/** 
		 * The first step in performing a background task - loads a Playlist from its file.
		 * Required Extras: <ul>
		 * 	<li>FILENAME</li></ul>
		 * Optional Extras:<ul>
		 * 	<li>MAX_AGE_MILLISECS</li></ul>
		 */
		public static final String ACTION_LOAD_PLAYLIST =
				ACTION_PREFIX + "action.LOAD";
		
		/** 
		 * The second step in performing a background task - assumes that a Playlist has 
		 * already been loaded but that it needs to be expanded.
		 * Extras:<ul>
		 * 	<li>FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID;</li>
		 * 	<li>FILENAME and SAVE_AFTER_EXPANDING, if the playlist should be saved after expanding;</li></ul>
		 */
		public static final String ACTION_EXPAND_PLAYLIST =
				ACTION_PREFIX + "action.EXPAND";
		
		/** 
		 * A request to cancel the loading or expanding task.
		 */
		public static final String ACTION_CANCEL =
				ACTION_PREFIX + "action.CANCEL";
		
		/** 
		 * The third step in performing a background task - assumes that a Playlist has 
		 * already been loaded and expanded, and now needs to be saved.
		 * Required Extras:<ul>
		 * 	<li>FILENAME</li></ul>
		 */
		public static final String ACTION_SAVE_PLAYLIST =
				ACTION_PREFIX + "action.SAVE";
		
		// Extras, prefixed by "EXTRA_":
		public static final String EXTRA_ = 
				"com.tallaren.laguindia.PlaylistManager.";

		/**	The resource ID of the string array of track files.  */
		public static final String EXTRA_FILES_RES_ID = EXTRA_ + "extra.FILES_RES_ID";

		/**	The resource ID of the string array of track titles.  */
		public static final String EXTRA_TITLES_RES_ID = EXTRA_ + "extra.TITLES_RES_ID";

		/**	The resource ID of the string array of track descriptions.  */
		public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "extra.DESCRIPTIONS_RES_ID";

		/**	The resource ID for the array of track type names.  */
		public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "extra.TRACK_TYPES_RES_ID";
				
		/**	The name of the Playlist instance file to load or save.  */
		public static final String EXTRA_FILENAME = EXTRA_ + "extra.FILENAME";
		
		/**	The ID of the Playlist involved.  */
		public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "extra.PLAYLIST_ID";
		
		/** The current status of the Playlist loading, expansion, or saving task. */
		public static final String EXTRA_STATUS = EXTRA_ + "extra.STATUS";
		
		/** The maximum age, in milliseconds, of a Playlist instance file that may be loaded. */
		public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "extra.MAX_AGE_MILLISECS";
		
		/** A flag that indicates whether to save the playlist after expanding it. */
		public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "extra.SAVE_AFTER_EXPANDING";
		
		// Static fields:
		/**	The current Playlist, shared between service instances. */
		private static Playlist currentPlaylist = null;

		// Instance fields:
		/**
		 * The object used to send LOCAL broadcasts, notifying other threads and the calling activity
		 * of the status and results of the PlaylistManager's tasks.
		 */
		private LocalBroadcastManager broadcastManager;
		
		/**
		 * An object used by the PlaylistManager to perform the Playlist instance file loading.
		 */
		private volatile Playlist.PlaylistLoader loader;

		/**
		 * An object used by the PlaylistManager to perform the Playlist instance expanding.
		 */
		private volatile Playlist.PlaylistExpander expander;
		
		/**
		 * Keeps track of the current processing state (what data, if any, is in process of being loading,
		 * expanding, or saving), of the PlaylistManager service.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

		/**
		 * Whether a CANCEL request has been received by the service.
		 */
		private volatile boolean cancelled;


		
	} // end class PlaylistManager
