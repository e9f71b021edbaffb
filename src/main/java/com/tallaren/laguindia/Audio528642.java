/*
 * Runs one audio playlist screen: it loads, expands or builds the track list, shows it in a
 * RecyclerView and drives playback through a bound AudioService. A bound AudioCacheService tracks
 * downloads, and a background CacheSyncTask keeps each row's cache status in step with the files
 * on disk and the player. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of it, so every service and receiver field is only live between
 * those two calls. The playlist, the service reference and the track-info fields are shared by the
 * receivers, the menu and dialog handlers and the background tasks. Shuffle and repeat modes live
 * in shared preferences and are copied into both the activity's playlist and the service's
 * playlist.
 */
package com.tallaren.laguindia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallaren.laguindia.CacheItem.CacheState;
import com.tallaren.laguindia.Playlist.AdvanceReason;
import com.tallaren.laguindia.Playlist.PlaylistAutoMode;
import com.tallaren.laguindia.Playlist.PlaylistExpander;
import com.tallaren.laguindia.Playlist.RepeatMode;
import com.tallaren.laguindia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio528642 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener
{
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister every
     * receiver, so these broadcasts only reach receivers inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreate from Playlist.isExpandable over the track type and file arrays. It decides
     * whether the playlist comes through the manager service or is built in place, whether onStop
     * saves it, and whether onRestart resumes ads. It survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True when startRefreshAction ran before the options menu had a refresh item;
     * onCreateOptionsMenu then replays the spinner once the item exists.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh menu entry; when false, onCreateOptionsMenu removes the entry and
     * refreshItem stays null.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;

    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound once the
     * connection arrives. onStart checks both so it never binds twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceReference in onServiceConnected. It may be null, so nearly
     * every use is guarded. onDestroy clears it, but onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The list shown in the rows. Receivers replace it with the manager's current playlist, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Set when the cache service connects. CacheSyncTask and the download, delete and rewind menu
     * actions read it, and several of them fall back to service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheRequest;
    /**
     * The running cache sync, if any. startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private TextView titleView;
    /**
     * The last text given to setTrackTitle, including the no-track string. Later updates compare
     * against it so they don't overwrite an error or a blank title, and it is saved with the
     * instance state.
     */
    private String statusText;

    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog scrolls back to it after recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, saved
     * across recreation and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose lookup came back empty. isNewHtml compares against it so
     * that the same stream is not fetched again. It is written from a posted main-thread runnable
     * and is kept across recreation.
     */
    volatile String lastHtml;
    /**
     * The running lookup task. The progress dialog's cancel handler and onDestroy cancel it, and
     * each finishing path sets it to null.
     */
    TrackInfoTask metadataTask;

    /**
     * Reads the stored mode name under "REPEAT_MODE", defaulting to OFF when nothing is stored. An
     * unknown stored name makes Enum.valueOf throw IllegalArgumentException. The playlist, the
     * service and finally OFF are consulted only when no mode was read.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null )
        {
            // The preference holds the enum constant's name, as written by setRepeatMode, for
            // example "ONE_TRACK".
            String setting = prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() );
            mode = RepeatMode.valueOf( setting );
        }
        if ( mode == null )
        {
            if ( playlist != null )
                return playlist.repeatMode;
            if ( audioService != null )
                return audioService.getRepeatMode();
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, but for "PLAYLIST_MODE" with SEQUENTIAL as the default. The
     * value is written by setShuffleMode.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null )
        {
            String setting = prefs.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() );
            mode = ShuffleMode.valueOf( setting );
        }
        if ( mode == null )
        {
            if ( playlist != null )
                return playlist.shuffleMode;
            if ( audioService != null )
                return audioService.getShuffleMode();
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Returns "audio_event", the lowercased type name with a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Passed to AdConfig.getAppName when share text falls back to the app's name; -1 is its
     * starting value.
     */
    int mediaTypeId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean defaultFlag = true;

    /**
     * Starting tints for the player controls. applyToolbarTheme replaces both from the toolbar
     * theme or the toolbar's swatch.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * No shown code assigns them after these initialisers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * One Toast is reused by showToast, so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An expander with
     * this screen's key, automatic mode, the current shuffle and repeat modes and this class name
     * is built and made the manager's current playlist. Then the EXPAND action is sent with the
     * four array ids, the JSON file name and a flag to save after expanding. The result comes back
     * as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the refresh spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.tallaren.laguindia.Audio528642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528642_PlaylistManager.class );
        PlaylistExpander expander = new PlaylistExpander( this );
        expander.key = "Audio528642/playlist_969134_547916_528642";
        expander.autoMode = PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist is handed to the manager before the service is started.
        // PlaylistManagerReceiver later reads the manager's current playlist back with
        // getCurrentPlaylist.
        Audio528642_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.tallaren.laguindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528642_track_files );
        intent.putExtra( "com.tallaren.laguindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528642_track_titles );
        intent.putExtra( "com.tallaren.laguindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528642_track_descriptions );
        intent.putExtra( "com.tallaren.laguindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528642_track_types );
        intent.putExtra( "com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528642_playlist.json" );
        intent.putExtra( "com.tallaren.laguindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshAction();
    }

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * onServiceConnected or refreshPlaylistAdapter uses it once and then resets it to -1, so a
     * rebind does not replay it.
     */
    int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Gives true only for a non-null value that differs from lastHtml; null gives false. For
     * example, with lastHtml "s1", "s1" gives false and the stream is shown without a new lookup,
     * while "s2" gives true.
     */
    private boolean isNewHtml( String currentHtml )
    {
        boolean result = false;

        if ( currentHtml != null )
        {
            if ( !currentHtml.equals( lastHtml ) )
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Maps a cache path through the cache service's getFilePath and checks that the file exists.
     * It gives false when the service is not bound or the path is null or empty.
     */
    private boolean isCachedFile( String path )
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File( audioCacheService.getFilePath( path ) ).exists();
    }

    /**
     * Reloads ads when the superclass signals its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById( R.id.contentAdLayout );
        AdManager.loadAds();
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Follows the audio service's state, position, text and error broadcasts. Every broadcast is
     * ignored unless the service is playing this screen's playlist, so playback of some other
     * playlist never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ( !isPlayingThisPlaylist() )
            {
                return;
            }
            if ( "com.tallaren.laguindia.broadcast.STATE_CHANGED".equals( action ) )
            {
                String info = intent.getStringExtra( "com.tallaren.laguindia.extra.STATE" );
                intent.getIntExtra( "com.tallaren.laguindia.extra.PLAYER_TYPE", 0 );
                // The STATE extra carries a PlayerState constant name; an unknown or missing name
                // makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf( info );
                switch ( state )
                {
                    // A track is starting, so the now-playing text is shown, the pause button
                    // replaces play, blinking stops and the progress restarts at 0:00.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                        break;
                    // On stop the progress resets. The title is blanked unless it already shows
                    // the no-track text, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );
                        break;
                    // refreshPlayerUi reads duration and position again and starts the
                    // once-a-second progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    // Paused playback shows the play button and makes the current time blink until
                    // the next state change.
                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Passing true cancels any sync in progress and starts a new one, so the rows'
                // PLAYING, STREAMING, PAUSED and STOPPED marks follow the new state. The rows are
                // redrawn at once as well.
                startCacheSync( true );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.tallaren.laguindia.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // The position arrives in the same units as the seek bar's maximum, which
                    // refreshPlayerUi sets from getDuration.
                    int position = intent.getIntExtra( "com.tallaren.laguindia.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.format( position ) );
                }
            }
            else if ( "com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // An empty or missing text shows the no-track string. While the service is
                // stopped, any other text is replaced by a blank unless the title already shows
                // no-track.
                String text = intent.getStringExtra( "com.tallaren.laguindia.extra.NOW_PLAYING_TEXT" );
                if ( text == null || text.length() == 0 )
                    text = getString( R.string.no_track );
                else if ( audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                {
                    text = "";
                }
                setTrackTitle( text );
            }
            else if ( "com.tallaren.laguindia.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.tallaren.laguindia.broadcast.ERROR".equals( action ) )
            {
                // A non-null error message takes the title's place until the next text or state
                // broadcast.
                String error = intent.getStringExtra( "com.tallaren.laguindia.extra.ERROR_MESSAGE" );
                if ( error != null )
                    setTrackTitle( error );
            }
        }
    }

    /**
     * A sync already under way is not started again, so the status writes of a sync do not set
     * off another one; a new player state replaces it.
     */
    void startCacheSync( boolean again )
    {
        // With again true, a running sync is cancelled first. Its loop checks isCancelled on each
        // row, and its onPostExecute skips the redraw.
        if ( again && cacheTask != null )
            cacheTask.cancel( true );
        // A new task starts only when the cache service is bound and there is no task, or the old
        // one was cancelled or has finished. For example, with again false and a task still
        // RUNNING, nothing new starts.
        if ( audioCacheService != null && ( cacheTask == null || cacheTask.isCancelled()
                || cacheTask.getStatus() == AsyncTask.Status.FINISHED ) )
        {
            // owner must be set before execute, because doInBackground and onPostExecute read this
            // activity's fields through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * A change in the cache syncs the rows with it and redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            startCacheSync( false );
            // The rows are redrawn at once with the cache's new status, and again by the sync if
            // it changes anything.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so that
     * onPrepareDialog can fill it on each showDialog. OK and cancel both clear showingTrackInfo,
     * so the dialog is not refilled or restored afterwards.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new AlertDialog.Builder( this ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        showingTrackInfo = false;
                    }
                } ).create();
            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate spinner with no buttons. Cancelling it, for example with back,
                // stops the lookup and discards the dialog.
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if ( metadataTask != null )
                        {
                            metadataTask.cancel( true );
                            metadataTask = null;
                            pendingItem = null;
                            // removeDialog drops the managed instance, so the next showDialog
                            // builds a new one and runs onPrepareDialog again for the new item.
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                } );
                return dialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Runs before each managed dialog appears, including after recreation. For the info dialog it
     * copies the trackInfo fields into the view. For the progress dialog it starts the lookup that
     * later replaces it with the info dialog.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                // Filled only while the info dialog is meant to be showing and its view exists;
                // otherwise the view is left as it was.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if ( titleTextView != null )
                    {
                        // A missing or empty title shows the track_has_no_title text.
                        String trackTitle = getString( R.string.track_has_no_title );
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                            trackTitle = trackInfoTitle;
                        titleTextView.setText( trackTitle );
                    }

                    // Artist, album, year, the trackInfoShoutcast text and description each follow
                    // the same rule. A non-empty value shows its heading, divider and text, and an
                    // empty or null value hides all three, so only sections with data take space.
                    View heading = trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    TextView textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            // The scroll is posted so that it runs after the new text is laid out.
                            // For example, a dialog scrolled to 240 before rotation is saved,
                            // restored and scrolled back to 240.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A null pendingItem can only happen after recreation; the spinner is then just
                // removed.
                if ( pendingItem != null )
                {
                    final AudioItem current = pendingItem;
                    // A live stream is looked up only when its URL differs from the last failed
                    // one. Otherwise its info is shown at once with empty data.
                    if ( current.type.isLiveStream() )
                    {
                        if ( isNewHtml( current.url ) )
                        {
                            pendingItem = current;
                            Fetcher.Listener streamListener = new Fetcher.Listener()
                            {
                                @Override
                                public void onResult( AudioData audioData )
                                {
                                    showTrackInfo( current, audioData );
                                }
                            };
                            // The stream task runs on the URL, and its listener sends the result
                            // to showTrackInfo, which moves the UI work onto the main thread.
                            StreamInfoTask streamTask = new StreamInfoTask( streamListener );
                            metadataTask = streamTask;
                            streamTask.execute( new String[] { current.url } );
                            return;
                        }
                        showTrackInfo( current, AudioData.empty() );
                        return;
                    }
                    pendingItem = current;
                    // Takes the file's metadata, or empty strings when there is none, into the
                    // dialog fields, clears the stream status and falls back to the playlist
                    // title. It then swaps the progress dialog for the info dialog and ends the
                    // lookup.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo( TrackInfo metaData )
                        {
                            String album = "";
                            String artist = "";
                            String date = "";
                            String description = "";
                            String title = "";

                            if ( metaData != null )
                            {
                                album = metaData.album;
                                artist = metaData.artist;
                                date = metaData.year;
                                description = metaData.description;
                                title = metaData.title;
                            }

                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = date;
                            trackInfoDescription = description;
                            trackInfoTitle = title;
                            // Cleared so that status lines from an earlier stream lookup don't
                            // show under a file's info.
                            trackInfoShoutcast = "";

                            if ( trackInfoTitle == null || trackInfoTitle.length() == 0 )
                                trackInfoTitle = current.title;

                            // The progress dialog is removed before the info dialog is shown, so
                            // the two never appear together.
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                            showingTrackInfo = true;
                            showDialog( DIALOG_TRACK_INFO );

                            pendingItem = null;
                            metadataTask = null;
                        }
                    };
                    // Assets are read through a file descriptor from the playlist's folder. For
                    // example, folder "tracks" and url "a.mp3" open "tracks/a.mp3", and an empty
                    // or null folder opens "a.mp3".
                    if ( current.isAsset() )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask( listener );
                        metadataTask = assetTask;
                        try
                        {
                            String fileName = current.url;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing.
                            assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
                        }
                        catch ( IOException e )
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            // The removal and the error toast are posted to run after this
                            // preparation returns. The task and the item were already cleared, so
                            // nothing is left waiting.
                            if ( mainHandler != null )
                                mainHandler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                                        showToast( getString( R.string.error_could_not_get_selected_item ) );
                                    }
                                } );
                        }
                        return;
                    }
                    // Any other item is read as a local file or URL by LocalInfoTask, with the
                    // same listener.
                    LocalInfoTask localTask = new LocalInfoTask( listener );
                    metadataTask = localTask;
                    localTask.execute( new String[] { current.url } );
                }
                else
                {
                    if ( mainHandler != null )
                        mainHandler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        } );

                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes playlists from the manager service. LOADED and EXPANDED both take the manager's
     * current playlist and override its modes with the stored preferences. They then push it to
     * the service without losing the playing track, rebind the adapter and refresh the indicators.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // wasPlaying is true when the service has no playlist or holds this same playlist.
                // In either case the service is given the new object below.
                boolean wasPlaying = false;
                if ( audioService != null )
                {
                    if ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) )
                        wasPlaying = true;
                }

                // Modes are read before the playlist field is replaced, so they come from
                // preferences and not from the saved file.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio528642_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This runs after playlist was assigned, which updateServicePlaylist relies
                    // on, because it compares the service's list against the playlist field.
                    updateServicePlaylist( playlist );

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // The loaded list is written back, now carrying the current shuffle and repeat
                    // modes.
                    savePlaylist();

                    if ( wasPlaying )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    // Redraws the controls for the new list, and blinking resumes when the service
                    // is paused on it.
                    refreshPlayerUi();
                    if ( audioService != null && isPlayingThisPlaylist() )
                    {
                        if ( audioService.getPlayerState() == AudioService.PlayerState.Paused )
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No stored playlist was usable, so a new one is built from the resource arrays;
                // that answer arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same steps as LOADED, without the explicit save, because the expand request
                // already asked the manager to save after expanding.
                boolean wasPlaying = false;
                if ( audioService != null )
                {
                    if ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) )
                        wasPlaying = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio528642_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist( playlist );

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if ( wasPlaying )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAction();

            }
            else if ( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The STATUS extra names a PlaylistStatus constant. Only an expanding error has a
                // visible effect, which is to stop the spinner.
                String info = intent.getStringExtra( "com.tallaren.laguindia.PlaylistManager.extra.STATUS" );
                if ( info != null )
                {
                    PlaylistStatus error = PlaylistStatus.valueOf( info );
                    switch ( error )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.tallaren.laguindia.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.tallaren.laguindia.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Reconciles this screen with the service once bound. A service with no or an empty playlist
     * gets this one, paused at index 0. A service on the same playlist lends its instance, with
     * current index and state, to the screen and the adapter. A service on another playlist is
     * left playing it. Then a pending auto-play track is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // serviceReference may give null; every later use of audioService here is guarded.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if ( audioService != null && isPlayingThisPlaylist() )
            {
                if ( audioService.getPlayerState() == AudioService.PlayerState.Paused )
                {
                    startBlinking();
                }
            }
            if ( playlist != null && audioService != null )
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // autoPlay is turned off so that handing over the list does not start playback by
                // itself.
                if ( currentPlaylist == null || currentPlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }
                else
                {
                    if ( playlist.isSamePlaylist( currentPlaylist ) )
                    {
                        // Adopting the service's object makes later edits, such as shuffle or the
                        // current index, apply to the list that is actually playing.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( currentPlaylist );
                    }
                }
                // The launch request is used once: it is reset to -1 so that a later reconnect
                // does not restart the track.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if ( startFromFirst )
                {
                    playTrack( 0 );
                    startFromFirst = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder)service;
            // changeCurrentFile and preloadFile receive the shared "audio_cache.dat" and this
            // screen's "Audio528642_cache.dat" before the first sync reads cache records.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile( "audio_cache.dat" );
            audioCacheService.preloadFile( "Audio528642_cache.dat" );
            startCacheSync( false );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Clears the flag and the request, so the next onStart binds the cache service again.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text according to blinkVisible and then flips it.
     * startBlinking and stopBlinking drive it, and stopping makes the text visible again.
     */
    private Blinker blinker = new Blinker( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Takes a stream lookup's result and shows it. The task fields are cleared at once, and all
     * dialog and view work is posted to the main handler because the listener may call this from
     * another thread. With empty data only the playlist title is shown. Otherwise the song title
     * goes under the playlist title, for example "Radio" plus "Song" gives "Radio", a blank line,
     * then "Song". Status lines for online state, listeners, peak, maximum and bitrate follow.
     */
    void showTrackInfo( final AudioItem current, final AudioData data )
    {
        metadataTask = null;
        pendingItem = null;

        if ( mainHandler != null )
            mainHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    String status = "";
                    // Empty data is recognised by reference against AudioData.empty(), or by null.
                    if ( data == null || data == AudioData.empty() )
                    {
                        trackInfoTitle = current.title;
                    }
                    else
                    {
                        String newline = System.getProperty( "line.separator" );
                        if ( data.getSongTitle().length() > 0 )
                            trackInfoTitle = current.title + newline + newline + data.getSongTitle();
                        else
                            trackInfoTitle = current.title;

                        // A non-zero status selects the online text, and zero the offline one.
                        status = data.status != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline );
                        status += newline;
                        status += getString( R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners );
                        status += newline;
                        status += getString( R.string.metadata_peak_listeners, data.peakListeners );
                        status += newline;
                        status += getString( R.string.metadata_max_listeners, data.maxListeners );
                        status += newline;
                        status += getString( R.string.metadata_bitrate, data.bitrate );

                    }
                    // Artist, album and year don't apply to a stream and are cleared. The
                    // description comes from the playlist item, and the dialog opens scrolled to
                    // the top.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = current.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    // A stream whose lookup failed is not looked up again.
                    if ( data == null || data == AudioData.empty() )
                        lastHtml = current.url;
                }
            } );
    }

    /**
     * Hands newPlaylist to the service without losing the track that is playing. If the service's
     * list differs from the playlist field but is the same playlist, the playing index is carried
     * over. That is the service's current index when it still matches the playing item; otherwise
     * the item is searched for, first as an item and then by URL. A service on a different
     * playlist is left alone and returns early. The player state is copied across each time the
     * service had a list.
     */
    private void updateServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if ( currentPlaylist != null )
            {
                Playlist.checkIntegrity();
                // It compares against the playlist field, which both callers have already set to
                // newPlaylist.
                if ( !currentPlaylist.isEqualTo( playlist ) )
                {
                    if ( !currentPlaylist.isSamePlaylist( newPlaylist ) )
                        return;
                    int playingIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index counts only while it matches the playing item. For
                    // example, index 4 pointing at a different track sends the search to
                    // newPlaylist.
                    if ( playingIndex == -1 || !AudioItem.same( currentPlaylist.getItem( playingIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if ( playingItem != null )
                        {
                            playingIndex = newPlaylist.indexOf( playingItem );
                            if ( playingIndex == -1 )
                                playingIndex = newPlaylist.indexOfUrl( playingItem.url );
                        }
                        else
                            playingIndex = -1;
                    }
                    // A search that found nothing gives -1, which fails isValidIndex, so the new
                    // list keeps its own current index.
                    if ( newPlaylist.isValidIndex( playingIndex ) )
                        newPlaylist.setCurrentIndex( playingIndex );
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The list is replaced with a start index of 0 even when the service had no list
            // before.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators take the stored modes, not the playlist's, so they match what getShuffleMode
     * and getRepeatMode report.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }

    /**
     * Shows a progress view in place of the refresh item. Before the menu exists only
     * refreshPending is set, and onCreateOptionsMenu calls this again once refreshItem is known.
     */
    void startRefreshAction()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * Restores the refresh item's icon and clears the pending flag, so a later menu rebuild does
     * not start the spinner again.
     */
    private void stopRefreshAction()
    {
        if ( refreshItem != null )
            MenuItemCompat.setActionView( refreshItem, null );
        refreshPending = false;
    }

    /**
     * Copies the service position into the seek bar and time text, then posts itself again after
     * 1000 ms while the service reports playing. A pause or stop therefore ends the chain by
     * itself. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause. Pause shows only when isActive is true and this
     * playlist is the one playing. The buttons are looked up lazily, because the controls come
     * from a stub inflated in onCreate.
     */
    private void updatePlayPauseButtons( boolean isActive )
    {
        isActive = isActive && isPlayingThisPlaylist();
        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( isActive )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( isActive )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up again each time, because
     * onStop drops it. When this playlist is playing, the bar is enabled, sized to the track's
     * duration and set to its position, and the updater starts if audio is running. Otherwise
     * everything resets to zero and the no-track title, and the rows are redrawn.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null && isPlayingThisPlaylist() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );
                    // The title is replaced only while it is unset or shows no-track, so an error
                    // or a blank title set from broadcasts stays.
                    if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitle( audioService.getNowPlayingText() );

                    String currentPosition;
                    int currentProgress = audioService.getPosition();
                    if ( currentProgress != -1 )
                    {
                        seekBar.setProgress( currentProgress );
                        currentPosition = TimeFormatter.format( currentProgress );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        currentPosition = "0:00";
                    }
                    setCurrentTime( currentPosition );

                    int duration = audioService.getDuration();
                    // An unknown duration of -1 shows "0:00" as the total.
                    setTotalTime( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                    seekBar.setProgress( 0 );

                // A drag seeks the service only while this playlist is playing, but the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
                    {
                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingThisPlaylist() )
                                audioService.seekTo( progress );
                            setCurrentTime( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar bar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar bar )
                    {
                    }
                } );

                // isPlaying decides the buttons, so a paused track shows play.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and the current time without touching the total time or the title.
     */
    private void resetProgress()
    {
        if ( seekBar == null )
            seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null )
            seekBar.setProgress( 0 );
        setCurrentTime( "0:00" );
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState and later
     * comparisons still see the text.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;
        if ( titleView == null )
            titleView = (TextView)findViewById( R.id.track_title );
        if ( titleView != null )
            titleView.setText( title );
    }

    private void setCurrentTime( String timeString )
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView)findViewById( R.id.time_current );
        if ( currentTimeView != null )
            currentTimeView.setText( timeString );
    }

    private void setTotalTime( String timeString )
    {
        if ( totalTimeView == null )
            totalTimeView = (TextView)findViewById( R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setText( timeString );
    }

    private void startBlinking()
    {
        if ( blinker != null )
            blinker.start();
    }

    /**
     * Acts only after the time view has been found. Stopping also makes the text visible, so it
     * isn't left hidden halfway through a blink.
     */
    void stopBlinking()
    {
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Marks index as current on the playlist and, if the adapter has an item there and the service
     * is known, plays it. The service gets the playlist with autoplay off and a play intent
     * carrying the index. An unbound service is bound, and the connection callback refreshes the
     * controls; a bound one refreshes them now. Without an item or a service, only the current
     * index moves.
     */
    private void playTrack( int index )
    {
        if ( playlist != null )
            playlist.setCurrentIndex( index );
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem( index ) : null;
        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.tallaren.laguindia.extra.TRACK_INDEX", index );
            startService( intent );
            titleView = null;
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * requestCode picks ringtone, notification or alarm, and position carries the track's
     * playlist position. Both are kept in the pending fields because a permission prompt answers
     * later, in onRequestPermissionsResult. With permission already held, the service starts at
     * once and the pending pair is cleared.
     */
    private void requestStoragePermissionThenSet( int requestCode, int position )
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // WRITE_EXTERNAL_STORAGE is checked at run time. When the platform advises a rationale, a
        // confirmation dialog explains first; OK requests with pendingRequestCode, so the result
        // handler sees the same code, and Cancel or back clears the pair. Otherwise the request is
        // made directly. In every case the answer arrives in onRequestPermissionsResult, not here.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Audio528642.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            return;
        }
        // Maps the request code to its RingtoneManager type; an unknown code starts nothing but
        // still clears the pair.
        switch ( requestCode )
        {
            case REQUEST_CODE_RINGTONE:
                startSetRingtoneService( position, RingtoneManager.TYPE_RINGTONE );
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                startSetRingtoneService( position, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case REQUEST_CODE_ALARM_SOUND:
                startSetRingtoneService( position, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;

    }

    /**
     * Sends one playlist item to SetRingtoneService as a ringtone, notification or alarm sound. It
     * checks, in order, that external storage is mounted, that there is a playlist with an item at
     * the position, that the item is not a live stream, and that a phone is present when a
     * ringtone is wanted. Each failed check shows its own toast. The service gets the item, the
     * playlist folder and the type.
     */
    private void startSetRingtoneService( int position, int ringtoneType )
    {
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
        else
        {
            if ( playlist != null )
            {
                AudioItem item = null;
                if ( playlist.isValidIndex( position ) )
                    item = playlist.getItem( position );
                if ( item != null )
                {
                    // A live stream has no single file to store as a sound.
                    if ( item.type.isLiveStream() )
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    }
                    else if ( hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE )
                    {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.tallaren.laguindia.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.tallaren.laguindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.tallaren.laguindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * Many handlers depend on this test. It is false while the service is unbound or when the
     * service plays a different playlist, and then controls and row actions act only on this
     * screen's own list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
    }

    /**
     * Gives the label for one of the three RingtoneManager types and throws
     * IllegalArgumentException for any other value. The shown callers pass only those three.
     */
    private String getTypeLabel( int type )
    {
        int labelResource = 0;
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( labelResource );
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts from its
     * current index. Pause and stop send the matching action. Previous and next go to the service
     * only when it plays this playlist; otherwise they just move this list's current row. Shuffle
     * toggles, and repeat cycles through its three modes. Buttons that need the service do nothing
     * while it is unbound.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int id = view.getId();
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // The playlist's current index can come from a row tap, previous or next, or
                    // the service's own list after adoption.
                    int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra( "com.tallaren.laguindia.extra.TRACK_INDEX", startTrackIndex );
                    intent.putExtra( "com.tallaren.laguindia.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                    return;
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                    return;
                }
            }
            else if ( id == R.id.prev )
            {
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                    startService( intent );
                    return;
                }
                else
                {
                    if ( playlist != null )
                    {
                        // Without this playlist playing, previous and next only move the
                        // highlighted row; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.next )
            {
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                    return;
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.advance( AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                ShuffleMode mode = getShuffleMode();
                if ( mode == ShuffleMode.SEQUENTIAL )
                    setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
            else if ( id == R.id.indicator_repeat )
            {
                // Each click steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF, with a toast naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch ( mode )
                {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode( mode, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode( mode, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode( mode, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Tints the shuffle icon. SHUFFLE uses the primary tint and keeps the current drawable.
     * SEQUENTIAL and any other mode reset the shuffle drawable and use the secondary tint.
     */
    private void updateShuffleIndicator( ShuffleMode mode )
    {
        ImageButton imageView = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Picks the repeat drawable and a tint. OFF keeps the secondary tint, while ONE_TRACK, shown
     * with the single-track icon, and ALL_TRACKS use the primary tint. The SRC_IN filter applied
     * last sets the colour of whichever drawable is shown.
     */
    private void updateRepeatIndicator( RepeatMode mode )
    {
        int tint = secondaryTint;
        ImageView imageView = (ImageView)findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            switch ( mode )
            {
                case OFF:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    tint = primaryTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    tint = primaryTint;
                    break;
                default:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    break;
            }
            imageView.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode under "PLAYLIST_MODE" and toasts the message if one is given.
     * Turning shuffle on reorders this list at once. Turning it off only records the mode here.
     */
    private void setShuffleMode( ShuffleMode mode, String message )
    {

        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            if ( mode == ShuffleMode.SHUFFLE )
            {
                // The service's list is shuffled only when its tracks differ from this screen's
                // list. A list whose tracks match the one just shuffled above, for example the
                // same instance adopted in onServiceConnected, is not shuffled a second time.
                boolean differentTracks = true;
                if ( playlist != null )
                {
                    if ( servicePlaylist.hasSameTracks( playlist ) )
                        differentTracks = false;
                }
                if ( differentTracks )
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator( mode );

        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null )
        {
            editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                // commit writes synchronously, so getShuffleMode reads the new mode straight after
                // this call.
                editor.commit();
            }
        }
        // The options menu passes null, so choosing a mode there shows no toast; the indicator
        // button passes a message.
        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    /**
     * Makes this playlist the manager's current one and asks the manager to write it to
     * "Audio528642_playlist.json". The PLAYLIST_SAVED reply is received but changes nothing.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.tallaren.laguindia.Audio528642.PlaylistManager.action.SAVE", null, this, Audio528642_PlaylistManager.class );
        intent.putExtra( "com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528642_playlist.json" );
        Audio528642_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Works out the control tints and applies them. A primaryColor of -1 means no colour was
     * given, and the primary tint then becomes the primary text colour for the toolbar theme's
     * background, when that theme attribute resolves. The secondary tint is derived from the same
     * background and the primary tint, and falls back to the primary tint. Play, pause, previous,
     * next, the title and both times get the primary tint; the shuffle and repeat indicators get
     * the secondary one.
     */
    private void applyToolbarTheme( int primaryColor )
    {
        int toolbarTheme = 0;
        // If the theme attribute does not resolve, primaryTint keeps its previous value.
        if ( primaryColor == -1 )
        {
            toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                int overlayColor = ThemeUtils.getThemeBackgroundColor( this, toolbarTheme );
                primaryColor = ThemeUtils.getPrimaryTextColor( overlayColor );
                primaryTint = primaryColor;
            }
        }
        else
        {
            primaryTint = primaryColor;
        }

        secondaryTint = primaryTint;
        toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            int overlayColor = ThemeUtils.getThemeBackgroundColor( this, toolbarTheme );
            secondaryTint = ThemeUtils.getSecondaryColor( overlayColor, primaryTint );
        }

        ImageView imageView = (ImageView)findViewById( R.id.play );
        if ( imageView != null )
            imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );

        imageView = (ImageView)findViewById( R.id.pause );
        if ( imageView != null )
            imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );

        TextView textView = (TextView)findViewById( R.id.track_title );
        if ( textView != null )
            textView.setTextColor( primaryTint );

        textView = (TextView)findViewById( R.id.time_current );
        if ( textView != null )
            textView.setTextColor( primaryTint );

        imageView = (ImageView)findViewById( R.id.prev );
        if ( imageView != null )
            imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView)findViewById( R.id.next );
        if ( imageView != null )
            imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );

        imageView = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
            imageView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView)findViewById( R.id.indicator_repeat );
        if ( imageView != null )
            imageView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );

        textView = (TextView)findViewById( R.id.time_total );
        if ( textView != null )
            textView.setTextColor( primaryTint );

    }

    /**
     * Paints the control strip with the swatch unless it is -1, then retints the controls from the
     * overlay colour.
     */
    @Override
    protected void onToolbarSwatchReady( int swatchColor, int overlayColor )
    {
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
            if ( controls != null )
                controls.setBackgroundColor( toolbarColor );
        }
        applyToolbarTheme( overlayColor );
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the indicator and stores
     * the name under "REPEAT_MODE". The write is synchronous, so getRepeatMode sees it at once.
     */
    private void setRepeatMode( RepeatMode mode, String message )
    {
        if ( audioService != null )
            audioService.setRepeatMode( mode );

        if ( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIndicator( mode );

        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null )
        {
            editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    /**
     * Brings cache records in line with reality. For each row it checks whether downloaded or
     * pinned files still exist, queues waiting downloads when auto-download is on, and marks the
     * playing row. doInBackground reads the activity through owner off the main thread.
     * onPostExecute redraws the rows only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio528642 owner;

        @Override
        protected void onPostExecute( Object result )
        {
            Boolean changed = (Boolean)result;
            // changed unboxes the Boolean returned by doInBackground.
            if ( !isCancelled() && changed )
            {
                if ( owner.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground( Object[] params )
        {
            boolean changed = false;
            if ( owner.playlist != null && owner.audioCacheService != null )
            {
                // With caching disabled, every pinned or downloaded file counts as missing, so its
                // record is reset below.
                boolean keepCache = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if ( owner.audioService != null )
                {
                    boolean playingCurrent = owner.playlist.isSamePlaylist( owner.audioService.getPlaylist() );
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so that no row matches it.
                    AudioItem currentItem = playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int max = owner.playlist.size();
                    for ( int i = 0; i < max && !isCancelled(); i++ )
                    {
                        AudioItem item = owner.playlist.getItem( i );
                        if ( item != null )
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameItem( currentItem );
                            if ( owner.audioCacheService.hasItem( url ) )
                            {
                                CacheItem citem = owner.audioCacheService.getCacheItem( url );
                                // A pinned record whose file is gone, or whose caching is off, is
                                // marked incomplete; a pinned record with its file in place is
                                // left alone.
                                if ( citem.pinned )
                                {
                                    boolean exists = keepCache && owner.isCachedFile( citem.filePath );
                                    if ( !exists )
                                    {
                                        owner.audioCacheService.setComplete( url, false );
                                        changed = true;
                                    }
                                }
                                else if ( citem.state == CacheState.DOWNLOADED )
                                {
                                    // A downloaded record is confirmed complete when its file
                                    // exists and reset to NONE otherwise. Either way it counts as
                                    // a change.
                                    boolean exists = keepCache && owner.isCachedFile( citem.filePath );
                                    if ( exists )
                                        owner.audioCacheService.setComplete( url, true );
                                    else
                                        owner.audioCacheService.setStatus( url, CacheState.NONE );
                                    changed = true;
                                }
                                CacheState status = citem.state;
                                // With auto-download on, a QUEUED row is handed to the download
                                // queue if it is downloadable and not a live stream.
                                if ( autoDownload && status == CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() )
                                        owner.audioCacheService.queueDownload( item.url );
                                }
                                else if ( ( status == CacheState.PLAYING || status == CacheState.STREAMING ) )
                                {
                                    // A row still marked PLAYING or STREAMING that is not the one
                                    // now playing on this list is marked STOPPED.
                                    if ( !playingCurrent || !isCurrentItem )
                                    {
                                        owner.audioCacheService.setStatus( url, CacheState.STOPPED );
                                        changed = true;
                                    }
                                }
                            }
                            // The row that is playing now gets STREAMING, PLAYING or PAUSED from
                            // the service. A stopped service sets nothing, and continue skips
                            // marking a change.
                            if ( playingCurrent )
                            {
                                if ( isCurrentItem )
                                {
                                    if ( owner.audioService.isPlaying() )
                                    {
                                        if ( owner.audioService.isStreaming() )
                                            owner.audioCacheService.setStatus( url, CacheState.STREAMING );
                                        else
                                            owner.audioCacheService.setStatus( url, CacheState.PLAYING );
                                    }
                                    else if ( owner.audioService.isPaused() )
                                        owner.audioCacheService.setStatus( url, CacheState.PAUSED );
                                    else
                                        continue;
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only file checks run. A pinned file that exists and any
                    // record that is neither pinned nor downloaded are skipped, and every other
                    // record counts as a change.
                    int max = owner.playlist.size();
                    for ( int i = 0; i < max && !isCancelled(); i++ )
                    {
                        AudioItem item = owner.playlist.getItem( i );
                        if ( item != null )
                        {
                            String url = item.url;
                            if ( owner.audioCacheService.hasItem( url ) )
                            {
                                CacheItem citem = owner.audioCacheService.getCacheItem( url );
                                if ( citem.pinned )
                                {
                                    boolean exists = keepCache && owner.isCachedFile( citem.filePath );
                                    if ( !exists )
                                    {
                                        owner.audioCacheService.setComplete( url, false );
                                    }
                                    else
                                        continue;
                                }
                                else if ( citem.state == CacheState.DOWNLOADED )
                                {
                                    boolean exists = keepCache && owner.isCachedFile( citem.filePath );
                                    if ( exists )
                                        owner.audioCacheService.setComplete( url, true );
                                    else
                                        owner.audioCacheService.setStatus( url, CacheState.NONE );
                                }
                                else
                                    continue;
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if ( owner.playlist != null )
            {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return new Boolean( changed );
        }
    }

    /**
     * One private preferences file, "com.tallaren.laguindia.AudioActivity", holds REPEAT_MODE and
     * PLAYLIST_MODE. Any activity that opens the same file name shares these modes.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences( "com.tallaren.laguindia.AudioActivity", MODE_PRIVATE );
    }

    /**
     * System settings can always be written below API 23 (M); from there on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWrite = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            canWrite = Settings.System.canWrite( this );
        return canWrite;
    }

    /**
     * Keeps the request code and row position, then asks to open the system screen where this
     * package can be allowed to change system settings. OK starts that screen for a result, which
     * onActivityResult receives; Cancel or back clears the pair.
     */
    private void requestWriteSettingsPermission( int requestCode, int position )
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.tallaren.laguindia" ) );
                                startActivityForResult( intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS );
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves OK and Cancel, and tells them apart by the which argument.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( message )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * After the settings screen closes, a granted permission resumes the saved request at the
     * storage-permission step. For example, a ringtone request for row 3 stored as code 1 and
     * position 3 continues as requestStoragePermissionThenSet(1, 3). A refusal clears the pair.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if ( canWriteSystemSettings() )
                {
                    if ( pendingRequestCode != -1 && pendingPosition != -1 )
                        requestStoragePermissionThenSet( pendingRequestCode, pendingPosition );
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        return ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Empty or null messages show nothing. The shared toast is created once, then given the new
     * text and shown again.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText( Audio528642.this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Shared by every instance of this class, as it is static.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Dialog ids and request codes are separate sets of numbers, so DIALOG_TRACK_INFO and
     * REQUEST_CODE_NOTIFICATION_SOUND can both be 2. The request codes 1 to 3 match context-menu
     * groups 1 to 3.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    static final int REQUEST_CODE_ALARM_SOUND = 3;
    static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    static final int REQUEST_CODE_RINGTONE = 1;

    /**
     * A request code and row position that wait for a permission answer; -1 in either means
     * nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private boolean startFromFirst;
    private boolean retainingConfig;
    /**
     * Made while the activity is constructed on the main thread, so posted runnables run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio528642_activity_title );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private boolean shareMenuShown = true;

    /**
     * Shows share as an action icon, and keeps refresh only when needRefresh is set. The refresh
     * item is kept in refreshItem, and a spinner requested before the menu existed starts now.
     * Without needRefresh the item is removed and refreshItem is set to null, so
     * startRefreshAction only records a pending request.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if ( shareMenuShown )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                MenuItem shareItem = item;
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );
        if ( needRefresh )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if ( refreshPending )
            {
                startRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * A row's context item uses its item id for the row position and its group id for the action.
     * An id of -1 and any unknown group go to the superclass. Handled groups return true, even
     * when a guard stopped the action.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int position = item.getItemId();
        if ( position == -1 )
            return super.onContextItemSelected( item );
        int group = item.getGroupId();
        switch ( group )
        {
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack( position );
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 1 to 3 first need permission to write system settings, then storage
            // permission, and only then start SetRingtoneService; each step can end the chain.
            case 1:
                if ( ringtoneAllowed )
                {
                    if ( canWriteSystemSettings() )
                    {
                        requestStoragePermissionThenSet( REQUEST_CODE_RINGTONE, position );
                    }
                    else
                        requestWriteSettingsPermission( REQUEST_CODE_RINGTONE, position );
                }
                break;
            case 2:
                if ( notificationAllowed )
                {
                    if ( canWriteSystemSettings() )
                    {
                        requestStoragePermissionThenSet( REQUEST_CODE_NOTIFICATION_SOUND, position );
                    }
                    else
                        requestWriteSettingsPermission( REQUEST_CODE_NOTIFICATION_SOUND, position );
                }
                break;
            case 3:
                if ( alarmAllowed )
                {
                    if ( canWriteSystemSettings() )
                    {
                        requestStoragePermissionThenSet( REQUEST_CODE_ALARM_SOUND, position );
                    }
                    else
                        requestWriteSettingsPermission( REQUEST_CODE_ALARM_SOUND, position );
                }
                break;
            // The lookup starts from onPrepareDialog when the progress dialog appears, and it uses
            // pendingItem.
            case 6:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null )
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                }
                break;
            // Stop (17) and pause (16) act only on the row that is current in the playlist the
            // service is playing; on any other row they do nothing.
            case 17:
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            case 16:
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            // Rewinding the playing row seeks the service to 0 and clears its saved progress. Any
            // other row only has its saved progress cleared, and that needs the bound cache
            // service. The rows are redrawn only when something was reset.
            case 18:
                if ( audioService != null && playlist != null )
                {
                    boolean done = false;
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null )
                            audioCacheService.setProgress( playlist.getUrl( position ), 0 );
                        done = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress( playlist.getUrl( position ), 0 );
                        done = true;
                    }
                    if ( done )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Downloads a row and plays it when done. A play intent carrying the index, the
            // playlist id, the manager's action prefix and the title is wrapped in a PendingIntent
            // for the cache service to fire. A second PendingIntent, which asks the manager to
            // load the saved playlist file, rides along in that intent.
            case 11:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        // RequestCodes.next gives each PendingIntent its own request code. Without
                        // it, intents that differ only in extras would count as the same
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent( "com.tallaren.laguindia.audio.action.PLAY", null, this, AudioService.class );
                        intent.putExtra( "com.tallaren.laguindia.extra.TRACK_INDEX", position );
                        intent.putExtra( "com.tallaren.laguindia.extra.PLAYER_TYPE", 0 );
                        if ( currentPlaylist != null )
                            intent.putExtra( "com.tallaren.laguindia.extra.PLAYLIST_ID", currentPlaylist.id );
                        intent.putExtra( "com.tallaren.laguindia.extra.PLAYLIST_MANAGER_PREFIX", Audio528642_PlaylistManager.getActionPrefix() );
                        if ( title != null && !title.isEmpty() )
                            intent.putExtra( "com.tallaren.laguindia.extra.TITLE", title );
                        Intent loaderIntent = Audio528642_PlaylistManager.createLoadIntent( this, "Audio528642_playlist.json" );
                        intent.putExtra( "com.tallaren.laguindia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loaderIntent, 0 ) );
                        PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, intent, 0 );
                        if ( pendingIntent != null )
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay on and the same pending intent starts it.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.startDownload( audioItem.url, false, true, pendingIntent );
                            }
                            else
                            {
                                Intent downloadIntent = new Intent( "com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.tallaren.laguindia.extra.FROM_URI", audioItem.url );
                                downloadIntent.putExtra( "com.tallaren.laguindia.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.tallaren.laguindia.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( downloadIntent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            // Queues a download without autoplay, by direct call or by service intent, for
            // downloadable rows that are not live streams.
            case 12:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.queueDownload( audioItem.url );
                        }
                        else
                        {
                            Intent intent = new Intent( "com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.tallaren.laguindia.extra.FROM_URI", audioItem.url );
                            intent.putExtra( "com.tallaren.laguindia.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, this does nothing.
            case 13:
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null )
                    {
                        audioCacheService.cancelDownload( audioItem.url );
                    }
                }
                break;
            case 19:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteCachedFile( audioItem.url );
                        }
                        else
                        {
                            Intent intent = new Intent( "com.tallaren.laguindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.tallaren.laguindia.extra.FROM_URI", audioItem.url );
                            startService( intent );
                        }
                    }
                }
                break;
            // Shares a line of text built from the row's title, album, artist, year and URL
            // through the system share sheet.
            case 4:
                if ( shareAllowed )
                {
                    Intent intent = null;
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null )
                        {
                            String nowPlayingText = buildNowPlayingText( audioItem );
                            if ( nowPlayingText.length() == 0 )
                                nowPlayingText = getString( R.string.listening_to, AdConfig.getAppName( this, mediaTypeId ) );

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                        }
                        else
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    if ( intent != null )
                    {
                        startActivity( intent );
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }


    /**
     * Sets up the screen. It inflates the control strip, wires the buttons and the list, and
     * restores dialog and title state from a saved bundle. It then loads, builds or waits for the
     * playlist and applies the theme tints. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio528642_activity_title );

        // The controls come from a ViewStub; if inflation gives no view, the stub is hidden and
        // the button lookups below find nothing.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // View.NO_ID leaves the inflated root with the id its own layout gives
            // it.
            stub.setInflatedId( View.NO_ID );
            View loadedView = stub.inflate();
            if ( loadedView == null )
                stub.setVisibility( View.GONE );
        }

        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if ( prevButton != null )
            prevButton.setOnClickListener( this );
        ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener( this );
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener( this );
        ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener( this );

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // The list's own size doesn't change with its contents.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // True when the saved state had an info dialog open or a lookup pending. It makes the load
        // below accept any stored playlist instead of asking for a fresh one.
        boolean gettingTrackInfo;
        if ( savedInstanceState != null )
        {
            gettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString( "LastBad7Html" );

            // Restoring the item lets the progress dialog, when shown again, start the lookup for
            // the same track.
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null )
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
                setTrackTitle( statusText );
            // The spinner and refresh-item flags are restored, so a rebuild during expansion still
            // shows progress.
            refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
            gettingTrackInfo = false;
        Intent intent = getIntent();
        if ( intent != null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        startFromFirst = false;

        // Only when the manager is not already loading does the screen decide how to get its
        // playlist. An expandable playlist is loaded from the JSON file by the manager, and the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        if ( !Audio528642_PlaylistManager.isLoading( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio528642_track_types, R.array.Audio528642_track_files );
            if ( playlistExpandable )
            {
                needRefresh = true;
                // While a track info dialog is shown or pending, use the existing playlist initially
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                Intent loadIntent = new Intent( "com.tallaren.laguindia.Audio528642.PlaylistManager.action.LOAD", null, this, Audio528642_PlaylistManager.class );
                loadIntent.putExtra( "com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528642_playlist.json" );
                // The maximum age is 86400000 ms, that is 24 hours, or 0 when a track-info dialog
                // is involved.
                loadIntent.putExtra( "com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
                startService( loadIntent );
            }
            else
            {
                // A list that cannot be expanded is built at once from the four resource arrays,
                // with the stored modes, and no manager service is involved.
                PlaylistExpander expander = new PlaylistExpander( this );
                expander.key = "Audio528642/playlist_969134_547916_528642";
                PlaylistExpander resourceExpander = expander.withResources( this, R.array.Audio528642_track_files, R.array.Audio528642_track_titles, R.array.Audio528642_track_descriptions, R.array.Audio528642_track_types );
                resourceExpander.autoMode = PlaylistAutoMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, only a new start works out expandability; a recreated
            // screen keeps the values it restored. The spinner shows if an expansion is under way.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio528642_track_types, R.array.Audio528642_track_files );
                needRefresh = playlistExpandable;
            }
            if ( Audio528642_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        findViewById( R.id.contentAdLayout );
        AdManager.loadAds();

        Display display = ((WindowManager)getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();
        // Until the toolbar swatch is ready, the tints come from the toolbar theme.
        applyToolbarTheme( -1 );
    }

    /**
     * Saves the scroll and playback position on every pause, which refreshPlaylistAdapter reads
     * when it scrolls the list.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState( Bundle state )
    {
        super.onRestoreInstanceState( state );
    }

    /**
     * Saves the lookup in progress, the last failed stream URL, the dialog flag and texts, the
     * refresh flags and the title. The dialog's scroll offset is read from its live view only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if ( pendingItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        outState.putString( "LastBad7Html", lastHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View scrollView = trackInfoView.findViewById( R.id.scrollview );
                if ( scrollView != null )
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshPending );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences. It also stores the playlist's player state name and current index. commit
     * writes before returning.
     */
    void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 )
                listIndex = 0;
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row. A
     * pending auto-play starts only if the service is stopped, or paused on a different playlist. A
     * service paused on this playlist is left paused.
     */
    private void refreshPlaylistAdapter()
    {
        if ( recyclerView == null )
            return;
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio528642 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }
        // Scrolls to the row saved by savePlaybackState, or to row 0 when none is stored.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null )
        {
            listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean thisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !thisPlaylist ) )
                    playTrack( autoPlayTrack );
                // The launch request is used up here even when it was not played, for example when
                // the service is paused on this same playlist.
                autoPlayTrack = -1;
            }
            else if ( startFromFirst )
            {
                boolean thisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !thisPlaylist ) )
                    playTrack( 0 );
            }
            else
                return;
            startFromFirst = false;
        }
    }

    /**
     * Binds the audio service with a START intent unless it is bound or binding, and binds the
     * cache service. Each of the four receivers is registered only if its field is null, so a
     * repeated onStart adds none twice. The controls are then drawn from whatever service state is
     * known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent( "com.tallaren.laguindia.audio.action.START", null, this, AudioService.class );
            serviceIntent.putExtra( "com.tallaren.laguindia.extra.PLAYER_TYPE", 0 );
            bindService( serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if ( !cacheBound )
            bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );

        if ( audioServiceReceiver == null )
        {
            // The audio receiver takes state, text, position, track and error broadcasts;
            // AudioServiceReceiver then ignores them unless this playlist is playing.
            IntentFilter filter = new IntentFilter( "com.tallaren.laguindia.broadcast.STATE_CHANGED" );
            filter.addAction( "com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.tallaren.laguindia.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.tallaren.laguindia.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.tallaren.laguindia.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
        }
        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.tallaren.laguindia.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.tallaren.laguindia.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
        }
        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.tallaren.laguindia.Audio528642.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }
        // Any cache status change, completed download or deletion triggers a row redraw and a
        // sync.
        if ( audioCacheServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.tallaren.laguindia.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.tallaren.laguindia.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.tallaren.laguindia.AudioCache.broadcast.DELETED" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver( audioCacheServiceReceiver, filter );
        }

        refreshPlayerUi();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving, the
     * sync is cancelled, both services are unbound and all receivers are unregistered. Cached
     * title and seek bar views are dropped, so the next refresh looks them up again. The spinner
     * is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if ( playlistExpandable && !Audio528642_PlaylistManager.isSaving( this ) )
            savePlaylist();
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }
        if ( serviceBound || serviceBinding )
        {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if ( cacheBound )
        {
            unbindService( cacheServiceConnection );
            cacheBound = false;
        }
        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        if ( audioCacheServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads resume on restart only for screens with an expandable playlist.
        if ( playlistExpandable )
        {
            AdManager.resume();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the playlist again.
     * The repeat entries need a playlist. Share builds now-playing text. Stop sends the stop
     * action. The shuffle entries apply the mode but leave done false, so the superclass also gets
     * them and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean done = false;
        switch ( item.getItemId() )
        {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode( ShuffleMode.SHUFFLE, null );
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode( ShuffleMode.SEQUENTIAL, null );
                break;
            }
            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.OFF, null );
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                    done = true;
                }
                break;
            }
            case R.id.share:
            {
                String nowPlayingText = "";
                // When the service has a track, the text names the now-playing title, unless it is
                // the no-track text, followed by the item's URL. Otherwise the current row of this
                // list is described.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                        nowPlayingText = getString( R.string.listening_to, title );

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.hasUrl() )
                    {
                        if ( nowPlayingText.length() > 0 )
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.url;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText( audioItem );
                }
                // With nothing to describe, the text falls back to the listening_to string with
                // the app name.
                if ( nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.listening_to, AdConfig.getAppName( this, mediaTypeId ) );
                Intent share = new Intent( Intent.ACTION_SEND );
                share.setType( "text/plain" );
                share.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                startActivity( share );
                done = true;
                break;
            }
            case R.id.goto_current_track:
                // Scrolls to the service's current index, but only when it plays this list and has
                // an item; otherwise a toast says there is no current track.
                if ( isPlayingThisPlaylist() && audioService.getCurrentItem() != null )
                {
                    layoutManager.scrollToPosition( audioService.getPlaylist().getCurrentIndex() );
                    done = true;
                    break;
                }
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                done = true;
                break;
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                done = true;
                break;
            }
            default:
                break;
        }
        if ( !done )
        {
            if ( super.onOptionsItemSelected( item ) )
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Builds share text for one item. A titled item gives the title, then the non-empty album,
     * artist and year in brackets, then the URL when present. For example, title "Song", album
     * "LP", no artist, year "1999" and url "a.mp3" give "Song (LP, 1999) a.mp3". An untitled item
     * gives just its URL. The result is always wrapped in the listening_to string, even when
     * empty.
     */
    private String buildNowPlayingText( AudioItem audioItem )
    {
        String payload = "";
        if ( audioItem != null )
        {
            String trackTitle = audioItem.title;
            if ( trackTitle != null && trackTitle.length() > 0 )
            {
                String albumTitle = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if ( hasAlbum || hasArtist || hasYear )
                {
                    trackTitle += " (";

                    if ( hasAlbum )
                    {
                        trackTitle += albumTitle;
                        if ( hasArtist )
                            trackTitle += ", " + trackArtist;
                        if ( hasYear )
                            trackTitle += ", " + trackYear;
                    }
                    else if ( hasArtist )
                    {
                        trackTitle += trackArtist;
                        if ( hasYear )
                            trackTitle += ", " + trackYear;
                    }
                    else if ( hasYear )
                        trackTitle += trackYear;
                    trackTitle += ")";
                }
                if ( audioItem.hasUrl() )
                {
                    if ( trackTitle.length() > 0 )
                        trackTitle += " ";
                    trackTitle += audioItem.url;
                }
                payload = trackTitle;

            }
            else
            {
                String fileName = audioItem.url;
                if ( fileName != null && fileName.length() > 0 )
                    payload = audioItem.url;
            }
        }
        return getString( R.string.listening_to, payload );
    }

    /**
     * Cancels any track lookup and stops the blinker before the activity goes, and drops the
     * service reference so later callbacks find it null.
     */
    @Override
    protected void onDestroy()
    {
        if ( metadataTask != null )
        {
            metadataTask.cancel( true );
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null )
        {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if ( shuffleModeMenu != null )
            {
                int modeItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeMenu.findItem( modeItemId );
                if ( modeItem != null )
                    modeItem.setChecked( true );
            }
        }
        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null )
        {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if ( repeatModeMenu != null )
            {
                RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch ( repeatMode )
                {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatModeMenu.findItem( modeItemId );
                if ( modeItem != null )
                    modeItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * pendingPosition carries the track position here. The pending pair is cleared after every
     * result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        boolean granted = false;
        switch ( requestCode )
        {
            case REQUEST_CODE_RINGTONE:
                // An empty grantResults, as when the request is interrupted, counts as refused.
                granted = grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED;
                if ( granted )
                    startSetRingtoneService( pendingPosition, RingtoneManager.TYPE_RINGTONE );
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                granted = grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED;
                if ( granted )
                    startSetRingtoneService( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case REQUEST_CODE_ALARM_SOUND:
                granted = grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED;
                if ( granted )
                    startSetRingtoneService( pendingPosition, RingtoneManager.TYPE_ALARM );
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Negative positions are ignored, so a tap on a row that no longer has an adapter position
     * does nothing.
     */
    @Override
    public void onRowClick( int position )
    {
        if ( position < 0 )
            return;
        playTrack( position );
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu for valid positions only. The group id names the action and the
     * item id carries the row position, which onContextItemSelected reads back. Track info needs
     * an item, a ringtone needs a phone, and the other sound and share entries follow their flags.
     */
    @Override
    public void onCreateRowContextMenu( ContextMenu menu, int position )
    {
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem audioItem = playlist.getItem( position );
            if ( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );
                menu.add( 6, position, Menu.NONE, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            if ( ringtoneAllowed && hasPhoneService() )
                menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone );
            if ( notificationAllowed )
                menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
            if ( alarmAllowed )
                menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
            if ( shareAllowed )
                menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share );
        }
    }
}
