/*
 * Runs a playlist screen that plays audio through a bound AudioService and tracks downloads
 * through a bound AudioCacheService, with mPlaylist as the state both sides share. onCreate either
 * builds the playlist straight from resource arrays or asks Audio528640_PlaylistManager to load or
 * expand it, and that service's broadcasts hand the result back to PlaylistManagerReceiver.
 * onStart binds both services and registers four local receivers, and onStop undoes all of it, so
 * the screen hears the player's broadcasts only between those calls. Row taps, context menus and
 * control buttons become service intents, while AudioServiceReceiver and CacheSyncTask feed state
 * back into buttons, seek bar and rows.
 */
package com.tallaren.laguindia;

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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the row click and row context
 * listener handed to each PlaylistAdapter it creates, so all three kinds of callback land in the
 * methods below.
 */
public class Audio528640
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener
{
  /**
   * Marks a color not resolved yet; mTintColor and mInactivePlaybackControlsColor keep it until
   * applyToolbarColors finds a color from its argument or from the toolbar theme.
   */
  private static final int NO_COLOR = -536870913;
  /**
   * Both mode keys live in the shared audio preferences and store enum names, which
   * getSavedRepeatMode and getSavedShuffleMode turn back with valueOf; renaming an enum constant
   * makes valueOf throw for a value stored under the old name.
   */
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  /**
   * This key and the ones after it name entries of the instance state bundle: onSaveInstanceState
   * writes them and onCreate reads them back, so a key changed in one place must change in the
   * other.
   */
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
  private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * Context menu group ids. Rows are added with one of these as group and the row position as item
   * id, and onContextItemSelected switches on the group. The ringtone, notification and alarm
   * groups double as permission request codes, because onContextItemSelected passes the group to
   * requestExternalStorageAndSet, which matches it against the PERMISSIONS_REQUEST_ constants; the
   * two sets must stay equal.
   */
  private static final int RINGTONE_MENU_BASE = 1;
  private static final int NOTIFICATION_MENU_BASE = 2;
  private static final int ALARM_MENU_BASE = 3;
  private static final int SHARE_TRACK_MENU_BASE = 4;
  private static final int TRACK_INFO_MENU_BASE = 6;
  private static final int DOWNLOAD_AND_PLAY_MENU_BASE = 11;
  private static final int DOWNLOAD_MENU_BASE = 12;
  private static final int CANCEL_DOWNLOAD_MENU_BASE = 13;
  private static final int PLAY_MENU_BASE = 14;
  private static final int PLAY_STREAM_MENU_BASE = 15;
  private static final int PAUSE_MENU_BASE = 16;
  private static final int STOP_MENU_BASE = 17;
  private static final int REWIND_MENU_BASE = 18;
  private static final int REMOVE_MENU_BASE = 19;
  /**
   * Request code of the system write-settings screen; onActivityResult looks only for this code to
   * continue a pending ringtone, notification or alarm request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Must stay equal to RINGTONE_MENU_BASE, NOTIFICATION_MENU_BASE and ALARM_MENU_BASE in that
   * order; onRequestPermissionsResult maps each one back to a RingtoneManager sound type.
   */
  private static final int PERMISSIONS_REQUEST_RING = 1;
  private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSIONS_REQUEST_ALARM = 3;
  /**
   * Ids of the managed dialogs shared by showDialog, onCreateDialog, onPrepareDialog and
   * removeDialog: the track info box, and the indeterminate progress dialog shown while its data
   * is fetched.
   */
  static final int TRACK_INFO_DIALOG_ID = 2;
  static final int GET_TRACK_INFO_DIALOG_ID = 3;

  private static boolean enabled = true;
  /**
   * Static, so one helper serves every instance of the screen; isParentReachable asks it.
   */
  private static AndromoActivity.ActivityHelper dynamicActivityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Toolbar swatch color, kept only when onToolbarSwatchReady gets a value other than -1, and
   * painted as the background of the music controls.
   */
  private int mToolbarColor;
  /**
   * Last text passed to setTrackTitle. It is saved and restored with instance state, and
   * refreshPlayerState and the receivers compare it with the no_track string to decide whether a
   * newer title may replace it or must be blanked.
   */
  private String statusText;
  /**
   * Set from the binder in mPlaybackConnection and null until then; callers check it for null
   * rather than looking at mMediaPlayerServiceBound.
   */
  private AudioService mMediaPlayerService;
  /**
   * Receivers are created and registered in onStart only while null, and onStop unregisters each
   * and sets it back to null, so a start and stop cycle never registers one twice.
   */
  private AudioServiceReceiver mAudioReceiver;
  /**
   * True from the cache connection callback until onStop or a disconnect; onStart binds again only
   * when it is false.
   */
  private boolean mCacheServiceBound;
  private AudioCacheService mCacheService;
  private SetRingtoneReceiver mSetRingtoneReceiver;
  private PlaylistManagerReceiver mPlaylistManagerReceiver;
  private AudioCacheServiceReceiver mCacheReceiver;
  /**
   * Set in onCreate; every receiver here is registered through it, so they get only broadcasts
   * sent inside this process through the same manager.
   */
  private LocalBroadcastManager mBroadcastManager;
  /**
   * The sync run in progress, if any; startCacheSync decides from its status whether to start
   * another, and onStop cancels it.
   */
  private CacheSyncTask mCacheSyncTask;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll offset from it.
   */
  private View mTrackInfoView;
  /**
   * Vertical scroll of the track info text, reset to 0 for each newly filled dialog and restored
   * after recreation.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track info dialog; a null or empty one hides its whole section in
   * onPrepareDialog. All of them are saved with instance state.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Item whose info is being fetched. It is saved as a parcelable, and onCreate treats a restored
   * one as a fetch still pending.
   */
  AudioItem mPendingItem;
  /**
   * Background task fetching track info; the progress dialog's cancel listener and onDestroy
   * cancel it.
   */
  TrackInfoTask mPendingTask;
  /**
   * Compared with a stream URL in differsFromLastHtml to skip the network query for that URL;
   * saved and restored with instance state. volatile makes a write from any thread visible to the
   * UI thread.
   */
  volatile String mLastBadHtml;
  /**
   * Whether the playlist comes from the manager service instead of straight from resources; it
   * decides whether onStop saves the playlist and whether the refresh item appears.
   */
  private boolean mPlaylistExpandable;
  /**
   * Asks for playback of track 0 once both playlist and service are ready; onServiceConnected or
   * updatePlaylistView consumes it, whichever finds both present.
   */
  private boolean mPendingAutoPlay;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean mRetainInstance;
  protected RecyclerView mRecyclerView;
  protected LinearLayoutManager mLayoutManager;
  /**
   * Refresh item of the options menu, or null before the menu is built or when the menu drops it;
   * the refresh spinner is shown as its action view.
   */
  private MenuItem mRefreshAction;
  /**
   * Remembers a spinner asked for before the menu existed, so onCreateOptionsMenu can start it;
   * saved with instance state.
   */
  private boolean mStartProgressWhenActionReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist turns out
   * to be expandable.
   */
  private boolean mNeedRefreshAction;
  /**
   * True while the track info dialog should be showing. onPrepareDialog fills the dialog only
   * while it is set, and dismissing the dialog clears it.
   */
  boolean mShowingTrackInfoDialog;
  /**
   * The playlist on screen. It may be swapped for the service's own object when both are the same
   * playlist, so changes made to it can reach the player directly.
   */
  private Playlist mPlaylist;
  private AudioCacheListener mCacheListener;
  /**
   * Views looked up lazily with findViewById. onStop clears mProgress and mProgressTextView so
   * they are found again when the screen comes back.
   */
  private SeekBar mProgress;
  private TextView mCurrentTimeDisplay;
  private TextView mTotalTimeDisplay;
  private TextView mProgressTextView;
  /**
   * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons switches
   * them.
   */
  private ImageButton mPlayButton;
  private ImageButton mPauseButton;
  /**
   * Passed to AdConfig.getAppName for the share text used when no track text is available.
   */
  int sourceId = -1;
  /**
   * Ringtone request waiting on a permission: the request code (a menu group) and the row
   * position. -1 means none; each path that completes or declines a request resets both.
   */
  private int mPendingRequestCode = -1;
  private int mPendingRequestValue = -1;
  /**
   * Read from preferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One reused Toast, so a new message replaces the shown one instead of queuing behind it.
   */
  private Toast mToast = null;
  private int mTintColor = NO_COLOR;
  private int mInactivePlaybackControlsColor = NO_COLOR;
  /**
   * Binding covers the gap between bindService and the connection callback, so onStart and
   * playTrack do not bind twice; onStop clears both flags.
   */
  private boolean mMediaPlayerServiceBound = false;
  private boolean mMediaPlayerServiceBinding = false;
  /**
   * Switches for the context menu entries; onCreateRowContextMenu adds an entry and
   * onContextItemSelected acts on it only while its flag is set.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareContextEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item stays, pinned as an action.
   */
  private boolean mShareMenuVisible = true;
  /**
   * Visibility the blinker gives the current time on its next tick.
   */
  private boolean mBlinkState = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread;
   * listeners of background tasks use it to touch dialogs and fields.
   */
  private final Handler mDisplayHandler = new Handler();
  /**
   * Display rotation read in onCreate.
   */
  private int mLastRotation = -1;
  /**
   * Row to start playing, taken from the AutoPlayTrack intent extra; -1 means none. It takes
   * precedence over mPendingAutoPlay and is reset once used.
   */
  private int mAutoPlayTrack = -1;

  /**
   * Runs when the playback service binds: stores the service, refreshes the controls, reconciles
   * the two playlists and then carries out any pending autoplay.
   */
  private ServiceConnection mPlaybackConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Casting the binder works only for a service in this process, where the binder is the
      // service's own object holding a reference to it.
      Audio528640.this.mMediaPlayerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio528640.this.mMediaPlayerServiceBound = true;
      Audio528640.this.refreshPlayerState();
      isProgressDebugEnabled();
      // A paused player on this playlist makes the current time blink, the same cue
      // AudioServiceReceiver gives on a Paused broadcast.
      if (Audio528640.this.mMediaPlayerService != null && Audio528640.this.isPlaylistPlaying()
              && Audio528640.this.mMediaPlayerService.getPlayerState() == AudioService.PlayerState.Paused) {
        Audio528640.this.blinkCurrentTime();
      }
      // Reconciling playlists: a non-empty playlist on the service is adopted when it is this same
      // playlist, so the rows show the player's own object and current index; a service with none
      // or an empty one gets mPlaylist. A service busy with another playlist is left alone.
      if (Audio528640.this.mPlaylist != null && Audio528640.this.mMediaPlayerService != null) {
        Playlist playlist = Audio528640.this.mMediaPlayerService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
          // Take over the service's playlist when it is the same one.
          if (Audio528640.this.mPlaylist.isSamePlaylist(playlist)) {
            Audio528640.this.mPlaylist = playlist;
            Audio528640.this.mMediaPlayerService.startIndex = 0;
            // isCacheSyncEnabled always returns false, so this turns autoplay off on the service.
            Audio528640.this.mMediaPlayerService.setAutoPlay(isCacheSyncEnabled());
            isCacheSyncEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Audio528640.this.mRecyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          Audio528640.this.mMediaPlayerService.setPlaylist(Audio528640.this.mPlaylist);
          Audio528640.this.mMediaPlayerService.startIndex = 0;
          Audio528640.this.mMediaPlayerService.setAutoPlay(isCacheSyncEnabled());
        }
        isCacheSyncEnabled();
        // An explicit row from the intent takes precedence over the generic start at track 0; both
        // flags are cleared so the playback starts only once.
        if (Audio528640.this.mAutoPlayTrack >= 0) {
          Audio528640.this.playTrack(Audio528640.this.mAutoPlayTrack);
          Audio528640.this.mAutoPlayTrack = -1;
          Audio528640.this.mPendingAutoPlay = false;
        } else if (Audio528640.this.mPendingAutoPlay) {
          Audio528640.this.playTrack(0);
          Audio528640.this.mPendingAutoPlay = false;
        }
      }
      // Indicators follow the stored preferences, not the service.
      Audio528640.this.updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // The connection was lost without an unbind; only the bound flag drops, and the service
      // field keeps its old value.
      Audio528640.this.mMediaPlayerServiceBound = false;
    }
  };

  /**
   * Runs when the cache service binds: points it at its files and starts a cache sync unless one
   * is already running.
   */
  private ServiceConnection mCacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio528640.this.mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio528640.this.mCacheServiceBound = true;
      // Both file names are fixed; preloadFile gets the one named after this screen.
      Audio528640.this.mCacheService.changeCurrentFile("audio_cache.dat");
      Audio528640.this.mCacheService.preloadFile("Audio528640_cache.dat");
      // false lets a sync already running finish instead of restarting it.
      Audio528640.this.startCacheSync(false);
      isCacheSyncEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Dropping the flag lets the next onStart bind again; the listener is forgotten with the
      // service.
      Audio528640.this.mCacheServiceBound = false;
      Audio528640.this.mCacheListener = null;
      isCacheSyncEnabled();
    }
  };

  // Toggles the current time display on and off while playback is paused.
  private Blinker mBlinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      // Each tick shows the time when mBlinkState is true and hides it otherwise, then flips the
      // state, so two ticks make one blink.
      if (Audio528640.this.mCurrentTimeDisplay != null) {
        if (Audio528640.this.mBlinkState) {
          Audio528640.this.mCurrentTimeDisplay.setVisibility(View.VISIBLE);
        } else {
          Audio528640.this.mCurrentTimeDisplay.setVisibility(View.INVISIBLE);
        }
        Audio528640.this.mBlinkState = !Audio528640.this.mBlinkState;
      }
    }
  });

  /**
   * Moves the seek bar and time label once a second while the service plays, reposting itself
   * through the seek bar; it stops rescheduling as soon as the service is not playing, and
   * refreshPlayerState starts it again.
   */
  private Runnable mMediaPlayerProgressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (Audio528640.this.mMediaPlayerService != null) {
        if (Audio528640.this.mProgress != null) {
          int position = Audio528640.this.mMediaPlayerService.getPosition();
          // getPosition gives -1 when there is no position; the seek bar clamps -1 to its minimum
          // and the label shows 0:00.
          if (position != -1) {
            Audio528640.this.mProgress.setProgress(position);
            Audio528640.this.setCurrentTimeText(formatTime(position));
          } else {
            Audio528640.this.mProgress.setProgress(position);
            Audio528640.this.setCurrentTimeText("0:00");
          }
          if (Audio528640.this.mMediaPlayerService.isPlaying()) {
            Audio528640.this.mProgress.postDelayed(Audio528640.this.mMediaPlayerProgressUpdater, 1000L);
          }
          return;
        }
        isProgressDebugEnabled();
      }
    }
  };

  /**
   * Builds share text from an item. Example: title "Song", artist "A", album "B" and year "1999"
   * give "Song (A, B, 1999)"; with only a year the result is "Song (1999)". Without a title the
   * URL is used. The result is wrapped in the listening_to string, or empty when there is neither.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String str = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          // The parts follow the order artist, album, year, with a comma before each part after
          // the first one present.
          String text = title + " (";
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum)
              text = text + ", " + album;
            if (hasYear)
              text = text + ", " + year;
          } else if (!hasAlbum) {
            if (hasYear)
              text = text + year;
          } else {
            // Example without artist: album "B" and year "1999" give "Song (B, 1999)", album alone
            // gives "Song (B)".
            text = text + album;
            if (hasYear)
              text = text + ", " + year;
          }
          title = text + ")";
        }
        // A track with a URL gets a space and the URL after the title; the title is never empty
        // here, so the space is always added. Example: "Song (A)" with URL u gives "Song (A) u".
        str = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else
      {
        // Without a title the URL alone is used, with no parentheses; with neither the result
        // stays empty.
        String url = item.url;
        if (url != null && url.length() > 0)
          str = item.url;
      }
    }
    return str.length() > 0 ? getString(R.string.listening_to, str) : "";
  }

  /**
   * Second stage of setting a ringtone, notification or alarm sound: makes sure storage may be
   * written, then starts SetRingtoneService for the row. requestCode is a menu group equal to a
   * PERMISSIONS_REQUEST_ constant and position is the row. Both go into the pending fields first,
   * because a permission dialog answers later in onRequestPermissionsResult, which reads the row
   * from mPendingRequestValue.
   */
  private void requestExternalStorageAndSet(int requestCode, int position)
  {
    this.mPendingRequestCode = requestCode;
    this.mPendingRequestValue = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the user has declined before, an explanation is shown first and the permission is
      // requested only after OK; the other button or cancelling drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The pending code is read back from the field, which still holds requestCode.
                ActivityCompat.requestPermissions(Audio528640.this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio528640.this.mPendingRequestCode);
                return;
              default:
                Audio528640.this.mPendingRequestCode = -1;
                Audio528640.this.mPendingRequestValue = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio528640.this.mPendingRequestCode = -1;
            Audio528640.this.mPendingRequestValue = -1;
          }
        });
        return;
      }
      // First request, or no explanation needed: the system dialog answers in
      // onRequestPermissionsResult, which also clears the pending fields.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Already granted, so the sound is set right away. Example: requestCode 2 from the
    // notification menu maps to TYPE_NOTIFICATION.
    switch (requestCode) {
      case PERMISSIONS_REQUEST_RING:
        startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSIONS_REQUEST_NOTIFICATION:
        startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSIONS_REQUEST_ALARM:
        startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Nothing is left waiting, so both pending fields go back to -1.
    this.mPendingRequestCode = -1;
    this.mPendingRequestValue = -1;
  }

  /**
   * Prepares the track info fields for a live stream from the server data fetched for it. With a
   * song title the dialog title becomes the item title, a blank line and the song; without one
   * only the item title is used.
   */
  private void fillStreamTrackInfo(AudioItem item, AudioData data)
  {
    String shoutcastText;
    // != compares references, so only the very object returned by AudioData.empty() counts as no
    // data.
    if (data != null && data != AudioData.empty())
    {
      String str = System.getProperty("line.separator");
      this.infoTitle = data.getSongTitle().length() > 0
              ? item.title + str + str + data.getSongTitle() : item.title;
      // Five lines: online or offline from status (nonzero is online), current and unique
      // listeners, peak, maximum and bitrate, joined by the platform line separator with none
      // after the last.
      shoutcastText = new StringBuilder()
              .append(getString(data.status != 0 ? R.string.metadata_status_online
                      : R.string.metadata_status_offline)).append(str)
              .append(getString(R.string.metadata_current_listeners,
                      Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))).append(str)
              .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners))).append(str)
              .append(getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners))).append(str)
              .append(getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate)))
              .toString();
    }
    else
    {
      this.infoTitle = item.title;
      shoutcastText = "";
    }
    this.infoShoutcast = shoutcastText;
    // Stream info has no artist, album or year; clearing them keeps values from an earlier track
    // out of the dialog, whose empty sections onPrepareDialog hides.
    this.infoArtist = "";
    this.infoAlbum = "";
    this.infoYear = "";
    this.infoDescription = item.description;
  }

  /**
   * Receives the result of a stream query and shows it. The pending task and item are cleared at
   * once, so a state save after this point does not record a fetch as still pending; the dialog
   * work is posted to the UI thread through mDisplayHandler whichever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final AudioData data)
  {
    this.mPendingTask = null;
    this.mPendingItem = null;
    if (this.mDisplayHandler != null)
      this.mDisplayHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The progress dialog is removed, not just dismissed, so the next request builds a fresh
          // one. mShowingTrackInfoDialog must be set before showDialog, because onPrepareDialog
          // fills the view only when it is true.
          Audio528640.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
          Audio528640.this.fillStreamTrackInfo(item, data);
          Audio528640.this.trackInfoScrollY = 0;
          Audio528640.this.mShowingTrackInfoDialog = true;
          Audio528640.this.showDialog(TRACK_INFO_DIALOG_ID);
          Audio528640.this.differsFromLastHtml(item.url);
        }
      });
  }

  /**
   * Shuffle on keeps the current image and tints it active; sequential and any other mode set the
   * plain shuffle image in the inactive color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(this.mInactivePlaybackControlsColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(this.mTintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(this.mInactivePlaybackControlsColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to mPlaylist and to the service's playlist, updates the indicator,
   * stores the mode and shows message when it is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.mPlaylist != null) {
      this.mPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.mPlaylist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.mMediaPlayerService != null)
      servicePlaylist = this.mMediaPlayerService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is shuffled on its own only when there is no local playlist or its
      // tracks differ from mPlaylist's; when the tracks match it keeps its order.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
              && (this.mPlaylist != null ? !servicePlaylist.hasSameTracks(this.mPlaylist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes synchronously, so the stored mode is in place before the menu or
        // indicators read it back.
        editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Off shows the plain repeat image in the inactive color; one track shows the repeat-one image
   * and all tracks the plain image, both tinted active.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(this.mInactivePlaybackControlsColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(this.mTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(this.mTintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(this.mInactivePlaybackControlsColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Same pattern as setShuffleMode: the service and mPlaylist get the mode, then come the
   * indicator, the stored preference and the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.mMediaPlayerService != null)
      this.mMediaPlayerService.setRepeatMode(repeatMode);
    if (this.mPlaylist != null)
      this.mPlaylist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share one click listener, so callers tell them apart by the which argument; the
   * cancel listener covers the back key and touches outside.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * isPlaying alone is not enough: pause shows only when the service also holds this playlist.
   * Example: another screen's playlist playing still shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean playing = isPlaying && isPlaylistPlaying();
    if (this.mPlayButton == null)
      this.mPlayButton = ((ImageButton) findViewById(R.id.play));
    if (this.mPlayButton != null) {
      if (playing)
        this.mPlayButton.setVisibility(View.GONE);
      else
        this.mPlayButton.setVisibility(View.VISIBLE);
    }
    if (this.mPauseButton == null)
      this.mPauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.mPauseButton != null) {
      if (playing)
        this.mPauseButton.setVisibility(View.VISIBLE);
      else
        this.mPauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean shouldRefreshOnPlay()
  {
    return true;
  }

  /**
   * Looks the file up at the path the cache service gives for it; false without a bound service or
   * a name.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return this.mCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.mCacheService.getFilePath(fileName)).exists();
  }

  /**
   * A null URL counts as not different, so it never leads to a stream query.
   */
  private boolean differsFromLastHtml(String url)
  {
    return (url != null) && (!url.equals(this.mLastBadHtml));
  }

  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  /**
   * First stage for setting a sound when writing system settings needs the user's consent:
   * explains, then opens the system screen for this app. The result comes back to onActivityResult
   * under REQUEST_WRITE_SETTINGS, which reads the pending fields set here to go on to the storage
   * stage.
   */
  private void requestWriteSettingsAndSet(int requestCode, int position)
  {
    this.mPendingRequestCode = requestCode;
    this.mPendingRequestValue = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio528640.this.mPendingRequestCode = -1;
            Audio528640.this.mPendingRequestValue = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            // Writing settings has no runtime permission dialog; the user grants it on this
            // settings screen, addressed with a package URI.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.tallaren.laguindia"));
            Audio528640.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            return;
          default:
            Audio528640.this.mPendingRequestCode = -1;
            Audio528640.this.mPendingRequestValue = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Audio528640.this.mPendingRequestCode = -1;
        Audio528640.this.mPendingRequestValue = -1;
      }
    });
  }

  // Hands the given playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist target)
  {
    // Nothing happens without a service or a target.
    if (this.mMediaPlayerService != null && target != null)
    {
      Playlist current = this.mMediaPlayerService.getPlaylist();
      if (current != null)
      {
        Playlist.checkIntegrity();
        // When the service's playlist is not equal to mPlaylist, the target must still be the same
        // playlist, or the service keeps its own and this returns early.
        if (!current.isEqualTo(this.mPlaylist))
        {
          if (!current.isSamePlaylist(target))
            return;
          // The player's index is trusted only when the item at it is the one the service reports
          // as current. Otherwise that item is looked up in target, first as an item, then by URL.
          // Example: the service reports index 3 but its current item sits at 5 in an expanded
          // target, so target's current index becomes 5.
          int currentTrackIndexOnPlayer = current.getCurrentIndex();
          if (currentTrackIndexOnPlayer == -1 ||
                  !AudioItem.same(current.getItem(currentTrackIndexOnPlayer), this.mMediaPlayerService.getCurrentItem()))
          {
            AudioItem mediaPlaying = this.mMediaPlayerService.getCurrentItem();
            if (mediaPlaying != null)
            {
              currentTrackIndexOnPlayer = target.indexOf(mediaPlaying);
              if (currentTrackIndexOnPlayer == -1)
                currentTrackIndexOnPlayer = target.indexOfUrl(mediaPlaying.url);
            }
            else
              currentTrackIndexOnPlayer = -1;
          }
          // -1 or an index out of range leaves target's own current index.
          if (target.isValidIndex(currentTrackIndexOnPlayer))
            target.setCurrentIndex(currentTrackIndexOnPlayer);
        }
        // target takes the player's state so the rows show what is playing.
        target.playerState = this.mMediaPlayerService.getPlayerState();
      }
      // With no playlist on the service, target is handed over as it is.
      this.mMediaPlayerService.setPlaylist(target);
      this.mMediaPlayerService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (this.mToast == null) {
        this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.mToast != null) {
        this.mToast.setText(message);
        this.mToast.show();
      }
    }
  }

  private static boolean isProgressDebugEnabled()
  {
    return false;
  }

  /**
   * tintColor -1 means no color was given: the toolbar theme's primary text color is used when a
   * theme resolves, otherwise mTintColor keeps its value. The inactive color starts as the tint
   * and becomes the theme's secondary color when a theme exists. Play, pause, prev, next and the
   * labels take the tint, shuffle and repeat the inactive color; the indicator methods tint those
   * two again when their mode is on.
   */
  private void applyToolbarColors(int tintColor)
  {
    if (tintColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
        this.mTintColor = tintColor;
      }
    } else {
      this.mTintColor = tintColor;
    }
    this.mInactivePlaybackControlsColor = this.mTintColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.mInactivePlaybackControlsColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.mTintColor);
    }
    ImageView button = findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(this.mTintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.mTintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView label = findViewById(R.id.track_title);
    if (label != null) {
      label.setTextColor(this.mTintColor);
    }
    label = findViewById(R.id.time_current);
    if (label != null) {
      label.setTextColor(this.mTintColor);
    }
    button = findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(this.mTintColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(this.mTintColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(this.mInactivePlaybackControlsColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(this.mInactivePlaybackControlsColor, PorterDuff.Mode.SRC_IN);
    }
    label = findViewById(R.id.time_total);
    if (label != null) {
      label.setTextColor(this.mTintColor);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
   * the item is not a live stream and, for ringtones, that the device is a phone; the first failed
   * check shows a toast and returns. Otherwise SetRingtoneService gets the item, the playlist
   * folder and the sound type.
   */
  private void startSetRingtoneService(int position, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.mPlaylist != null) {
        AudioItem item;
        if (this.mPlaylist.isValidIndex(position))
          item = this.mPlaylist.getItem(position);
        else
          item = null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.folder);
          intent.putExtra("com.tallaren.laguindia.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (this.mTotalTimeDisplay == null)
      this.mTotalTimeDisplay = ((TextView) findViewById(R.id.time_total));
    if (this.mTotalTimeDisplay != null)
      this.mTotalTimeDisplay.setText(text);
  }

  private static boolean shouldShowNowPlayingText()
  {
    return true;
  }

  /**
   * Starts a row: the row becomes mPlaylist's current index, the service gets the playlist with
   * autoplay off, and a play intent carries the row. The row must exist in the adapter and a
   * service must be known, or nothing more happens.
   */
  private void playTrack(int index)
  {
    if (this.mPlaylist != null)
      this.mPlaylist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) this.mRecyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.mMediaPlayerService != null) {
      this.mMediaPlayerService.setPlaylist(this.mPlaylist);
      this.mMediaPlayerService.startIndex = 0;
      this.mMediaPlayerService.setAutoPlay(false);
      Intent intent = new Intent(this.mMediaPlayerService.getPlayAction(), null, this, this.mMediaPlayerService.getClass());
      intent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next setTrackTitle look it up again.
      this.mProgressTextView = null;
      // If the service is not bound, the play intent also binds it and the connection callback
      // refreshes the controls; otherwise they are refreshed now.
      if (!this.mMediaPlayerServiceBound) {
        this.mMediaPlayerServiceBinding = true;
        bindService(intent, this.mPlaybackConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerState();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.mCurrentTimeDisplay == null)
      this.mCurrentTimeDisplay = ((TextView) findViewById(R.id.time_current));
    if (this.mCurrentTimeDisplay != null)
      this.mCurrentTimeDisplay.setText(text);
  }

  private static boolean isCacheSyncEnabled()
  {
    return false;
  }

  private static String getAnalyticsEventType()
  {
    // Evaluates to audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its label. Callers pass only ringtone, notification or alarm;
   * any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is stored even when the label is missing, so the title still gets saved and
   * restored.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.mProgressTextView == null)
      this.mProgressTextView = ((TextView) findViewById(R.id.track_title));
    if (this.mProgressTextView != null)
      this.mProgressTextView.setText(title);
  }

  /**
   * Asks Audio528640_PlaylistManager to rebuild the playlist from the resource arrays. A bare
   * playlist with the stored modes is published as the manager's current one first, then the
   * expand request names the arrays and the JSON file to save to afterwards. A PLAYLIST_EXPANDED
   * broadcast, or an ERROR broadcast with ERROR_EXPANDING status, stops the spinner started here.
   */
  private void loadPlaylist()
  {
    Intent intent = new Intent("com.tallaren.laguindia.Audio528640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528640_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // Same key as the playlist built in onCreate, so both paths build playlists under one key.
    expander.key = "Audio528640/playlist_969134_547916_528640";
    expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio528640_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528640_track_files);
    intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528640_track_titles);
    intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528640_track_descriptions);
    intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528640_track_types);
    intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528640_playlist.json");
    intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Shows mPlaylist in the list: the first call creates the adapter, later calls swap its
   * playlist. It scrolls to the row saved by savePlaybackState, then handles autoplay.
   */
  private void updatePlaylistView()
  {
    if (this.mRecyclerView == null) {
      return;
    }
    if (this.mRecyclerView.getAdapter() == null) {
      this.mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.mPlaylist, R.layout.audio_list_row_audio528640));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.mRecyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(this.mPlaylist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (this.mLayoutManager != null) {
        this.mLayoutManager.scrollToPosition(position);
      }
    }
    if (this.mPlaylist != null && this.mMediaPlayerService != null) {
      // An autoplay request starts only when the player is stopped, or paused on another playlist,
      // so it never cuts into playback or a pause on this one; the request is used up either way.
      // Example: paused on this playlist, AutoPlayTrack 4 is dropped without playing.
      if (this.mAutoPlayTrack >= 0) {
        boolean samePlaylist = this.mPlaylist.isSamePlaylist(this.mMediaPlayerService.getPlaylist());
        if (this.mMediaPlayerService.isStopped() || (this.mMediaPlayerService.isPaused() && !samePlaylist)) {
          playTrack(this.mAutoPlayTrack);
        }
        this.mAutoPlayTrack = -1;
      } else {
        // With no request of either kind it returns here.
        if (!this.mPendingAutoPlay) {
          return;
        }
        boolean samePlaylist = this.mPlaylist.isSamePlaylist(this.mMediaPlayerService.getPlaylist());
        if (this.mMediaPlayerService.isStopped() || (this.mMediaPlayerService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      this.mPendingAutoPlay = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    // One preferences file shared by name. getPreferences elsewhere is private to this activity
    // and holds the list position and player state.
    return getSharedPreferences("com.tallaren.laguindia.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, OFF when none is stored. The fallbacks to mPlaylist, the service
   * and OFF apply only when no preferences object comes back.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (this.mPlaylist != null)
        return this.mPlaylist.repeatMode;
      if (this.mMediaPlayerService != null)
        return this.mMediaPlayerService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same as getSavedRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null) {
      if (this.mPlaylist != null)
        return this.mPlaylist.shuffleMode;
      if (this.mMediaPlayerService != null)
        return this.mMediaPlayerService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores in this activity's own preferences the first fully visible row (0 when none is fully
   * visible) and, with a playlist, its player state name and current index. Nothing is written
   * before the layout manager exists.
   */
  void savePlaybackState()
  {
    if (this.mLayoutManager != null) {
      int position = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.mPlaylist != null) {
            editor.putString("playerState", this.mPlaylist.playerState.name());
            editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service holds this same playlist, in any player state, playing or not; many
   * controls act only when it is true.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.mMediaPlayerService != null) && (this.mPlaylist != null) && (this.mPlaylist.isSamePlaylist(this.mMediaPlayerService.getPlaylist()));
  }

  /**
   * Before Android M the right to write settings is granted at install, so there is nothing to
   * check.
   */
  private boolean canWriteSystemSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean isCellularPhone()
  {
    // A missing TelephonyManager counts as a phone.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Shows the spinner in the refresh item when the item exists, or flags it for
   * onCreateOptionsMenu to show later.
   */
  void startRefreshAnimation()
  {
    boolean startWhenReady;
    if (this.mRefreshAction != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.mRefreshAction, R.layout.refresh_progress);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    this.mStartProgressWhenActionReady = startWhenReady;
  }

  /**
   * Puts the seek bar and current time back to zero without touching the total time.
   */
  private void resetProgress()
  {
    if (this.mProgress == null) {
      this.mProgress = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.mProgress != null) {
      this.mProgress.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Clears the deferred flag as well, so a later menu build does not start the spinner again.
   */
  private void stopRefreshAnimation()
  {
    if (this.mRefreshAction != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.mRefreshAction, null);
    }
    this.mStartProgressWhenActionReady = false;
  }

  /**
   * Syncs seek bar, times, title and buttons with the service. The seek bar is looked up afresh on
   * each call since onStop clears it. With the service on this playlist the controls show its
   * track and a seek listener is installed; otherwise everything returns to the idle look.
   */
  private void refreshPlayerState()
  {
    this.mProgress = (SeekBar) findViewById(R.id.seekbar);
    if (this.mProgress != null) {
      if (this.mMediaPlayerService != null && isPlaylistPlaying())
      {
        this.mProgress.setEnabled(true);
        if (this.mMediaPlayerService.hasTrack()) {
          this.mProgress.setMax(this.mMediaPlayerService.getDuration());
          // The service's title replaces only a missing view, no text or the no_track placeholder,
          // so a text already set by a broadcast stays.
          if (this.mProgressTextView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(this.mMediaPlayerService.getNowPlayingText());
          }
          int position = this.mMediaPlayerService.getPosition();
          String timeText;
          if (position != -1)
          {
            this.mProgress.setProgress(position);
            timeText = TimeFormatter.format(position);
          }
          else
          {
            this.mProgress.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          int duration = this.mMediaPlayerService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Restarts the once-a-second updater, which stops on its own when playback stops.
          if (this.mMediaPlayerService.isPlaying()) {
            this.mProgress.postDelayed(this.mMediaPlayerProgressUpdater, 1000L);
          }
        } else {
          this.mProgress.setProgress(0);
        }
        this.mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service holds this playlist; the label
            // follows the thumb in either case.
            if (fromUser && Audio528640.this.mMediaPlayerService != null)
            {
              if (Audio528640.this.isPlaylistPlaying())
              {
                Audio528640.this.mMediaPlayerService.seekTo(progress);
              }
              Audio528640.this.setCurrentTimeText(formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updatePlayPauseButtons(this.mMediaPlayerService.isPlaying());
        return;
      }
      // Idle look: disabled seek bar, zero times, placeholder title, and rows redrawn.
      this.mProgress.setEnabled(false);
      this.mProgress.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      // The time is shown steadily rather than blinking.
      startBlink();
      RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Publishes mPlaylist as the manager's current playlist, then asks the manager to write it to
   * the JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.tallaren.laguindia.Audio528640.PlaylistManager.action.SAVE", null, this, Audio528640_PlaylistManager.class);
    intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528640_playlist.json");
    Audio528640_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
    startService(intent);
  }

  private void blinkCurrentTime()
  {
    if (this.mBlinker != null) {
      this.mBlinker.start();
    }
  }

  /**
   * Stops the blinker and makes the time visible; does nothing until the time label has been
   * looked up.
   */
  void startBlink()
  {
    if ((this.mBlinker != null) && (this.mCurrentTimeDisplay != null))
    {
      this.mBlinker.stop();
      this.mCurrentTimeDisplay.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  /**
   * Negative positions, such as a row without an adapter position, are ignored.
   */
  @Override
  public void onRowClick(int itemPosition)
  {
    if (itemPosition < 0)
      return;
    playTrack(itemPosition);
    getAnalyticsEventType();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses its action as group id and the row position as item id, so
   * onContextItemSelected learns both. The track info entry needs an item at the row, and the
   * ringtone entry also needs a phone.
   */
  @Override
  public void onCreateRowContextMenu(ContextMenu menu, int position)
  {
    if (mPlaylist != null && mPlaylist.isValidIndex(position))
    {
      AudioItem item = mPlaylist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_MENU_BASE, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneEnabled && isCellularPhone())
        menu.add(RINGTONE_MENU_BASE, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(NOTIFICATION_MENU_BASE, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(ALARM_MENU_BASE, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareContextEnabled)
        menu.add(SHARE_TRACK_MENU_BASE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio528640_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Delegates to the shared static helper.
   */
  @Override
  protected boolean isParentReachable()
  {
    return dynamicActivityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Back from the write-settings screen: if the right was granted and a request is pending, the
   * storage stage runs with the stored group and row; otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS)
    {
      if (canWriteSystemSettings())
      {
        if ((this.mPendingRequestCode != -1) && (this.mPendingRequestValue != -1))
          requestExternalStorageAndSet(this.mPendingRequestCode, this.mPendingRequestValue);
      }
      else {
        this.mPendingRequestCode = -1;
        this.mPendingRequestValue = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Control buttons. Play hands mPlaylist to the service and plays its current index (0 without a
   * playlist); pause and stop pass straight to the service. None of these bind the service, so
   * they do nothing before it is connected.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.mMediaPlayerService != null) {
          this.mMediaPlayerService.setPlaylist(this.mPlaylist);
          this.mMediaPlayerService.startIndex = 0;
          Intent playIntent = new Intent(this.mMediaPlayerService.getPlayAction(), null, this, this.mMediaPlayerService.getClass());
          playIntent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", this.mPlaylist != null ? this.mPlaylist.getCurrentIndex() : 0);
          playIntent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEventType();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.mMediaPlayerService != null)
          startService(new Intent(this.mMediaPlayerService.getPauseAction(), null, this, this.mMediaPlayerService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (this.mMediaPlayerService != null)
          startService(new Intent(this.mMediaPlayerService.getStopAction(), null, this, this.mMediaPlayerService.getClass()));
      }
      else if (id == R.id.prev)
      {
        // With the service on this playlist the player moves; otherwise only the highlighted row
        // moves, without starting playback.
        if (isPlaylistPlaying())
          startService(new Intent(this.mMediaPlayerService.getPrevAction(), null, this, this.mMediaPlayerService.getClass()));
        else if (this.mPlaylist != null)
        {
          this.mPlaylist.previous();
          RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlaylistPlaying())
          startService(new Intent(this.mMediaPlayerService.getNextAction(), null, this, this.mMediaPlayerService.getClass()));
        else if (this.mPlaylist != null)
        {
          this.mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between the two shuffle modes, with a toast.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles off, one track, all tracks and back to off, each step with a toast.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * An item id of -1 goes straight to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    // Dispatches on the group set in onCreateRowContextMenu; each handled group returns true even
    // when nothing could be done.
    int groupId = item.getGroupId();
    switch (groupId)
    {
      case TRACK_INFO_MENU_BASE:
        if (mPlaylist != null)
        {
          AudioItem audioItem = mPlaylist.getItem(index);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            // The fetch starts in onPrepareDialog for the progress dialog, which reads this item.
            mPendingItem = audioItem;
            showDialog(GET_TRACK_INFO_DIALOG_ID);
          }
        }
        return true;

      case RINGTONE_MENU_BASE:
        if (ringtoneEnabled)
        {
          // Two stages: without the right to write settings the user is sent to the settings
          // screen first, and onActivityResult continues with the storage stage.
          if (canWriteSystemSettings())
            requestExternalStorageAndSet(RINGTONE_MENU_BASE, index);
          else
            requestWriteSettingsAndSet(RINGTONE_MENU_BASE, index);
        }
        return true;

      case NOTIFICATION_MENU_BASE:
        if (notificationEnabled)
        {
          if (canWriteSystemSettings())
            requestExternalStorageAndSet(NOTIFICATION_MENU_BASE, index);
          else
            requestWriteSettingsAndSet(NOTIFICATION_MENU_BASE, index);
        }
        return true;

      case ALARM_MENU_BASE:
        if (alarmEnabled)
        {
          if (canWriteSystemSettings())
            requestExternalStorageAndSet(ALARM_MENU_BASE, index);
          else
            requestWriteSettingsAndSet(ALARM_MENU_BASE, index);
        }
        return true;

      case SHARE_TRACK_MENU_BASE:
        if (shareContextEnabled)
        {
          Intent intent = null;
          if (mPlaylist != null)
          {
            AudioItem audioItem = mPlaylist.getItem(index);
            if (audioItem != null)
            {
              String text = buildNowPlayingText(audioItem);
              // A row whose text comes out empty shares a listening_to line with the app name.
              if (text.length() == 0)
                text = getString(R.string.listening_to, AdConfig.getAppName(this, this.sourceId));
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (intent != null)
            startActivity(intent);
        }
        return true;

      case DOWNLOAD_AND_PLAY_MENU_BASE:
        if (mPlaylist != null)
        {
          AudioItem audioItem = mPlaylist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Separate request codes keep the PendingIntents apart, since intents differing only
            // in extras would otherwise match an existing PendingIntent.
            int requestCode = RequestCodes.next();
            Playlist p = mPlaylist;
            String title = audioItem.title;
            // Plays the track once the download has finished.
            Intent postPlaybackIntent = new Intent("com.tallaren.laguindia.audio.action.PLAY", null, this, AudioService.class);
            postPlaybackIntent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", index);
            postPlaybackIntent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
            if (p != null)
              postPlaybackIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_ID", p.id);
            postPlaybackIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_MANAGER_PREFIX", Audio528640_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty()))
              postPlaybackIntent.putExtra("com.tallaren.laguindia.extra.TITLE", title);
            // A second PendingIntent, for the manager's load intent on this playlist's JSON file,
            // travels along with the play request.
            Intent playlistLoadIntent = Audio528640_PlaylistManager.createLoadIntent(this, "Audio528640_playlist.json");
            postPlaybackIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, postPlaybackIntent, 0);
            if (pendingIntent != null)
            {
              // A bound cache service is called directly; otherwise the download starts through an
              // intent with the same autoplay request.
              if (mCacheService != null)
              {
                mCacheService.startDownload(audioItem.url, false, true, pendingIntent);
              }
              else
              {
                Intent intent = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", true);
                intent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              getAnalyticsEventType();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;

      case DOWNLOAD_MENU_BASE:
        if (mPlaylist != null)
        {
          AudioItem audioItem = mPlaylist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Queued without autoplay, either on the bound service or through an intent.
            if (mCacheService != null)
            {
              mCacheService.queueDownload(audioItem.url);
              return true;
            }
            Intent intent = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
            intent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        return true;

      case CANCEL_DOWNLOAD_MENU_BASE:
        // Cancelling needs the bound cache service.
        if (mPlaylist != null && mCacheService != null)
        {
          AudioItem audioItem = mPlaylist.getItem(index);
          if (audioItem != null)
          {
            mCacheService.cancelDownload(audioItem.url);
            return true;
          }
        }
        return true;

      case PLAY_MENU_BASE:
      case PLAY_STREAM_MENU_BASE:
        playTrack(index);
        getAnalyticsEventType();
        getActivityTitleForAnalytics();
        return true;

      case PAUSE_MENU_BASE:
        // Pause and stop act only on the row the service is playing from this playlist.
        if (mMediaPlayerService != null && mPlaylist != null
                && mPlaylist.isSamePlaylist(mMediaPlayerService.getPlaylist()) && mPlaylist.isCurrentIndex(index))
        {
          mMediaPlayerService.startIndex = 0;
          mMediaPlayerService.setAutoPlay(false);
          startService(new Intent(mMediaPlayerService.getPauseAction(), null, this, mMediaPlayerService.getClass()));
          return true;
        }
        return true;

      case STOP_MENU_BASE:
        if (mMediaPlayerService != null && mPlaylist != null
                && mPlaylist.isSamePlaylist(mMediaPlayerService.getPlaylist()) && mPlaylist.isCurrentIndex(index))
        {
          mMediaPlayerService.startIndex = 0;
          mMediaPlayerService.setAutoPlay(false);
          startService(new Intent(mMediaPlayerService.getStopAction(), null, this, mMediaPlayerService.getClass()));
          return true;
        }
        return true;

      case REWIND_MENU_BASE:
        // For the player's current row the player seeks to 0 and any saved progress is reset; any
        // other row only has its saved progress reset, which needs the cache service. Rows are
        // redrawn after either.
        if (mMediaPlayerService != null && mPlaylist != null)
        {
          boolean changed = false;
          if (mPlaylist.isSamePlaylist(mMediaPlayerService.getPlaylist()) && mPlaylist.isCurrentIndex(index))
          {
            mMediaPlayerService.startIndex = 0;
            mMediaPlayerService.setAutoPlay(false);
            mMediaPlayerService.seekTo(0);
            if (mCacheService != null)
              mCacheService.setProgress(mPlaylist.getUrl(index), 0);
            changed = true;
          }
          else if (mCacheService != null)
          {
            mCacheService.setProgress(mPlaylist.getUrl(index), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter listAdapter = this.mRecyclerView.getAdapter();
            if (listAdapter != null)
            {
              listAdapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;

      case REMOVE_MENU_BASE:
        if (mPlaylist != null)
        {
          AudioItem audioItem = mPlaylist.getItem(index);
          if (audioItem != null)
          {
            // Deletes the cached file directly or through an intent.
            if (mCacheService != null)
            {
              mCacheService.deleteCachedFile(audioItem.url);
              return true;
            }
            Intent intent = new Intent("com.tallaren.laguindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
            startService(intent);
            return true;
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Order matters: the controls stub is inflated before any control is looked up, the list is set
   * up before state is restored, and the playlist comes last, since updatePlaylistView needs the
   * recycler view and layout manager.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio528640_activity_title);
    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id declared in their own layout.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }
    if (this.mPlayButton == null)
      this.mPlayButton = ((ImageButton) findViewById(R.id.play));
    if (this.mPlayButton != null)
      this.mPlayButton.setOnClickListener(this);
    if (this.mPauseButton == null)
      this.mPauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.mPauseButton != null)
      this.mPauseButton.setOnClickListener(this);

    ImageButton button = findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    this.mRecyclerView = ((RecyclerView) findViewById(R.id.recycler));
    // Adapter changes never resize the list itself, so RecyclerView can skip a full layout pass.
    this.mRecyclerView.setHasFixedSize(true);
    this.mLayoutManager = new LinearLayoutManager(this);
    this.mRecyclerView.setLayoutManager(this.mLayoutManager);
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      // A restored showing dialog or pending item marks track info as in progress, which changes
      // the maximum age passed to the playlist load below.
      trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      this.mShowingTrackInfoDialog = trackInfoPending;
      this.mLastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      this.mPendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (this.mPendingItem != null)
        trackInfoPending = true;
      this.infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      this.infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      this.infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      this.infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      this.infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      this.infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
      this.statusText = savedInstanceState.getString(STATUS_TEXT);
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.mStartProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
      this.mNeedRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      this.mPlaylistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // AutoPlayTrack picks a row to play once the service and the playlist are both ready.
      this.mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.mPendingAutoPlay = false;
    // When the manager is not already loading, an expandable playlist is loaded through it and
    // arrives later as a broadcast; any other is built now from the resource arrays and shown at
    // once.
    if (!Audio528640_PlaylistManager.isLoading(this)) {
      this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio528640_track_types, R.array.Audio528640_track_files);
      if (this.mPlaylistExpandable) {
        this.mNeedRefreshAction = true;
        // A stored playlist younger than a day is reused unless track info is being restored.
        long maxAge = !this.mShowingTrackInfoDialog && !trackInfoPending ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.tallaren.laguindia.Audio528640.PlaylistManager.action.LOAD", null, this, Audio528640_PlaylistManager.class);
        loadIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528640_playlist.json");
        loadIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio528640/playlist_969134_547916_528640";
        Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio528640_track_files, R.array.Audio528640_track_titles, R.array.Audio528640_track_descriptions, R.array.Audio528640_track_types);
        withTracks.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        withTracks.shuffleMode = getSavedShuffleMode();
        withTracks.repeatMode = getSavedRepeatMode();
        withTracks.ownerClassName = getClass().getName();
        this.mPlaylist = withTracks.build();
        updatePlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // On a fresh start during a load, the expandable flag is computed and the refresh item
        // follows it; a recreated screen keeps its restored values.
        this.mNeedRefreshAction = this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio528640_track_types, R.array.Audio528640_track_files);
      }
      // Keeps the spinner going while an expansion started earlier is still running.
      if (Audio528640_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    findViewById(R.id.contentAdLayout);
    AdManager.loadAds();
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.mLastRotation = display.getRotation();
    // -1 means no color yet: the toolbar theme supplies the tint until onToolbarSwatchReady passes
    // real colors.
    applyToolbarColors(-1);
  }

  /**
   * Builds each managed dialog once per id; the framework reuses it until removeDialog, and
   * onPrepareDialog runs before every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case TRACK_INFO_DIALOG_ID:
        this.mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setView(this.mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Closing the dialog clears the flag, so a later recreation does not show it again.
            Audio528640.this.mShowingTrackInfoDialog = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio528640.this.mShowingTrackInfoDialog = false;
          }
        }).create();
      case GET_TRACK_INFO_DIALOG_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the wait cancels the fetch, interrupting its thread, and removes the
            // dialog so the next request gets a fresh one.
            if (Audio528640.this.mPendingTask != null)
            {
              Audio528640.this.mPendingTask.cancel(true);
              Audio528640.this.mPendingTask = null;
              Audio528640.this.mPendingItem = null;
              Audio528640.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is pinned as an action when visible; the refresh item stays only when the
   * playlist is expandable, and a spinner requested earlier starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.mShareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.mNeedRefreshAction)
    {
      this.mRefreshAction = menu.findItem(R.id.refresh);
      if (this.mStartProgressWhenActionReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.mRefreshAction = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.loadAds();
  }

  /**
   * The fetch is cancelled so its listener does not post dialogs for a destroyed screen, and the
   * blinker stops so it no longer changes the time label.
   */
  @Override
  protected void onDestroy()
  {
    if (this.mPendingTask != null)
    {
      this.mPendingTask.cancel(true);
      this.mPendingTask = null;
    }
    this.mPendingItem = null;
    this.mMediaPlayerService = null;
    this.mBlinker.stop();
    super.onDestroy();
  }

  /**
   * Returns true for items handled here; anything false goes to the base class, including both
   * shuffle items after they are applied.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean bool;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Scrolls to the service playlist's current index, which matches the rows because
        // isPlaylistPlaying has confirmed it is the same playlist.
        if (isPlaylistPlaying() && this.mMediaPlayerService.getCurrentItem() != null)
        {
          this.mLayoutManager.scrollToPosition(this.mMediaPlayerService.getPlaylist().getCurrentIndex());
          bool = true;
          break;
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        bool = true;
        break;
      case R.id.refresh:
        // The list position and player state are saved before the playlist is rebuilt.
        savePlaybackState();
        loadPlaylist();
        getAnalyticsEventType();
        getActivityTitleForAnalytics();
        bool = true;
        break;
      case R.id.repeat_mode_all:
        // Menu choices pass no message, so no toast appears.
        if (this.mPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          bool = true;
          break;
        }
        bool = false;
        break;
      case R.id.repeat_mode_off:
        if (this.mPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          bool = true;
          break;
        }
        bool = false;
        break;
      case R.id.repeat_mode_single:
        if (this.mPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          bool = true;
          break;
        }
        bool = false;
        break;
      case R.id.share:
        String str = "";
        // Prefers what the service is playing: its now playing text unless empty or the
        // placeholder, then its current URL after a space. Without a track on the service,
        // mPlaylist's current row is described; with nothing at all the app name is shared.
        if ((this.mMediaPlayerService != null) && (this.mMediaPlayerService.hasTrack())) {
          String nowPlaying = this.mMediaPlayerService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
            str = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.mMediaPlayerService.getCurrentItem();
          if ((currentItem != null) && (currentItem.hasUrl())) {
            if (str.length() > 0)
              str = str + " ";
            str = str + currentItem.url;
          }
        } else if ((this.mPlaylist != null) && (this.mPlaylist.getCurrentIndex() != -1)) {
          str = buildNowPlayingText(this.mPlaylist.getCurrentItem());
        }
        String text = str.length() == 0
                ? getString(R.string.listening_to, AdConfig.getAppName(this, this.sourceId)) : str;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(intent);
        bool = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        bool = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        bool = false;
        break;
      case R.id.stop:
        if (this.mMediaPlayerService != null)
          startService(new Intent(this.mMediaPlayerService.getStopAction(), null, this, this.mMediaPlayerService.getClass()));
        bool = true;
        break;
      default:
        bool = false;
        break;
    }
    if (!bool)
      return super.onOptionsItemSelected(item);
    return true;
  }

  /**
   * Saves list position and player state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.mRetainInstance = false;
  }

  /**
   * Fills the track info view before it shows, or starts the fetch when the progress dialog is
   * about to show.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == TRACK_INFO_DIALOG_ID) {
      if ((this.mShowingTrackInfoDialog) && (this.mTrackInfoView != null)) {
        TextView titleText = this.mTrackInfoView.findViewById(R.id.title_text);
        // The title falls back to the track_has_no_title text; artist, album, year, stream data
        // and description each show heading, line and text only when not empty.
        if (titleText != null)
          titleText.setText((this.infoTitle != null) && (this.infoTitle.length() > 0) ? this.infoTitle : getString(R.string.track_has_no_title));
        View heading = this.mTrackInfoView.findViewById(R.id.artist_heading);
        View divider = this.mTrackInfoView.findViewById(R.id.artist_line);
        TextView textView = this.mTrackInfoView.findViewById(R.id.artist_text);
        if ((this.infoArtist != null) && (this.infoArtist.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.infoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = this.mTrackInfoView.findViewById(R.id.album_heading);
        divider = this.mTrackInfoView.findViewById(R.id.album_line);
        textView = this.mTrackInfoView.findViewById(R.id.album_text);
        if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.infoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = this.mTrackInfoView.findViewById(R.id.year_heading);
        divider = this.mTrackInfoView.findViewById(R.id.year_line);
        textView = this.mTrackInfoView.findViewById(R.id.year_text);
        if ((this.infoYear != null) && (this.infoYear.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.infoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = this.mTrackInfoView.findViewById(R.id.shoutcast_heading);
        divider = this.mTrackInfoView.findViewById(R.id.shoutcast_line);
        textView = this.mTrackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.infoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = this.mTrackInfoView.findViewById(R.id.description_heading);
        divider = this.mTrackInfoView.findViewById(R.id.description_line);
        textView = this.mTrackInfoView.findViewById(R.id.description_text);
        if ((this.infoDescription != null) && (this.infoDescription.length() > 0)) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (divider != null)
            divider.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.infoDescription);
            textView.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the text has been laid out, when the saved
            // offset can be reached.
            final ScrollView scrollView = (ScrollView) this.mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, Audio528640.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (divider != null)
            divider.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    } else if (dialogId == GET_TRACK_INFO_DIALOG_ID) {
      // Live streams are queried over the network unless their URL equals mLastBadHtml; in that
      // case the dialog opens straight away with empty data.
      final AudioItem item = this.mPendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (differsFromLastHtml(item.url)) {
            this.mPendingItem = item;
            Fetcher.Listener streamListener = new Fetcher.Listener()
            {
              @Override
              public void onResult(AudioData data)
              {
                Audio528640.this.showTrackInfo(item, data);
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
            this.mPendingTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.url });
            return;
          }
          // A URL equal to mLastBadHtml opens the dialog with empty data, which shows only the
          // item title and description.
          showTrackInfo(item, AudioData.empty());
          return;
        }
        // Files and assets are read locally; the listener posts its result to the UI thread,
        // taking the tag title when present and the item's title otherwise.
        this.mPendingItem = item;
        TrackInfoListener infoListener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(final TrackInfo info)
          {
            Audio528640.this.mPendingTask = null;
            Audio528640.this.mPendingItem = null;
            if (Audio528640.this.mDisplayHandler != null)
              Audio528640.this.mDisplayHandler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  Audio528640.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                  Audio528640.this.infoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                  Audio528640.this.infoAlbum = info != null ? info.album : "";
                  Audio528640.this.infoArtist = info != null ? info.artist : "";
                  Audio528640.this.infoYear = info != null ? info.year : "";
                  Audio528640.this.infoShoutcast = "";
                  Audio528640.this.infoDescription = item.description;
                  Audio528640.this.trackInfoScrollY = 0;
                  Audio528640.this.mShowingTrackInfoDialog = true;
                  Audio528640.this.showDialog(TRACK_INFO_DIALOG_ID);
                }
              });
          }
        };
        // Asset tracks are opened under the playlist folder when one is set, so folder a and URL
        // b.mp3 give a/b.mp3. openFd throws for a missing asset or one stored compressed, and the
        // catch removes the progress dialog.
        if (item.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
          this.mPendingTask = assetInfoTask;
          try {
            String url = item.url;
            String folder = this.mPlaylist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.mPendingTask = null;
            this.mPendingItem = null;
            if (this.mDisplayHandler != null)
              this.mDisplayHandler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  Audio528640.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                }
              });
            return;
          }
        }
        LocalInfoTask infoTask = new LocalInfoTask(infoListener);
        this.mPendingTask = infoTask;
        infoTask.execute(new String[] { item.url });
        return;
      }
      // Without a pending item there is nothing to fetch, so the progress dialog is removed.
      if (this.mDisplayHandler != null)
        this.mDisplayHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            Audio528640.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
          }
        });
    }
  }

  /**
   * Checks the shuffle and repeat entries that match the stored modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(id);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * An empty result array means the request was interrupted, which counts as a refusal. The row
   * comes from mPendingRequestValue, and the pending request is cleared whatever the answer.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case PERMISSIONS_REQUEST_RING:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          startSetRingtoneService(this.mPendingRequestValue, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSIONS_REQUEST_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          startSetRingtoneService(this.mPendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSIONS_REQUEST_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          startSetRingtoneService(this.mPendingRequestValue, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.mPendingRequestCode = -1;
    this.mPendingRequestValue = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Ads resume on restart only for an expandable playlist.
    if (this.mPlaylistExpandable)
      AdManager.resume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a recreation for a configuration change.
    this.mRetainInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is read from the live view, since trackInfoScrollY only holds the
   * value set when the dialog was filled or restored.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.mPendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, this.mPendingItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, this.mLastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.mShowingTrackInfoDialog);
    if (this.mShowingTrackInfoDialog && this.mTrackInfoView != null) {
      View view = this.mTrackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt(TRACK_INFO_SCROLLY_KEY, this.trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, this.infoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, this.infoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, this.infoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, this.infoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.infoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.infoDescription);
    outState.putBoolean(START_PROGRESS_KEY, this.mStartProgressWhenActionReady);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.mNeedRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.mPlaylistExpandable);
    outState.putString(STATUS_TEXT, this.statusText);
  }

  /**
   * Binds both services and registers the receivers for the visible lifetime; onStop reverses each
   * step.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The START intent binds and, through BIND_AUTO_CREATE, creates the service if needed; the
    // binding flag blocks a second bind before the callback arrives.
    if (!this.mMediaPlayerServiceBound && !this.mMediaPlayerServiceBinding)
    {
      this.mMediaPlayerServiceBinding = true;
      Intent intent = new Intent("com.tallaren.laguindia.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
      bindService(intent, this.mPlaybackConnection, BIND_AUTO_CREATE);
    }
    if (!this.mCacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), this.mCacheConnection, BIND_AUTO_CREATE);
    }
    if (this.mAudioReceiver == null)
    {
      // Player broadcasts: state, now playing text, position, track change and errors.
      IntentFilter audioFilter = new IntentFilter("com.tallaren.laguindia.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.tallaren.laguindia.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.tallaren.laguindia.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.tallaren.laguindia.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.mAudioReceiver = new AudioServiceReceiver();
      if (this.mAudioReceiver != null) {
        this.mBroadcastManager.registerReceiver(this.mAudioReceiver, audioFilter);
      }
    }
    if (this.mSetRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.tallaren.laguindia.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.tallaren.laguindia.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.mSetRingtoneReceiver = new SetRingtoneReceiver();
      if (this.mSetRingtoneReceiver != null) {
        this.mBroadcastManager.registerReceiver(this.mSetRingtoneReceiver, ringtoneFilter);
      }
    }
    if (this.mPlaylistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.mPlaylistManagerReceiver = new PlaylistManagerReceiver();
      if (this.mPlaylistManagerReceiver != null) {
        this.mBroadcastManager.registerReceiver(this.mPlaylistManagerReceiver, playlistFilter);
      }
    }
    if (this.mCacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.tallaren.laguindia.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DELETED");
      cacheFilter.addCategory("android.intent.category.DEFAULT");
      this.mCacheReceiver = new AudioCacheServiceReceiver();
      this.mBroadcastManager.registerReceiver(this.mCacheReceiver, cacheFilter);
    }
    // Until the service connects this shows the idle controls; the connection callback refreshes
    // them again.
    refreshPlayerState();
  }

  /**
   * An expandable playlist is saved unless a save is already running. Each bind and receiver from
   * onStart is released, the cached views are dropped and the spinner stops.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.mPlaylistExpandable) && (!Audio528640_PlaylistManager.isSaving(this)))
      savePlaylist();
    if (this.mCacheSyncTask != null) {
      this.mCacheSyncTask.cancel(true);
      this.mCacheSyncTask = null;
    }
    // Unbinds when bound or binding; the service reference itself is kept until onDestroy.
    if (this.mMediaPlayerServiceBound || this.mMediaPlayerServiceBinding) {
      unbindService(this.mPlaybackConnection);
      this.mMediaPlayerServiceBound = false;
      this.mMediaPlayerServiceBinding = false;
    }
    if (this.mCacheServiceBound) {
      unbindService(this.mCacheConnection);
      this.mCacheServiceBound = false;
    }
    if (this.mAudioReceiver != null) {
      this.mBroadcastManager.unregisterReceiver(this.mAudioReceiver);
      this.mAudioReceiver = null;
    }
    if (this.mSetRingtoneReceiver != null) {
      this.mBroadcastManager.unregisterReceiver(this.mSetRingtoneReceiver);
      this.mSetRingtoneReceiver = null;
    }
    if (this.mPlaylistManagerReceiver != null) {
      this.mBroadcastManager.unregisterReceiver(this.mPlaylistManagerReceiver);
      this.mPlaylistManagerReceiver = null;
    }
    if (this.mCacheReceiver != null) {
      this.mBroadcastManager.unregisterReceiver(this.mCacheReceiver);
      this.mCacheReceiver = null;
    }
    this.mProgressTextView = null;
    this.mProgress = null;
    stopRefreshAnimation();
  }

  /**
   * -1 means no toolbar color; the foreground color is passed on, where -1 again means derive it
   * from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor)
  {
    if (toolbarColor != -1)
    {
      this.mToolbarColor = toolbarColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.mToolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * An instance of this class receives broadcasts from the {@link SetRingtoneService}.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.tallaren.laguindia.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.tallaren.laguindia.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives broadcasts from the playlist manager when a playlist is loaded, saved or expanded.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, sync the service and refresh the screen; NOT_LOADED asks for
     * an expansion instead.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the playlist on screen before the swap: the service gets the new one
        // only when it exists and holds no playlist or that same one.
        if (mMediaPlayerService == null
                || (mMediaPlayerService.getPlaylist() != null && !mMediaPlayerService.getPlaylist().isSamePlaylist(mPlaylist)))
          updateService = false;
        // Stored modes override whatever the loaded playlist carried.
        Playlist.RepeatMode loadedRepeat = getSavedRepeatMode();
        Playlist.ShuffleMode loadedShuffle = getSavedShuffleMode();
        Playlist playlist = Audio528640_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          mPlaylist = playlist;
          mPlaylist.repeatMode = loadedRepeat;
          mPlaylist.shuffleMode = loadedShuffle;
          syncServicePlaylist(mPlaylist);
          updatePlaylistView();
          updateModeIndicators();
          // The adopted playlist is written back to its file.
          savePlaylist();
          if (updateService)
          {
            mMediaPlayerService.setPlaylist(mPlaylist);
            mMediaPlayerService.startIndex = 0;
          }
          shouldRefreshOnPlay();
          refreshPlayerState();
          isProgressDebugEnabled();
          if (mMediaPlayerService != null && isPlaylistPlaying()
                  && mMediaPlayerService.getPlayerState() == AudioService.PlayerState.Paused)
            blinkCurrentTime();
          isCacheSyncEnabled();
        }
        return;
      }
      if ("com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing was loaded, so the playlist is built by expansion.
        loadPlaylist();
        return;
      }
      if ("com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (mMediaPlayerService == null
                || (mMediaPlayerService.getPlaylist() != null && !mMediaPlayerService.getPlaylist().isSamePlaylist(mPlaylist)))
          updateService = false;
        Playlist.RepeatMode existingRepeat = getSavedRepeatMode();
        Playlist.ShuffleMode existingShuffle = getSavedShuffleMode();
        Playlist playlist = Audio528640_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          mPlaylist = playlist;
          mPlaylist.repeatMode = existingRepeat;
          mPlaylist.shuffleMode = existingShuffle;
          syncServicePlaylist(mPlaylist);
          updatePlaylistView();
          updateModeIndicators();
          if (updateService)
          {
            mMediaPlayerService.setPlaylist(mPlaylist);
            mMediaPlayerService.startIndex = 0;
          }
          isCacheSyncEnabled();
        }
        // The spinner stops whether or not a playlist came back.
        stopRefreshAnimation();
        return;
      }
      // Errors carry a PlaylistStatus name; only an expansion error has an effect, stopping the
      // spinner.
      if (!"com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.tallaren.laguindia.Audio528640.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusStr = intent.getStringExtra("com.tallaren.laguindia.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * A sync already under way is not started again, so the status writes of a sync do not set off
   * another one; a new player state replaces it.
   */
  void startCacheSync(boolean again)
  {
    // again cancels a running sync so the new player state is read afresh.
    if (again && this.mCacheSyncTask != null)
      this.mCacheSyncTask.cancel(true);
    // A cancelled or finished task is replaced; a running one is left alone.
    if (this.mCacheService != null && (this.mCacheSyncTask == null || this.mCacheSyncTask.isCancelled()
            || this.mCacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
    {
      this.mCacheSyncTask = new CacheSyncTask();
      this.mCacheSyncTask.activity = this;
      this.mCacheSyncTask.execute();
    }
  }

  /**
   * An instance of this class receives broadcasts from the {@link AudioCacheService}.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // With cache sync on, a change in the cache syncs the rows with it and redraws them.
      if (isCacheSyncEnabled())
      {
        startCacheSync(false);
        RecyclerView.Adapter listAdapter = mRecyclerView.getAdapter();
        if (listAdapter != null)
          listAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The {@link AudioServiceReceiver} is the receiver used by Audio528640 to receive broadcasts from the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Every broadcast is ignored unless the service holds this playlist. After each state change
     * the cache sync restarts and the rows are redrawn, so row states follow the player.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistPlaying())
        return;

      if ("com.tallaren.laguindia.broadcast.STATE_CHANGED".equals(action))
      {
        String playerStateStr = intent.getStringExtra("com.tallaren.laguindia.extra.STATE");
        intent.getIntExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(playerStateStr)) {
          // Preparing shows the new title, the pause button and zeroed progress.
          case Preparing:
            if (mMediaPlayerService != null)
              setTrackTitle(mMediaPlayerService.getNowPlayingText());
            updatePlayPauseButtons(true);
            startBlink();
            if (mProgress != null)
              mProgress.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // Stopped blanks a real title but keeps the placeholder.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            startBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          // Playing refreshes everything, which also restarts the progress updater.
          case Playing:
            shouldRefreshOnPlay();
            refreshPlayerState();
            updatePlayPauseButtons(true);
            startBlink();
            break;
          // Paused shows play and starts the time blinking.
          case Paused:
            updatePlayPauseButtons(false);
            blinkCurrentTime();
            break;
          default:
            break;
        }
        startCacheSync(true);
        RecyclerView.Adapter listAdapter = mRecyclerView.getAdapter();
        if (listAdapter != null)
          listAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.tallaren.laguindia.broadcast.POSITION_CHANGED".equals(action))
      {
        if (mProgress != null)
        {
          int position = intent.getIntExtra("com.tallaren.laguindia.extra.SEEK_POSITION", 0);
          mProgress.setProgress(position);
          setCurrentTimeText(formatTime(position));
          return;
        }
        isProgressDebugEnabled();
        return;
      }
      if ("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        shouldShowNowPlayingText();
        String text = intent.getStringExtra("com.tallaren.laguindia.extra.NOW_PLAYING_TEXT");
        // An empty text shows the placeholder; a real text is blanked when the player is stopped
        // and a real title is already shown.
        if (text != null && text.length() != 0)
        {
          if (mMediaPlayerService != null && mMediaPlayerService.getPlayerState() == AudioService.PlayerState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        else
          text = getString(R.string.no_track);
        setTrackTitle(text);
        return;
      }
      // Error broadcasts put their message in the title.
      if (!"com.tallaren.laguindia.broadcast.TRACK_CHANGED".equals(action)
              && "com.tallaren.laguindia.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.tallaren.laguindia.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Brings the cache status of each playlist item in line with the files on storage and the player's state.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio528640 activity;

    /**
     * Runs on a background thread and reads the activity's fields directly, checking isCancelled
     * before each item so a cancel stops it between items. With the service known, cache states
     * also follow the player; without it only the downloaded files are checked.
     */
    @Override
    protected final Object doInBackground(Object[] objects)
    {
      Playlist playlist = activity.mPlaylist;
      boolean downloadedRefreshNeeded = false;
      if (playlist != null && activity.mCacheService != null)
      {
        // With caching off, every cached file counts as missing.
        boolean storageAvailable = CachePrefs.isCachingEnabled();
        boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
        if (activity.mMediaPlayerService != null)
        {
          boolean playingThisPlaylist = activity.mPlaylist.isSamePlaylist(activity.mMediaPlayerService.getPlaylist());
          // currentTrack is the service's current item only when the service holds this playlist.
          AudioItem currentTrack = playingThisPlaylist ? activity.mMediaPlayerService.getCurrentItem() : AudioItem.empty();
          int count = activity.mPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.mPlaylist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              boolean currentTrackOnPlayer = item.isSameItem(currentTrack);
              if (activity.mCacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
                // A pinned item whose file is gone is marked incomplete; an unpinned DOWNLOADED
                // item is marked complete when its file exists and reset to NONE when not.
                if (cacheItem.pinned)
                {
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)))
                  {
                    activity.mCacheService.setComplete(url, false);
                    downloadedRefreshNeeded = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))
                    activity.mCacheService.setComplete(url, true);
                  else
                    activity.mCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  downloadedRefreshNeeded = true;
                }
                CacheItem.CacheState currentStatus = cacheItem.state;
                // With auto download on, queued downloadable non-stream items are queued again; a
                // row still marked PLAYING or STREAMING that is not the player's current track on
                // this playlist becomes STOPPED.
                if (resumeQueued && currentStatus == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.mCacheService.queueDownload(item.url);
                }
                else if ((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING)
                        && (!playingThisPlaylist || !currentTrackOnPlayer))
                {
                  activity.mCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  downloadedRefreshNeeded = true;
                }
              }
              // The player's current row gets STREAMING or PLAYING while playing and PAUSED while
              // paused; in any other player state its status is left as it is.
              if (playingThisPlaylist && currentTrackOnPlayer)
              {
                CacheItem.CacheState newStatus;
                if (activity.mMediaPlayerService.isPlaying())
                {
                  if (activity.mMediaPlayerService.isStreaming())
                    newStatus = CacheItem.CacheState.STREAMING;
                  else
                    newStatus = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!activity.mMediaPlayerService.isPaused())
                    continue;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.mCacheService.setStatus(url, newStatus);
                downloadedRefreshNeeded = true;
              }
            }
          }
        }
        else
        {
          int count = activity.mPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.mPlaylist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              if (activity.mCacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
                if (cacheItem.pinned)
                {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))
                    continue;
                  activity.mCacheService.setComplete(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))
                    activity.mCacheService.setComplete(url, true);
                  else
                    activity.mCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                downloadedRefreshNeeded = true;
              }
            }
          }
        }
      }
      else if (activity.mPlaylist != null)
      {
        AudioCacheService service = activity.mCacheService;
      }
      return new Boolean(downloadedRefreshNeeded);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Runs on the UI thread and redraws the rows when any status changed and the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean downloadedRefreshNeeded = (Boolean) result;
      if (!isCancelled() && downloadedRefreshNeeded && activity.mRecyclerView != null)
      {
        RecyclerView.Adapter listAdapter = activity.mRecyclerView.getAdapter();
        if (listAdapter != null)
          listAdapter.notifyDataSetChanged();
      }
    }
  }
}
