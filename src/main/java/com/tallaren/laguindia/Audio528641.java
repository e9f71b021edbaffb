/*
 * Runs a screen that plays one fixed playlist and mirrors the player's state. It gets the playlist
 * in one of two ways: it builds it straight from resource arrays, or it asks
 * Audio528641_PlaylistManager to load or expand it and waits for a local broadcast. It shows the
 * tracks in a RecyclerView and sends play, pause, seek, previous and next requests to
 * AudioService, as startService intents or direct calls. State comes back through local
 * broadcasts: player events update the seek bar, time labels and title; playlist broadcasts
 * replace the list and hand it back to the service; cache broadcasts start CacheSyncTask, which
 * matches each track's cache record to the files and the play state. Services are bound and
 * receivers registered in onStart and all are released in onStop, so broadcast handling happens
 * only between those calls.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.tallaren.laguindia.AudioService.PlayerState;
import com.tallaren.laguindia.CacheItem.CacheState;
import com.tallaren.laguindia.Playlist.AdvanceReason;
import com.tallaren.laguindia.Playlist.PlaylistExpander;
import com.tallaren.laguindia.Playlist.PlaylistAutoMode;
import com.tallaren.laguindia.Playlist.RepeatMode;
import com.tallaren.laguindia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one fixed playlist. It shows the tracks in a RecyclerView and has play, pause,
 * previous, next, shuffle and repeat controls. It binds to AudioService and listens to it, to the
 * playlist manager and to the ringtone service through local broadcasts. Shuffle and repeat modes
 * persist in getPrefs(); the list scroll position persists in getPreferences().
 */
public class Audio528641 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener {
    /**
     * Shared by every instance of this screen; only isParentReachable consults it.
     */
    static private AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    static private boolean defaultFlag = true;

    /**
     * A sync already under way is not started again, so the status writes of a sync do not set off
     * another one; a new player state replaces it.
     */
    void startCacheSync(boolean again) {
        // With again true, the running sync is cancelled first. Its loop checks isCancelled before
        // each track and stops there, and the cancelled state then lets the check below start a
        // fresh task.
        if (again && cacheTask != null) {
            cacheTask.cancel(true);
        }

        // A new task starts only while the cache service is bound, and only when no task exists,
        // the old one was cancelled, or it has finished. An AsyncTask object can execute once
        // only, so every run needs a new CacheSyncTask.
        if (audioCacheService != null && (cacheTask == null || cacheTask.isCancelled()
                || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

    /**
     * A change in the cache syncs the rows with it and redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // False lets a sync already in progress carry on instead of restarting. The redraw
            // below shows what the cache service holds now, and the sync redraws again at its end
            // if it changed any record.
            startCacheSync(false);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Copies the player's broadcasts into the controls, but only while the service holds this
     * screen's playlist; broadcasts about any other playlist are dropped before their action is
     * read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.tallaren.laguindia.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.tallaren.laguindia.extra.STATE");
                intent.getIntExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for a name PlayerState does not have, so every
                // STATE_CHANGED sender must put a valid state name.
                PlayerState state = PlayerState.valueOf(sState);

                switch (state) {
                    // A track is loading: show its now-playing text, switch to the pause button,
                    // steady the time label and zero the bar and the elapsed time.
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
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }
                    // The elapsed-time label blinks while paused. Each blinker tick toggles its
                    // visibility, and stopBlinking in the other states leaves it visible again.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so a Stopped broadcast after a restart may arrive
                        // before refreshPlaybackUi has looked the bar up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it shows real text; a null status or the
                        // no-track text stays on screen.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Every state change restarts the cache sync, so the row marked as playing,
                // streaming or paused follows the player at once rather than after the old pass
                // ends.
                startCacheSync(true);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tallaren.laguindia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the bar's maximum, which refreshPlaybackUi
                // sets from getDuration; TimeFormatter turns it into label text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.tallaren.laguindia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.tallaren.laguindia.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no-track string. With the player stopped, a
                // real text is replaced by an empty title unless the screen already shows nothing
                // or no-track, as in the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    PlayerState state = audioService.getPlayerState();

                    if (state == PlayerState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.tallaren.laguindia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.tallaren.laguindia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.tallaren.laguindia.extra.ERROR_MESSAGE");

                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a failed load falls back to expanding, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, since isSamePlaylist is checked against
                // the old playlist. It is also true when the service has no playlist at all, so an
                // idle service receives the new list.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from the stored preferences rather than from the loaded file, so
                // the user's latest shuffle and repeat choices override whatever was saved with
                // the playlist.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio528641_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs while the service still holds its old list, so it can
                    // find the service's current track in the new one and carry the player state
                    // across.
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager so the file holds the
                    // current modes.
                    savePlaylist();

                    if (isPlaying) {
                        // Hands the new list over when the service was idle or already on this
                        // playlist, as computed before the replacement; startIndex is reset each
                        // time the service gets a list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi never starts the blinker, so a player paused on this
                    // playlist gets its blinking label back here.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was usable, so the tracks are built anew through the manager;
                // the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, without saving here, because
                // expandPlaylist asks the manager to save after expanding. The spinner stops
                // whether or not a playlist arrived.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio528641_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.tallaren.laguindia.PlaylistManager.extra.STATUS");

                if (sStatus != null) {
                    // valueOf throws for a name PlaylistStatus does not have; of the statuses,
                    // only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);

                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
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
     * Background pass that brings each track's cache record into line with the files on disk and
     * with the player's state. It returns Boolean true when any record was rewritten, so
     * onPostExecute redraws the rows once at the end instead of after each change.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;

            // With no playlist or no bound cache service there is nothing to compare, and the pass
            // returns false.
            if (playlist != null && audioCacheService != null) {
                // Both settings are read once, so every track in a pass is judged by the same
                // values.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean preloadEnabled = CachePrefs.isAutoDownloadEnabled();

                // With the player bound, play state is synced as well; without it, the second loop
                // checks only whether cached files are present.
                if (audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding. When false, currentItem is the empty item, so no track in the loop
                    // counts as current.
                    boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    AudioItem currentItem = (isPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size; i++) {
                        // Checked before each track so a cancel(true) from startCacheSync or
                        // onStop ends the pass soon; a cancelled task's result never reaches the
                        // adapter.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameItem(currentItem);

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                // A pinned record keeps its state. It is marked incomplete when
                                // caching is off or its file is missing, and this pass never marks
                                // it complete.
                                if (cacheItem.pinned) {
                                    boolean isComplete = (cachingEnabled && isCachedFile(cacheItem.filePath));

                                    if (isComplete == false) {
                                        // no file; mark as incomplete

                                        audioCacheService.setComplete(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean isComplete = (cachingEnabled && isCachedFile(cacheItem.filePath));

                                    // if there is a file, mark as ready,
                                    // otherwise mark as not cached

                                    if (isComplete) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    anyChanged = true;
                                }

                                CacheState state = cacheItem.state;

                                // QUEUED records are handed to the download queue only with
                                // auto-download on, and only for downloadable items that are not
                                // live streams.
                                if (preloadEnabled && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // queue download

                                        audioCacheService.queueDownload(item.url);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (isPlaying == false || isCurrent == false) {
                                        // no longer playing/streaming; set to stopped

                                        audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The current track's state is then taken from the player: STREAMING
                            // or PLAYING while it sounds, PAUSED when paused. In any other player
                            // state the track is skipped with continue. This step runs even for
                            // tracks with no cache record yet.
                            if (isPlaying && isCurrent) {
                                CacheState newState = CacheState.NONE;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                audioCacheService.setStatus(uri, newState);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file presence is compared, by the same pinned and
                    // DOWNLOADED rules as above.
                    int size = playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean isComplete = (cachingEnabled && isCachedFile(cacheItem.filePath));

                                    if (isComplete) {
                                    } else {
                                        audioCacheService.setComplete(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean isComplete = (cachingEnabled && isCachedFile(cacheItem.filePath));

                                    if (isComplete) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            // Boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;

            // Redraws only when the pass changed at least one record and the list view still
            // exists.
            if (!isCancelled()) {
                if (result.booleanValue() && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True from cacheConnection's connect callback until onStop unbinds; onStart binds only while
     * it is false.
     */
    private boolean cacheBound;

    private int lastRotation = -1;
    /**
     * Compared by isNewTrackUrl, and written to and read from the saved instance state under its
     * own key.
     */
    volatile String lastBadHtml;
    /**
     * The list this screen shows. It is null until onCreate builds it from resources, a manager
     * broadcast delivers it, or the service's own instance is adopted on connect.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    int sourceId = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingCallback;
    /**
     * True when the tracks must go through the playlist manager, as Playlist.isExpandable decides;
     * the playlist is then saved in onStop and ads resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Tint for play, pause, previous, next, the title and both time labels, set by
     * applyToolbarColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off.
     */
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Request to start the first track once playback can begin; onServiceConnected or
     * refreshPlaylistAdapter clears it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1. The first of
     * onServiceConnected or refreshPlaylistAdapter that can act on it resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection has not arrived yet. With serviceBound it keeps
     * onStart from binding twice and tells onStop that unbindService is needed.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and its track index, kept across
     * the permission dialogs and results; -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Switches for the row context menu and the share item of the options menu; they start true
     * and this class does not change them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Taken from the menu in onCreateOptionsMenu. It is null before the menu exists or when the
     * refresh item is removed; startRefreshAnimation then only records the request.
     */
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * One Toast reused for all mode messages, so quick toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle. It is compared with the no-track string to decide whether
     * the title may be overwritten or blanked, and is saved across recreation.
     */
    private String statusText;
    /**
     * Set when the activity is kept for a configuration change and cleared on the next onPause.
     */
    private boolean configChanging;

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Works out primaryColor and secondaryColor and tints the controls with them. A color of -1
     * means take the primary text color for the toolbar theme's background; if that theme
     * attribute does not resolve, the earlier primaryColor is kept. secondaryColor is primaryColor
     * adjusted against the theme background, or equal to it when there is no theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                int swatchColor = ThemeUtils.getThemeBackgroundColor(this, theme);
                color = ThemeUtils.getPrimaryTextColor(swatchColor);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            int swatchColor = ThemeUtils.getThemeBackgroundColor(this, theme);
            secondaryColor = ThemeUtils.getSecondaryColor(swatchColor, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN keeps each icon's shape and paints it in the given color.
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the secondary tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the primary tint while their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Tells whether the device can take calls, which decides if the ringtone item is offered.
     * PHONE_TYPE_NONE means a device without telephony; with no TelephonyManager at all the method
     * assumes a phone and returns true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            boolean isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

            return isPhone;
        }

        return true;
    }

    /**
     * Maps a RingtoneManager type to its label for toast messages. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeLabel(int type) {
        int resId = 0;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * True only for a non-null address that differs from lastBadHtml; a null address is never new.
     */
    private boolean isNewTrackUrl(String trackUrl) {
        boolean result = (trackUrl != null && !trackUrl.equals(lastBadHtml));

        return result;
    }

    /**
     * Resolves a cache record's file name to a path through the cache service and checks that the
     * file exists. Returns false while the service is unbound or the name is null or empty. The
     * background sync calls it, so it touches no views.
     */
    private boolean isCachedFile(String name) {
        if (audioCacheService != null && name != null && name.length() > 0) {
            String filePath = audioCacheService.getFilePath(name);

            return new File(filePath).exists();
        }

        return false;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or a touch
     * outside the dialog goes to onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onChoice, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onChoice)
                .setNegativeButton(android.R.string.cancel, onChoice)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Last step of setting a sound, reached after both permission checks. It needs mounted
     * external storage, a playlist, a valid index and an item that is not a live stream, and it
     * refuses ringtones on devices without telephony; each failure shows a long toast. The work
     * itself goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.tallaren.laguindia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Lowercases the type word and adds a suffix, giving audio_event.
     */
    private static String getEventName() {
        String s = "Audio";

        return s.toLowerCase() + "_event";
    }

    /**
     * Before API 23 the permission is granted at install time, so the answer is true; from M on it
     * is a special permission the user switches on in the system settings.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * First step of setting a sound when writing system settings is not allowed. It stores the
     * request, explains it, and on OK opens the system's write-settings screen for this package.
     * The answer comes back to onActivityResult as request code 50, which checks again and
     * continues with setSoundWithPermission; cancel or back clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.tallaren.laguindia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound: the storage write permission. Granted, it sends requestCode
     * 1, 2 or 3 to the ringtone, notification or alarm path and clears the stored request. Not
     * granted, it asks, first showing an explanation when the platform says one is due; the result
     * reaches onRequestPermissionsResult under the same code, which uses the stored track index.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean hasPermission = true;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }

        if (hasPermission == false) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed;
                                        // it was set on entry to this method.
                                        ActivityCompat.requestPermissions(
                                                Audio528641.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The codes match the context menu group ids 1, 2 and 3; any other code does nothing
            // but still clears the stored request.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The view is looked up on first use and kept; both time setters do nothing on a layout
     * without their view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private boolean blinkState = false;

    /**
     * Each tick swaps the elapsed-time label between visible and invisible; the tick interval
     * lives in Blinker. While the view is missing the phase is not flipped either.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );

    /**
     * Leaves the label visible, so stopping in the hidden phase does not hide the time. Nothing is
     * stopped while currentTimeView is still null.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Main-thread handler that track-info results and fallbacks are posted to.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays, moving the bar and the label. It posts
     * itself again only while isPlaying is true, so a pause or stop ends the loop. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds the share line: the title, then the non-empty artist, album and year in brackets
     * joined by commas, then the address when the item has one. Without a title it uses only the
     * address. For example title Song, artist Band, album Live and address u give "Song (Band,
     * Live) u", placed into the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                boolean isByArtist = (item.artist != null && item.artist.length() > 0);
                boolean isAlbum = (item.album != null && item.album.length() > 0);
                boolean isYear = (item.year != null && item.year.length() > 0);

                if (isByArtist || isAlbum || isYear) {
                    text += " (";

                    if (isByArtist) {
                        text += item.artist;

                        if (isAlbum) {
                            text += ", " + item.album;
                        }

                        if (isYear) {
                            text += ", " + item.year;
                        }
                    } else if (isAlbum) {
                        text += item.album;

                        if (isYear) {
                            text += ", " + item.year;
                        }
                    } else if (isYear) {
                        text += item.year;
                    }

                    text += ")";
                }

                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION from a row being removed, are ignored;
     * any other tap plays that track.
     */
    @Override
    public final void onRowClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every item stores the row index as its item id and
     * its action as the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected reads back. The ringtone item is added only on devices with telephony.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        } else if (playlist.isValidIndex(index) == false) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean allowRingtone = (ringtoneEnabled && hasTelephony());

        if (allowRingtone) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Reads back the group and row index stored in each item. Groups 11 to 19 are track actions:
     * download and play, queue, cancel download, play, pause, stop, rewind and delete the cached
     * file. An item id of -1 or a group without a case goes to the superclass; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean trackEvent = false;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Each sound action checks write-settings first and storage permission second;
                    // the request code passed on equals the group id.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;
                case 4:
                    if (shareEnabled) {
                        // Builds the share text from the item, or from the app name when that text
                        // is empty. A missing playlist or item is reported with a toast and no
                        // share activity is started.
                        String shareText = null;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                shareText = getListeningToText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            AdConfig.getAppName(this, sourceId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                case 6:
                    // wait for the info to come back, then show it

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // showDialog creates or reuses the progress dialog, and
                            // onPrepareDialog starts the lookup for pendingTrackItem; the result
                            // arrives through showTrackInfo.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                case 11:
                    // download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only downloadable items that are not live streams can be downloaded. The
                        // play request is wrapped in a PendingIntent so the cache service can
                        // start playback itself once the file is in.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code: with flags 0, asking
                            // again with an equal intent and a reused code returns the existing
                            // PendingIntent with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.tallaren.laguindia.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_MANAGER_PREFIX", Audio528641_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.tallaren.laguindia.extra.TITLE", title);
                            }

                            // The play request also carries a PendingIntent that asks the playlist
                            // manager to load this screen's JSON playlist.
                            Intent loadIntent = Audio528641_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_NAME);

                            playIntent.putExtra(
                                    "com.tallaren.laguindia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A null PendingIntent is reported with a toast, and the menu event
                            // still counts as handled.
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();

                                return true;
                            }

                            // Goes through the bound cache service when connected; otherwise it
                            // starts AudioCacheService with the same request as intent extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            trackEvent = true;
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;
                case 14:
                case 15:
                    playTrackAt(index);
                    trackEvent = true;

                    break;
                case 16:
                    // Pause and stop act only on the current track of the playlist the service
                    // holds; on any other row they do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                case 18:
                    // Rewind seeks the playing track to the start and resets its stored progress.
                    // For any other row only the stored progress is reset, which needs the cache
                    // service. The rows are redrawn when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.tallaren.laguindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528641_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch color, and then the controls bar keeps its background. The type is passed
     * on as applyToolbarColors' color, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int type) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(type);
    }

    /**
     * Texts for the track-info dialog, filled by applyTrackInfo and saved across recreation.
     * applyTrackInfo always blanks artist, album and year, so those sections show only when
     * restored state still holds text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * On connect it takes the service from the binder, redraws the controls and reconciles the two
     * playlists. A missing or empty service playlist gets this one; if the service already holds
     * the same playlist, this screen adopts the service's instance, so both share one current
     * index and one order. Any auto-play request from the launching intent then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // Every use of audioService below checks it for null first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // make sure the service's playlist is good

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean needFix = (servicePlaylist == null || servicePlaylist.size() == 0);

                if (needFix) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After adoption, index changes made by the service show up in the adapter,
                    // which now holds the same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent takes priority over a pending start
                // from the top; both are cleared so the auto-play runs once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            // audioService keeps its last value after a disconnect; only onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache data file, preloads this screen's own cache file and
     * starts the first sync, which waits for the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio528641_cache.dat");
            startCacheSync(false);
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCallback = null;
        }
    };


    /**
     * Makes the track current, hands the playlist to the service and sends the play action with
     * the track index. Nothing is sent while the adapter has no item at that index or the service
     * is not bound, but the current index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the kept title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Binding with the play intent covers a call made before the connection arrived; the
            // connection callback then redraws the controls.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service holds this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context listener, or
     * gives the existing adapter the new playlist. It then restores the saved scroll row and
     * serves any pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio528641));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (sharedPreferences != null) {
            // Reads from getPreferences(), a different store from the mode preferences in
            // getPrefs().
            int listIndex = sharedPreferences.getInt(PREF_KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs only when the player is stopped, or paused on another playlist; a player
        // busy with this playlist is left alone. A served request clears both flags, and with no
        // request the method returns at once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (servicePlaylistMatches == false) {
                        playTrackAt(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (servicePlaylistMatches == false) {
                        playTrackAt(0);
                    }
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * True while the track-info dialog is open; saved so a recreated activity knows to restore its
     * text.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; saved as a Parcelable, so a recreated activity still knows
     * the lookup that was running.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup in progress, cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Description scroll offset, saved while the dialog shows and applied after the dialog lays
     * out.
     */
    int trackInfoScrollY;

    /**
     * Means the service holds this playlist, whatever its play state; false while the service or
     * the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            return isPlaying;
        }

        return false;
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later checks see the
     * newest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the controls from the service. With no service, or with the service on another
     * playlist, everything resets to zero and no-track. Otherwise the bar's maximum becomes the
     * duration, position and labels come from the service, the title is taken from the service
     * only when none is shown, and the one-second updater starts while playing. The seek listener
     * is attached again each time.
     */
    private void refreshPlaybackUi() {
        // Always looked up again because onStop clears seekBar; without the view nothing else is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        } else if (audioService == null || isPlayingCurrentPlaylist() == false) {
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
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // An error or status text already on screen is kept instead of being replaced by
                // the now-playing text.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();

                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String currentTime = null;

                if (position != -1) {
                    seekBar.setProgress(position);

                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);

                    currentTime = "0:00";
                }

                setCurrentTime(currentTime);

                String totalTime = null;
                int duration = audioService.getDuration();

                // A duration of -1 is shown as 0:00.
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }

                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only changes made by the user seek; programmatic setProgress calls arrive
                    // with fromUser false. The time label follows the thumb even when the service plays
                    // another playlist.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist() == true) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * PLAYLIST_MODE and REPEAT_MODE hold mode names in getPrefs(); listIndex, currentTrack and
     * playerState go to getPreferences() in savePlaybackState.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";

    /**
     * File name the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_JSON_NAME = "Audio528641_playlist.json";

    /**
     * Keys used by onSaveInstanceState and read back in onCreate; StartProgressWhenActionReady
     * holds refreshProgressRunning.
     */
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * A named preferences file, unlike getPreferences(), whose file belongs to this activity only.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.tallaren.laguindia.AudioActivity", MODE_PRIVATE);

        return sharedPreferences;
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default. valueOf throws for an unknown stored
     * name rather than returning null, so the fallback chain below runs only when getPrefs returns
     * null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(PREF_KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each when shuffle
     * is turned on. The service's list is not shuffled again when hasSameTracks says it already
     * matches this one. Then the icon, the stored mode and the optional toast follow.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (servicePlaylist.hasSameTracks(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on gets primaryColor; off gets secondaryColor and the plain shuffle drawable.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color = secondaryColor;

            switch (shuffleMode) {
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored name wins, with OFF as the default; as with shuffle, the fallback chain runs only
     * when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(PREF_KEY_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service gets the mode directly and this playlist its field; unlike shuffle, no list is
     * reordered.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, the other modes the plain one; ONE_TRACK and
     * ALL_TRACKS use primaryColor. The colorPrimary filter set for ALL_TRACKS is replaced by the
     * SRC_IN filter applied at the end.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = secondaryColor;

            switch (repeatMode) {
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The manager takes the list from its static current-playlist slot, so the slot is filled
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tallaren.laguindia.Audio528641.PlaylistManager.action.SAVE", null, this, Audio528641_PlaylistManager.class);

        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_NAME);
        Audio528641_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts a playlist holding only this screen's key and settings into the manager's slot, then
     * asks the manager to build the tracks from the four resource arrays and save the result.
     * PLAYLIST_EXPANDED or an ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tallaren.laguindia.Audio528641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528641_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);

        expander.key = "Audio528641/playlist_969134_547916_528641";
        expander.autoMode = PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio528641_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528641_track_files);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528641_track_titles);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528641_track_descriptions);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528641_track_types);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_NAME);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists,
     * refreshProgressRunning records the request, and onCreateOptionsMenu starts the spinner once
     * the item is there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressRunning = false;
        } else {
            refreshProgressRunning = true;
        }
    }

    /**
     * Clears the flag too, so a menu built later shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshProgressRunning = false;
    }

    private boolean refreshProgressRunning;

    /**
     * Builds the two managed dialogs once; onPrepareDialog fills them each time they are shown. OK
     * or cancel on the info dialog clears showingTrackInfo, so saved state no longer reports it
     * open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the lookup and drops its
                                // item, and removeDialog throws the dialog away so the next
                                // request builds a new one.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingTrackItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                return progressDialog;
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * With real stream data (not null and not the empty instance), the title gains the current
     * song after a blank line, and the stream status block lists online state, current and unique
     * listeners, peak, maximum and bitrate. Otherwise only the item title is used and the status
     * block stays empty, which hides its section. Artist, album and year are always cleared; the
     * description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, AudioData fileInfo) {
        if (fileInfo != null && fileInfo != AudioData.empty()) {
            String nl = System.getProperty("line.separator");

            trackInfoTitle = (fileInfo.getSongTitle().length() > 0) ? (item.title + nl + nl + fileInfo.getSongTitle()) : item.title;
            trackInfoShoutcast = getString(fileInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, fileInfo.currentListeners, fileInfo.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, fileInfo.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, fileInfo.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, fileInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending item and task at once, so saved state stops asking for a lookup, and
     * posts the dialog work to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final AudioData fileInfo) {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, fileInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    /**
     * The tag lookups' display steps (AudioItemInfoCallback, Audio528641InfoFallbackTask): hide a
     * toast still showing, start the info dialog at its top, and show the play state.
     */
    void dismissStreamErrorToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    void prepareTrackInfoLayout() {
        trackInfoScrollY = 0;
    }

    void setAudioPlayStatusIcon() {
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    /**
     * For DIALOG_INFO it puts the stored texts into the inflated view and hides the heading,
     * divider and text of each empty section. For DIALOG_GETTING_TRACK_INFO it starts the lookup
     * that fits pendingTrackItem: stream status for live streams, asset tags for bundled files,
     * and local tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the ScrollView has laid
                                // out the new text; trackInfoScrollY brings back the offset saved
                                // before recreation.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem trackItem = pendingTrackItem;

                if (trackItem != null) {
                    // A live stream is asked for its status only when isNewTrackUrl accepts the
                    // address; otherwise the dialog opens at once with the item's own text.
                    if (trackItem.type.isLiveStream()) {
                        String audioAddress = trackItem.url;
                        boolean isNewUrl = isNewTrackUrl(audioAddress);

                        if (isNewUrl) {
                            pendingTrackItem = trackItem;

                            Audio528641StreamInfoListener callback = new Audio528641StreamInfoListener(this, trackItem);
                            StreamInfoTask task = new StreamInfoTask(callback);

                            currentTask = task;
                            task.execute(new String[]{audioAddress});
                        } else {
                            AudioData fileInfo = AudioData.empty();

                            showTrackInfo(trackItem, fileInfo);
                        }
                    } else {
                        pendingTrackItem = trackItem;

                        AudioItemInfoCallback callback = new AudioItemInfoCallback(this, trackItem);

                        // Bundled files are opened from the app's assets under the playlist
                        // folder. An IOException clears the pending lookup and posts the fallback
                        // task instead.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            currentTask = task;

                            try {
                                String url = trackItem.url;
                                String folder = playlist.folder;

                                // A non-empty folder is joined with a slash: folder music and
                                // address a.mp3 open music/a.mp3.
                                if (folder != null && "".equals(folder) == false) {
                                    url = folder + "/" + url;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);

                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();

                                currentTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio528641InfoFallbackTask(this, trackItem));
                                }
                            }
                        } else {
                            // Other items have their tags read from the item's address.
                            LocalInfoTask task = new LocalInfoTask(callback);

                            currentTask = task;
                            task.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // With no item to look up, an error runnable is posted to the handler.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
            default: {
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores dialog and status state, and
     * then gets the playlist: through the manager when the tracks need expanding and no load is
     * already running, or directly from the resource arrays. Binding and receiver registration
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio528641_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setting this to true improves performance
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // True when the info dialog was open, or a lookup was running, when state was saved.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressRunning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, so no track starts by itself.
            autoPlayTrack = intent.getIntExtra(STATE_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When a load is already running, for example from the previous instance after a rotation,
        // no second request is sent; its broadcast delivers the playlist.
        if (Audio528641_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio528641_track_types, R.array.Audio528641_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // reuse a cached playlist up to a day old, unless restoring track info
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 86400000L;
                Intent refreshIntent = new Intent("com.tallaren.laguindia.Audio528641.PlaylistManager.action.LOAD", null, this, Audio528641_PlaylistManager.class);

                refreshIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_NAME);

                refreshIntent.putExtra(
                        "com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

                startService(refreshIntent);
            } else {
                PlaylistExpander playlistExpander = new PlaylistExpander(this);

                playlistExpander.key = "Audio528641/playlist_969134_547916_528641";

                PlaylistExpander resourceExpander = playlistExpander.withResources(
                        this,
                        R.array.Audio528641_track_files,
                        R.array.Audio528641_track_titles,
                        R.array.Audio528641_track_descriptions,
                        R.array.Audio528641_track_types);

                resourceExpander.autoMode = PlaylistAutoMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // Tracks that need no expanding come straight from the resource arrays, so the
                // list is ready at once and this path does not turn on the refresh action.
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start works out expandability again; a recreated activity keeps the
            // flags it restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio528641_track_types, R.array.Audio528641_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio528641_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    /**
     * Saves what onCreate reads back: the pending lookup item, dialog texts and scroll, the status
     * text and the menu flags. The scroll offset is stored only while the dialog shows; otherwise
     * it is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View descriptionLayout = trackInfoView.findViewById(R.id.scrollview);

            if (descriptionLayout != null) {
                trackInfoScrollY = descriptionLayout.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshProgressRunning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared by the next onPause.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play starts from the playlist's current index (0 without a playlist) after handing this
     * playlist to the service. Previous and next go to the service while it holds this playlist;
     * otherwise they only move this list's current index and redraw. Shuffle toggles between its
     * two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows the share item as an action or removes it, and keeps or removes refresh. If a refresh
     * began before the menu existed, its spinner starts here now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareOption = menu.findItem(R.id.share);

            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Checks the submenu entries that match the stored modes; every shuffle mode other than
     * SEQUENTIAL shows as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                MenuItem shuffleOption = null;
                ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;

                switch (shuffleMode) {
                    case SEQUENTIAL: {
                        id = R.id.shuffle_mode_off;
                        break;
                    }
                    default: {
                        id = R.id.shuffle_mode_on;
                        break;
                    }
                }

                shuffleOption = subMenu.findItem(id);

                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                MenuItem repeatOption = null;
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                }

                repeatOption = subMenu.findItem(id);

                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices need a playlist. Shuffle choices apply without one and leave handled false,
     * so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls to the current index of the service's playlist; otherwise a toast says
                // there is no current track.
                if (isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    handled = true;

                    break;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;

                break;
            }
            // The share text prefers the service's now-playing text plus the current item's
            // address. Without a service track it uses this playlist's current item, and with
            // neither it uses the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    shareText = getListeningToText(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdConfig.getAppName(this, sourceId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;

                break;
            }
            case R.id.refresh: {
                // The scroll row is saved first, so refreshPlaylistAdapter can restore it when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;

                break;
            }
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                handled = false;
            }
        } else {
            handled = true;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running info lookup and drops its item; unbinding and receiver removal already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Stores the first fully visible row (0 when there is none) in this activity's own
     * preferences, where refreshPlaylistAdapter reads it back, together with the playlist's player
     * state and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used; the
     * permission is checked again, and when it is granted the stored request moves on to the
     * storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 carry on with the stored sound request when the first result is granted; other
     * codes go to the superclass. The stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. A service
     * holding a different playlist is left untouched. If it holds another version of this
     * playlist, its current track is found in the new list, first by item and then by address, and
     * becomes the new list's current index. The new list also takes over the service's player
     * state.
     */
    private void applyPlaylist(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkIntegrity();

                if (servicePlaylist.isEqualTo(playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(currentPlaylist) == false) {
                        return;
                    }

                    // find the service's current track in the new playlist

                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the item the service
                    // is playing; for example, if index 3 holds a different item than
                    // getCurrentItem, the new list is searched instead.
                    if (currentTrackIndex == -1 || AudioItem.same(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentTrackIndex = currentPlaylist.indexOf(item);

                            // fall back to matching by address

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = currentPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (currentPlaylist.isValidIndex(currentTrackIndex)) {
                        currentPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                currentPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and play position each time the screen leaves the foreground.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    /**
     * Binds the player with a START action and the cache service, registers the four local
     * receivers and redraws the controls. Each step is guarded by its own flag or null field, so a
     * repeated onStart does not bind or register twice; onStop undoes every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent intent = new Intent("com.tallaren.laguindia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallaren.laguindia.broadcast.STATE_CHANGED");

            filter.addAction("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallaren.laguindia.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.tallaren.laguindia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallaren.laguindia.Audio528641.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallaren.laguindia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, removes all receivers and clears view references that the next
     * onStart looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && Audio528641_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The sync in progress, or null; startCacheSync decides when it is replaced.
     */
    private CacheSyncTask cacheTask;

}
