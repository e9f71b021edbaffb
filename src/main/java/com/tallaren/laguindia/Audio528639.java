/*
 * Shows an audio playlist in a RecyclerView and controls a bound playback service and an audio
 * cache service, sending them commands as start-service intents and reading their state back
 * through local broadcasts. The playlist comes either straight from resource arrays or from a
 * playlist manager service, which loads or expands it and broadcasts the result; the result is
 * then merged with the player's copy. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters, so the service fields may be null. Shuffle and repeat
 * modes persist in shared preferences. Row menus set sounds, share tracks, show track info or
 * manage caching.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

public class Audio528639 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener {

    /**
     * Set up in onCreate. refreshPlaylistView attaches the adapter later, and many handlers call
     * getAdapter and notifyDataSetChanged to redraw rows after a state change, so each of them
     * checks the adapter for null first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is null until it is built from resources in onCreate or
     * delivered by a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. When the player connects
     * holding the same playlist, this field is replaced by the player's own instance, so mode and
     * cursor changes made here then apply to both.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy. It stays set
     * after onStop unbinds, so every use checks it for null or goes through
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Only read here, as the source id passed to AdConfig.getAppName when share text falls back to
     * the app name.
     */
    int activeSourceId = -1;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so a second
     * onStart does not bind again while a bind is still in flight. onStop unbinds when either flag
     * is set, and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingTask;
    /**
     * The running cache sync, if any. startCacheSync starts a new one only when this is null,
     * cancelled or finished, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager, so only
     * in-process broadcasts reach them. onStart creates the missing ones and onStop unregisters
     * and nulls them.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing behind the previous one.
     */
    private Toast toast = null;

    private boolean retainingInstance;
    /**
     * Remembers a refresh spinner that was asked for before the options menu existed.
     * onCreateOptionsMenu starts it once the refresh item is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * True for expandable playlists, which keeps the refresh action in the options menu. It is
     * saved and restored with the instance state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
     * permission; -1 in either means nothing is pending. They carry the request across the
     * permission dialog or the system settings screen and are reset once it is handled or
     * declined.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Track info dialog state. The strings are what dialog 2 displays; fillTrackInfo fills them,
     * and they are saved with the instance state so a recreated activity can show them again.
     * gettingTrackInfo is the item whose info is still being fetched behind progress dialog 3.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfo;
    /**
     * The background fetch feeding dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isNewHtml; on a match, dialog 3 shows empty metadata
     * instead of starting a stream fetch. It is volatile, so a write from any thread is seen by
     * reads on the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * The last text put in the track title view. It is saved with the instance state and compared
     * with the no_track string to tell whether a real title is showing.
     */
    private String statusText;

    private static boolean defaultFlag = true;

    /**
     * Colour for the control-bar icons and times, set by applyThemeColors. tintColor is used for
     * the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Background colour of the controls bar, taken from onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * Static, so one helper is shared by every instance of this screen; it answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * These flags gate both the context menu entries and their handlers. The share menu flag
     * decides whether the toolbar share action is kept or removed.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is played once, either when the
     * player connects or when the playlist view refreshes, whichever finds both ready, and is then
     * reset to -1. autoPlayPending asks for track 0 in the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private int displayRotation = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when the saved state had the info dialog open or an info fetch in progress. Either
        // case sets the playlist load's maximum age to 0 below.
        boolean showingInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio528639_activity_title);

        // The stub is inflated with NO_ID, so the inflated layout keeps the ids from
        // music_controls. findViewById(R.id.play) and the other lookups below depend on this.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View ctlView = stub.inflate();
            if (ctlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control that exists in the inflated layout sends its clicks to onClick, which
        // dispatches on the view id. Controls missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads back what onSaveInstanceState wrote, under the same keys. A restored status text
        // is shown again at once so the title does not flash empty.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        // AutoPlayTrack names a track to start once both the playlist and the player are ready.
        Intent data = getIntent();
        if (data != null) {
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager service is not loading, an expandable playlist is requested from it as
        // the saved JSON file, and any other playlist is built here from the resource arrays.
        // While the manager is already loading, as after a recreation, the result will arrive as a
        // broadcast, so only the flags are recomputed.
        if (!Audio528639_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio528639_track_types, R.array.Audio528639_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 hours. With the info dialog showing or pending, the maximum
                // age passed to the manager becomes 0.
                long maxAge = 86400000L;
                if ((showingTrackInfo) || (showingInfo)) {
                    maxAge = 0L;
                }

                Intent loadPlaylist = new Intent("com.tallaren.laguindia.Audio528639.PlaylistManager.action.LOAD",
                        null, this, Audio528639_PlaylistManager.class);

                loadPlaylist.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME",
                        "Audio528639_playlist.json");
                loadPlaylist.putExtra("com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadPlaylist);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays, with
                // the stored shuffle and repeat modes, and the list shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio528639/playlist_969134_547916_528639";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio528639_track_files, R.array.Audio528639_track_titles,
                        R.array.Audio528639_track_descriptions, R.array.Audio528639_track_types);
                resourceExpander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Restored state already holds these flags, so only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio528639_track_types, R.array.Audio528639_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion that is already running gets its spinner back; updateRefreshItem defers
            // it if the menu does not exist yet.
            if (Audio528639_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme; onToolbarSwatchReady
        // later reapplies the colours with the swatch's accent.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Share is always shown as an action. Refresh appears only for
     * playlists that can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item can
            // be found.
            if (this.startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu shuffleMenu;
        MenuItem shuffleItem;
        SubMenu repeatMenu;

        // The submenu entries that match the stored modes are checked each time the menu opens, so
        // changes made with the control-bar buttons show up here too.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // Shuffle changes are also passed on to the base class.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            // Repeat changes are consumed only when there is a playlist. Without one, the item
            // goes to the base class and the mode is not changed.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // isPlayingCurrentPlaylist is true only with a non-null service, so the
                // getCurrentItem call after it always has a service. The list scrolls to the
                // player's current index.
                if (isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                // The share text prefers the player's now-playing text plus the current item's
                // URL: text T and URL U give listening_to(T), a space, then U. With no track in
                // the player it uses the local playlist's current item, and when that leaves
                // nothing, the app name.
                String nowPlaying = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && (nowPlayingItem.hasUrl())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + nowPlayingItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AdConfig.getAppName(this, activeSourceId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position and current track are saved first, so that
                // refreshPlaylistView can scroll back to the same row after the expanded playlist
                // arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            // 50 is the request code that requestWriteSettingsPermission uses. On return from the
            // system write-settings screen, the pending save resumes if the grant is now held;
            // otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestIndex != -1)) {
                        saveAsSound(pendingRequestCode, pendingRequestIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track index as their item id and the action as their group id,
        // matching how onCreateRowContextMenu adds them. An id of -1 is not a track row and goes
        // to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem ai;
        Intent loadService;
        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Writing system
            // settings needs a separate grant, so without it the user goes through
            // requestWriteSettingsPermission, and onActivityResult resumes the save.
            case 1:
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        saveAsSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Shares one row's text; an empty build falls back to the app name, and a missing
                // playlist or item gives an error toast instead.
                if (shareOptionEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            String text = buildNowPlayingText(ai);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AdConfig.getAppName(this, activeSourceId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Group 6 records the item and opens progress dialog 3. onPrepareDialog for that
                // id starts the fetch, which later calls showTrackInfo.
                if (playlist == null) break;
                ai = playlist.getItem(trackIndex);
                if (ai == null) break;
                ai.type.isLiveStream();
                gettingTrackInfo = ai;
                showDialog(3);
                break;
            case 11: {
                if (playlist == null) break;
                ai = playlist.getItem(trackIndex);
                if (ai == null) break;
                // Only downloadable, non-live items are downloaded; anything else is ignored.
                if ((!ai.isDownloadable()) || (ai.type.isLiveStream())) break;
                // Each PendingIntent gets its own request code from RequestCodes.next. Extras do
                // not count when PendingIntents are matched, so reusing a code for an intent with
                // the same action and component would, with flags 0, return the older intent
                // carrying the previous track's extras.
                int loadRequestCode = RequestCodes.next();
                Playlist playlistCopy = playlist;
                String name = ai.title;

                Intent playIntent = new Intent("com.tallaren.laguindia.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
                if (playlistCopy != null) {
                    playIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_ID", playlistCopy.id);
                }

                playIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio528639_PlaylistManager.getActionPrefix());
                if ((name != null) && (!name.isEmpty())) {
                    playIntent.putExtra("com.tallaren.laguindia.extra.TITLE", name);
                }
                String loadFilename = "Audio528639_playlist.json";
                // The playlist load intent travels inside the play intent as a PendingIntent
                // extra, beside the track index, playlist id and manager prefix.
                loadService = Audio528639_PlaylistManager.createLoadIntent(this, loadFilename);
                playIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadService, 0));

                PendingIntent autoPlayIntent = PendingIntent.getService(this, loadRequestCode, playIntent, 0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // When the cache service is bound, the download starts directly and is given the
                // play intent to fire. Otherwise the same request goes out as a DOWNLOAD intent
                // with the autoplay flag and intent as extras.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(ai.url, false, true, autoPlayIntent);
                } else {
                    Intent downloadService = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.tallaren.laguindia.extra.FROM_URI", ai.url);
                    downloadService.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", true);
                    downloadService.putExtra("com.tallaren.laguindia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadService);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 12:
                if (playlist == null) break;
                ai = playlist.getItem(trackIndex);
                if (ai == null) break;
                if ((!ai.isDownloadable()) || (ai.type.isLiveStream())) break;
                // Queues the file without autoplay, directly or through a DOWNLOAD intent when the
                // cache service is not bound.
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(ai.url);
                } else {
                    loadService = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    loadService.putExtra("com.tallaren.laguindia.extra.FROM_URI", ai.url);
                    loadService.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", false);
                    startService(loadService);
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ((playlist == null) || (audioCacheService == null)) break;
                ai = playlist.getItem(trackIndex);
                if (ai == null) break;
                audioCacheService.cancelDownload(ai.url);
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // player holds. startIndex is reset and autoplay switched off before the command
                // is sent.
                if ((audioService == null) ||
                        (playlist == null) ||
                        (!playlist.isSamePlaylist(audioService.getPlaylist())) ||
                        (!playlist.isCurrentIndex(trackIndex))) break;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                loadService = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(loadService);
                break;
            case 17:
                if ((audioService == null) ||
                        (playlist == null) ||
                        (!playlist.isSamePlaylist(audioService.getPlaylist())) ||
                        (!playlist.isCurrentIndex(trackIndex))
                ) break;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                loadService = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(loadService);
                break;
            case 18:
                // Resets a track's saved position to 0. For the player's current track it also
                // seeks the player to the start. For any other track the cache service must be
                // bound, or nothing is changed and the rows are not redrawn.
                if ((audioService == null) || (playlist == null)) break;
                boolean modePlayback = false;
                if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(trackIndex))) {
                    modePlayback = true;
                }

                if (modePlayback) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    }
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    } else break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            case 19:
                if (playlist == null) break;
                ai = playlist.getItem(trackIndex);
                if (ai == null) break;
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(ai.url);
                } else {
                    loadService = new Intent("com.tallaren.laguindia.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    loadService.putExtra("com.tallaren.laguindia.extra.FROM_URI", ai.url);
                    startService(loadService);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int viewId) {
        // Rows outside the playlist get no menu. Only the info, sound and share entries are added
        // here. The ringtone entry also needs a phone radio, the same check setAsSound makes
        // before setting a ringtone.
        if ((playlist == null) || (!playlist.isValidIndex(viewId))) {
            return;
        }
        AudioItem item = playlist.getItem(viewId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneOptionEnabled) {
            if (hasPhoneService()) {
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationOptionEnabled) {
            menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmOptionEnabled) {
            menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareOptionEnabled) {
            menu.add(4, viewId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            // The local playlist is handed to the player before play, so playback starts from this
            // list's current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();

                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the player holds this playlist, prev and next are sent to it as commands.
            // Otherwise only the local cursor moves, and the rows are redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String str = getString(R.string.error_no_playlist);
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                String str = getString(R.string.error_no_playlist);
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those read in onCreate.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the info dialog is
        // showing; otherwise the key is not written and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player once. Each receiver is registered only if
     * onStop has cleared it, so repeated starts never register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // The START intent binds with BIND_AUTO_CREATE. serviceBinding is set first so a repeated
        // onStart before the connection callback does not bind twice.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            intent = new Intent("com.tallaren.laguindia.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent; cacheConnection sets cacheServiceBound
        // once it connects.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.broadcast.STATE_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.SetRingtoneService" +
                    ".RINGTONE_SET");
            filter.addAction("com.tallaren.laguindia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.Audio528639" +
                    ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tallaren.laguindia.Audio528639" +
                    ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallaren.laguindia.Audio528639" +
                    ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallaren.laguindia.Audio528639" +
                    ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallaren.laguindia.Audio528639" +
                    ".PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Draws the controls from whatever service state is already known; playerConnection draws
        // them again once the player connects.
        refreshPlayerControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and current track each time the screen leaves the foreground,
        // for refreshPlaylistView to restore.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back through the manager unless a save is already
        // running.
        if ((playlistExpandable) && (!Audio528639_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // The sync is cancelled along with the bindings, and its loop checks isCancelled on each
        // track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached views are dropped so that setTrackTitle and refreshPlayerControls look them
        // up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled so its listener does not open dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528639_activity_title);
    }


    private void saveAsSound(int soundType, int index) {
        boolean okToWrite = true;
        // The pending pair is recorded first: the storage permission request uses soundType as its
        // request code, and onRequestPermissionsResult reads the track index back from
        // pendingRequestIndex.
        pendingRequestCode = soundType;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made from the dialog's OK button;
            // cancel, back or an outside touch clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio528639.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, soundType);
            }
            okToWrite = false;
        }
        // With the storage permission already held, the sound is set now and the pending pair
        // cleared.
        if (okToWrite) {
            switch (soundType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingRequestIndex = index;
        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page for this package's write-settings grant;
                                // its result returns to onActivityResult with code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.tallaren.laguindia"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };

        showConfirmDialog(msg, listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types saveAsSound used as request codes, and a grant sets the
        // sound for the pending index. An empty grant array, as when the request is cancelled,
        // sets nothing. The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int base, int accent) {
        // A base of -1 means no swatch colour, and the controls keep their background. The accent
        // is reapplied in every case, and -1 there makes applyThemeColors fall back to the toolbar
        // theme.
        if (base != -1) {
            swatchColor = base;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    /**
     * Builds share text for one item. A title with metadata becomes title (artist, album, year)
     * using only the parts present, then a space and the URL when the item has one: title Song,
     * album Live and URL U give Song (Live) U. Without a title the URL alone is used. The result
     * is passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    String metadata = title + " (";
                    if (hasArtist) {
                        metadata = metadata + artist;
                        if (hasAlbum) {
                            metadata = metadata + ", " + album;
                        }
                        if (hasYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata = metadata + album;
                        if (hasYear) {
                            metadata = metadata + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        metadata = metadata + year;
                    }
                    title = metadata + ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                nowPlaying = title;
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private void mergePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist.
        if ((audioService == null) || (newPlaylist == null)) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkIntegrity();
            // When the player's list differs from the shown one, the new list is merged only if it
            // is the same playlist as the player's; a different playlist leaves the player
            // untouched.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The player's index is kept only if the item there is the one actually playing.
                // Otherwise the playing item is looked up in the new list, first as an item and
                // then by URL, with -1 meaning not found.
                int nowPlaying = servicePlaylist.getCurrentIndex();
                if ((nowPlaying == -1) ||
                        (!AudioItem.same(servicePlaylist.getItem(nowPlaying), audioService.getCurrentItem()))) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        nowPlaying = newPlaylist.indexOf(audioItem);
                        if (nowPlaying == -1) {
                            nowPlaying = newPlaylist.indexOfUrl(audioItem.url);
                        }
                    }
                    else {
                        nowPlaying = -1;
                    }
                }

                // A not-found -1 is not valid, so the new list keeps its own current index.
                if (newPlaylist.isValidIndex(nowPlaying)) {
                    newPlaylist.setCurrentIndex(nowPlaying);
                }
            }
            // The player's state is carried over to the new list before it is handed to the
            // player; with no list in the player, the new list is handed over as it is.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void applyThemeColors(int defaultTheme) {
        // -1 takes the accent from the toolbar theme's primary text colour. A theme id of 0 leaves
        // the previous accent in place.
        if (defaultTheme == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Resources.Theme theme = ThemeUtils.getTheme(this, toolbarTheme);

                accentColor = ThemeUtils.getPrimaryTextColor(theme);
            }
        } else {
            accentColor = defaultTheme;
        }
        tintColor = accentColor;

        // The tint is the theme's secondary colour, falling back to the accent when there is no
        // toolbar theme.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme theme = ThemeUtils.getTheme(this, toolbarTheme);
            tintColor = ThemeUtils.getSecondaryColor(theme, accentColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a phone radio. Each failure shows a toast and stops.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            String typeName = getSoundTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(index)) {
            selectedItem = playlist.getItem(index);
        }
        if (selectedItem == null) {
            String msg = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isLiveStream()) {
            String typeName = getSoundTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        boolean hasPhoneService = hasPhoneService();
        // Notification and alarm sounds are still allowed
        // without a phone radio.
        if ((!hasPhoneService) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        // The service does the work and reports back with a RINGTONE_SET or ERROR local broadcast.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_ITEM", selectedItem);
        serviceIntent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.tallaren.laguindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * True only with a service holding the same playlist as this screen, by the playlist's own
     * isSamePlaylist test; callers rely on this to use audioService without their own null check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean sameList = false;

        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            sameList = true;
        }
        return sameList;
    }

    /**
     * The stored preference decides, defaulting to OFF when none is stored. The playlist, then the
     * player, then OFF are consulted only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String playModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the player and the local playlist, updates the icon, and commits it to
     * preferences so that getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String playModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(playModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The local list is shuffled at once. The player's list gets the mode too, but is shuffled
     * separately only when there is no local list or the player's list does not hold the same
     * tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        Playlist mediaPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            mediaPlaylist = audioService.getPlaylist();
        }
        if (mediaPlaylist != null) {
            mediaPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || (!mediaPlaylist.hasSameTracks(playlist)))) {
                mediaPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleItem = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleItem != null) {
            int color;
            Drawable drawable;
            // SHUFFLE keeps the current drawable in the accent colour; any other mode resets the
            // plain shuffle drawable in the tint colour.
            switch (shuffleMode) {
                case SHUFFLE:
                    color = this.accentColor;
                    shuffleItem.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleItem.setImageDrawable(drawable);
                    color = this.tintColor;
                    shuffleItem.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleItem.setImageDrawable(drawable);
                    shuffleItem.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView actionItem = (ImageView) findViewById(R.id.indicator_repeat);
        if (actionItem != null) {
            int color;
            Drawable drawable;
            // ONE_TRACK swaps in the repeat-one drawable, and every other mode shows the plain
            // repeat drawable. The final colour filter is the accent for ALL_TRACKS and ONE_TRACK
            // and the tint otherwise.
            switch (mode) {
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    actionItem.setImageDrawable(drawable);
                    actionItem.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    actionItem.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    actionItem.setImageDrawable(drawable);
                    color = this.accentColor;
                    actionItem.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    actionItem.setImageDrawable(drawable);
                    color = this.tintColor;
                    actionItem.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    actionItem.setImageDrawable(drawable);
                    actionItem.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes, after the player connects or a new playlist
     * arrives.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE counts as
     * having no phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = false;
        if ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Removes the spinner and cancels any deferred one, so a later menu build does not start it
     * again.
     */
    private void stopRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * One named preference file holds the shuffle and repeat modes. It is separate from
     * getPreferences, which is private to this activity and holds the scroll and track position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.tallaren.laguindia.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Asks the cache service for the local path of a source and checks that the file exists. It
     * returns false when the service is not bound or the path is empty.
     */
    private boolean isFileCached(String absPath) {
        boolean cached = false;
        if (audioCacheService != null) {
            if ((absPath != null) && (absPath.length() > 0)) {
                String filename = audioCacheService.getFilePath(absPath);
                File cachedFile = new File(filename);
                if (cachedFile.exists()) {
                    cached = true;
                }
            }
        }
        return cached;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before onCreateOptionsMenu runs, refreshItem is null, so the flag becomes true and the menu
     * starts the spinner when it is built. Once the item exists the spinner starts now and the
     * flag is false.
     */
    void updateRefreshItem() {
        boolean progressShown = false;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            progressShown = true;
        }
        this.startProgressWhenReady = !progressShown;
    }

    /**
     * The first completely visible row is stored as listIndex. When no row is completely visible,
     * as with an empty list, -1 is stored as 0.
     */
    void savePlaybackState() {
        int firstVisible;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1 ) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTotalTime(String totalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * The text is recorded in statusText even when no title view can be found, so it still
     * survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    /**
     * Puts the seek bar and elapsed time back to 0:00 after a stop.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Before Android M there is no separate write-settings grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the current time visible, since the blinker may stop on an invisible phase. It does
     * nothing before the time view has been looked up.
     */
    void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String messageStr,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(messageStr);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Pause shows only while this screen's playlist is playing. While another playlist plays, this
     * screen still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enabled = false;
        if ((isPlaying) && (isPlayingCurrentPlaylist())) {
            enabled = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager receives a fresh playlist through its static setter and the resource ids as
     * extras, with a request to save after expanding. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tallaren.laguindia.Audio528639.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio528639_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio528639/playlist_969134_547916_528639";
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio528639_PlaylistManager.setCurrentPlaylist(expander.build());


        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio528639_track_files);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio528639_track_titles);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528639_track_descriptions);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528639_track_types);

        String filename = "Audio528639_playlist.json";
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        updateRefreshItem();
    }

    /**
     * The playlist reaches the manager through its static current playlist rather than the intent,
     * so it must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tallaren.laguindia.Audio528639.PlaylistManager.action.SAVE",
                null, this, Audio528639_PlaylistManager.class);

        String filename = "Audio528639_playlist.json";
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME",
                filename);
        Audio528639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches a new adapter or swaps the playlist into the existing one, then scrolls to the row
     * saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio528639));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstVisible = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }
            if ((playlist != null) && (audioService != null)) {
                // A requested track plays only if the player is stopped, or paused on a different
                // playlist, so it never interrupts a paused session of this same list or anything
                // playing. The request is used up either way.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * With stream metadata the title gets the current song two line breaks below it; item Radio
     * with song S gives Radio, a blank line, then S. The shoutcast block lists status, listeners,
     * peak, maximum and bitrate, one per line. Without metadata only the title and description are
     * kept; artist, album and year are cleared each time.
     */
    private void fillTrackInfo(AudioItem item, AudioData metadata) {
        String shoutcast = "";
        String lf = System.getProperty("line.separator");

        if ((metadata != null) && (metadata != AudioData.empty())) {
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + lf + lf + metadata.getSongTitle() : item.title;

            boolean online = metadata.status != 0;
            String onlineStatus = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = onlineStatus +
                    lf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    lf + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lf + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lf + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The dialog swap is posted to the main-thread handler, so it runs on the UI thread whichever
     * thread calls this. It closes progress dialog 3 and opens dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final AudioData metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio528639.this.removeDialog(3);
                    Audio528639.this.fillTrackInfo(item, metadata);
                    Audio528639.this.trackInfoScrollY = 0;
                    Audio528639.this.showingTrackInfo = true;
                    Audio528639.this.showDialog(2);
                    Audio528639.this.isNewHtml(item.url);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * When the player holds this playlist, the seek bar is enabled and filled from its duration
     * and position, the title comes from the player unless a real title is already shown, polling
     * starts if it is playing, and a seek listener is attached. Otherwise, including before the
     * service connects, everything resets to no_track and 0:00.
     */
    private void refreshPlayerControls() {
        boolean samePlaylist = false;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                samePlaylist = isPlayingCurrentPlaylist();
                if (samePlaylist) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        if ((trackTitleView == null) || (statusText == null) ||
                                (statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int currentPosition = audioService.getPosition();
                        String currentPositionText = "";
                        // A position or duration of -1 from the player is shown as 0:00.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            currentPositionText = TimeFormatter.format(currentPosition);
                        } else {
                            seekBar.setProgress(0);
                            currentPositionText = "0:00";
                        }
                        setCurrentTime(currentPositionText);
                        String totalPositionText = "";
                        int totalPosition = audioService.getDuration();
                        if (totalPosition != -1) {
                            totalPositionText = TimeFormatter.format(totalPosition);
                        } else {
                            totalPositionText = "0:00";
                        }
                        setTotalTime(totalPositionText);
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only when the player holds this playlist;
                            // the time label follows the thumb either way.
                            if ((!fromUser) || (audioService == null)) return;
                            boolean playingCurrent = isPlayingCurrentPlaylist();
                            if (playingCurrent) {
                                audioService.seekTo(progress);
                            }
                            String progressText = TimeFormatter.format(progress);
                            setCurrentTime(progressText);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    };

                    seekBar.setOnSeekBarChangeListener(listener);

                    updatePlayPauseButtons(audioService.isPlaying());
                    return;
                }
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Names the sound type for toasts; any type other than the three RingtoneManager constants
     * throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Moves the local cursor, hands the whole playlist to the player and sends play for that
     * index. The item is read through the adapter, so nothing plays before the adapter exists or
     * without a service.
     */
    private void playTrack(int autoPlayTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(autoPlayTrack);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)((PlaylistAdapter)adapter).getItem(autoPlayTrack);
        }

        if (item != null) {
            if ((audioService != null)) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
            } else {
                return;
            }

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", autoPlayTrack);

            startService(intent);

            trackTitleView = null;
            // If the player is not bound yet, the play intent is reused to bind, and the
            // connection callback then redraws the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Reconciles the cache's per-track states with the disk and the player. For each cached track,
     * a pinned entry whose file is missing, or with caching off, is marked incomplete, and an
     * unpinned DOWNLOADED entry becomes complete or NONE. With a player bound, queued entries are
     * requeued when auto-download is on, a PLAYING or STREAMING non-current track becomes STOPPED,
     * and the current track gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio528639 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            AudioItem current;
            CacheItem.CacheState state;

            boolean changed = false;
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                boolean keepCachedFiles = CachePrefs.isCachingEnabled();
                boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist, nowPlaying is the empty item and no
                    // row counts as current.
                    AudioItem nowPlaying = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancel from onStop or
                    // startCacheSync ends the walk early.
                    for (int i = 0; (!isCancelled()) && (i < count); i++) {
                        current = activity.playlist.getItem(i);
                        if (current != null) {
                            String source = current.url;
                            boolean isCurrent = current.isSameItem(nowPlaying);
                            boolean hasItem = activity.audioCacheService.hasItem(source);
                            if (hasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                if (cacheItem.pinned) {
                                    boolean fileCached = (keepCachedFiles && activity.isFileCached(cacheItem.filePath));
                                    if (!fileCached) {
                                        activity.audioCacheService.setComplete(source, false);
                                        changed = true;
                                    }
                                } else {
                                    state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileCached = (keepCachedFiles && activity.isFileCached(cacheItem.filePath));
                                        if (fileCached) {
                                            activity.audioCacheService.setComplete(source, true);
                                        } else {
                                            activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                state = cacheItem.state;
                                if ((queueDownloads) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((current.isDownloadable()) && (!current.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(current.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!currentPlaylist) || (!isCurrent)) {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if ((currentPlaylist) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the disk checks are done.
                    int count = activity.playlist.size();
                    for (int i = 0; (!isCancelled()) && (i < count); i++) {
                        current = activity.playlist.getItem(i);
                        if (current != null) {
                            String source = current.url;
                            boolean hasItem = activity.audioCacheService.hasItem(source);
                            if (hasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                boolean fileCached;
                                if (cacheItem.pinned) {
                                    fileCached = (keepCachedFiles && activity.isFileCached(cacheItem.filePath));
                                    if (!fileCached) {
                                        activity.audioCacheService.setComplete(source, false);
                                        changed = true;
                                    }
                                } else {
                                    state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        fileCached = (keepCachedFiles && activity.isFileCached(cacheItem.filePath));
                                        if (fileCached) {
                                            activity.audioCacheService.setComplete(source, true);
                                        } else {
                                            activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reports whether any state was written, so onPostExecute redraws only when something
            // changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task does not redraw, even if it wrote changes before stopping.
            if ((!isCancelled()) && (changed)) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick flips the current-time view's visibility, making the elapsed time blink while
     * paused; the timing of the ticks belongs to Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player's position once a second while it is playing and stops rescheduling when it
     * is not. refreshPlayerControls starts it, and a null seekBar after onStop also ends the
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                String currentPositionText = "";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentPositionText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    currentPositionText = "0:00";
                }
                setCurrentTime(currentPositionText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Takes the service from the binder's reference, points it at the shared cache file, preloads
     * this screen's own cache file, and then starts a sync.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio528639" + "_cache.dat");
            startCacheSync(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Dialog 2 is the track info view, inflated into trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach it. Dialog 3 is the indeterminate progress shown during a
     * fetch; cancelling it stops the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, so dialog 2 is refilled from the track info fields each time and
     * dialog 3 starts a new fetch each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        View artistLine;
        TextView artistText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descHeading;
        View descLine;
        TextView descText;
        switch (id) {
            case 2:
                TextView titleText;

                // Each section's heading, divider line and text are shown only when the matching
                // field is non-empty, and hidden otherwise.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    descHeading = trackInfoView.findViewById(R.id.description_heading);
                    descLine = trackInfoView.findViewById(R.id.description_line);
                    descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring trackInfoScrollY: 0 after a fresh fetch, or the saved
                            // value after recreation.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem trackItem = gettingTrackInfo;
                // With no item there is nothing to fetch, so the progress dialog is removed on a
                // later main-loop turn rather than while it is being prepared.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams fetch stream metadata unless the URL matches lastBadHtml; on a
                // match, the info shows at once with empty metadata.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.url)) {
                        gettingTrackInfo = trackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio528639StreamInfoListener(this, trackItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { trackItem.url });
                    } else {
                        showTrackInfo(trackItem, AudioData.empty());
                    }
                    break;
                }
                gettingTrackInfo = trackItem;
                // Assets are opened here as file descriptors and read by AssetInfoTask; an
                // IOException clears the fetch and posts the error runnable. Other items are read
                // from their URL by LocalInfoTask.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio528639TrackInfoListener(this, trackItem));
                    trackInfoTask = assetTask;
                    try {
                        String absPath = trackItem.url;
                        String assetsFolder = playlist != null ? playlist.folder : null;
                        // Asset paths are resolved relative to the playlist's folder when one is
                        // set, and to the assets' root while the playlist is still loading.
                        if ((assetsFolder != null) && (!"".equals(assetsFolder))) {
                            absPath = assetsFolder + "/" + absPath;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(absPath);
                        assetTask.execute(new AssetFileDescriptor[] { fd });
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio528639ErrorRunnable(this));
                        }
                    }
                    break;
                }
                LocalInfoTask fileTask = new LocalInfoTask(new Audio528639TrackInfoListener(this, trackItem));
                trackInfoTask = fileTask;
                fileTask.execute(new String[] { trackItem.url });
                break;
            default:
                break;
        }
    }

    @Override
    public void onRowClick(int index) {
        // Negative indexes, which are not playlist rows, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private ServiceConnection playerConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the controls are redrawn, and the time blinks if this playlist is paused.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() ==
                    AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            // An empty player receives this playlist. A player already holding the same playlist
            // lends its instance to this screen and the adapter, so both share one object. Any
            // pending autoplay then runs.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                    if (dataAdapter != null) {
                        ((PlaylistAdapter)dataAdapter).setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * Handles the playlist manager's results. A loaded or expanded list takes the stored modes, is
     * merged with the player's list and shown; a loaded list is also saved back and the controls
     * redrawn, while an expanded one ends the spinner. A failed load falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallaren.laguindia.Audio528639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed against the old list before it is replaced. It is true
                // when the player has no list or the same one, and the player is then given the
                // new list.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio528639_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() ==
                            AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.tallaren.laguindia.Audio528639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.tallaren.laguindia.Audio528639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio528639_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshItem();
            } else if ("com.tallaren.laguindia.Audio528639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.tallaren.laguindia.Audio528639.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.tallaren.laguindia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has a visible effect here: it ends the
                            // refresh spinner.
                            stopRefreshItem();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the player does not hold this screen's playlist.
            boolean isCurrentPlaylistPlaying = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylistPlaying) {
                return;
            }
            if ("com.tallaren.laguindia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.tallaren.laguindia.extra.STATE");
                intent.getIntExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                // Preparing and Playing show pause, Stopped and Paused show play; only Paused
                // starts the blinking, and the other states stop it.
                switch (playerState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is cleared, unless the no_track text is showing.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // A new player state restarts the cache sync, so row states follow the player.
                startCacheSync(true);
                RecyclerView.Adapter adapterToUpdate = recyclerView.getAdapter();
                if (adapterToUpdate != null) {
                    adapterToUpdate.notifyDataSetChanged();
                }
            } else if ("com.tallaren.laguindia.broadcast.POSITION_CHANGED".equals(action))  {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.tallaren.laguindia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTime(positionText);
                }
            } else if ("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.tallaren.laguindia.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    // A now-playing text that arrives after a stop is blanked, unless the no_track
                    // text is showing; an empty or missing text shows no_track.
                    if ((audioService != null) && (audioService.getPlayerState() ==
                            AudioService.PlayerState.Stopped) && (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.tallaren.laguindia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.tallaren.laguindia.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.tallaren.laguindia.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallaren.laguindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.tallaren.laguindia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A sync already under way is not started again, so the status writes of a sync do not set off
     * another one; a new player state replaces it.
     */
    void startCacheSync(boolean again) {
        // again cancels the running task first, so the check below lets a fresh one start; with
        // false a running sync is left alone.
        if (again && cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        if (audioCacheService != null && (cacheSyncTask == null || cacheSyncTask.isCancelled()
                || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * A change in the cache syncs the rows with it and redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows are redrawn now with the current cache data, and again by the sync if it
            // changes anything.
            startCacheSync(false);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
