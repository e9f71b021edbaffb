/*
 * Runs one audio playlist screen: a RecyclerView of tracks, playback through a bound AudioService,
 * and downloads and cache state through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by Audio528637_PlaylistManager.
 * PlaylistManagerReceiver turns that manager's local broadcasts into a new playlist field, an
 * adapter refresh and a hand-over to the service. Both service references arrive from connections
 * bound in onStart and dropped in onStop, so most methods null-check them, and isPlayingCurrent
 * gates UI updates on the service holding this playlist. Shuffle and repeat modes persist in
 * shared preferences.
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

public class Audio528637 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener {
    /**
     * Evaluates to "audio_event". The click and menu handlers only copy it into locals next to the
     * analytics title.
     */
    private static String EVENT_NAME = "Audio".toLowerCase() + "_event";
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last primary swatch color other than -1 from onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists yet. It is
     * saved as "StatusText". refreshControls and the Stopped and now-playing handlers compare it
     * with R.string.no_track to decide whether the shown title may be overwritten or blanked.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and
     * unregistered and nulled in onStop. That null check is what keeps a receiver from being
     * registered twice when onStart runs again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's onServiceConnected until onStop or a disconnect. onStart binds
     * the cache service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Newest cache sync task. startCacheSync starts another only once this one is cancelled or
     * finished, and onStop cancels it so no pass outlives the bindings it reads.
     */
    private Audio528637.CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog. It is inflated once in onCreateDialog(2) and searched
     * again by onPrepareDialog for the section views and by onSaveInstanceState for the scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. fillTrackInfo writes them and onPrepareDialog
     * reads them. They are saved in onSaveInstanceState and read back in onCreate, so a recreated
     * dialog shows the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set when the context-menu pick or
     * onPrepareDialog starts a fetch, and cleared by showTrackInfo, a cancel or onDestroy. It is
     * parcelled as "GettingTrackInfo", so a recreated activity that shows dialog 3 again starts
     * the fetch again.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info fetch failed, written in the fetch's onError
     * callback. Being volatile, the write is visible to whatever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * decides between loading and building in onCreate, saving in onStop and the ad resume in
     * onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are available.
     * refreshAdapter and the audio connection clear it after one use.
     */
    private boolean pendingAutoRefresh;
    /**
     * Set when the activity is retained for a configuration change. The next onPause clears it
     * again.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made while no options menu existed, so onCreateOptionsMenu
     * can show the spinner later. It is saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. Only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen. The dialog's OK button and its cancel clear it, and
     * a true value makes onCreate ask for a load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced by the service's instance on connect, or
     * by the manager's instance on load or expand. Code therefore compares playlists with
     * isSamePlaylist rather than by reference.
     */
    private Playlist playlist;
    private AudioCacheListener playbackBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Filled in onCreate from AdConfig.getDefaultIndex, and passed to AdConfig.getAppName for the
     * fallback share text.
     */
    int sourceId;
    /**
     * The ringtone request code (1 to 3) and playlist row waiting for a permission answer. Both
     * are -1 when nothing is pending, and onActivityResult continues only when both are set.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast;
    /**
     * normalColor tints the transport buttons and the texts, and activeColor tints the shuffle and
     * repeat indicators. applyThemeColors sets both.
     */
    private int normalColor;
    private int activeColor;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested is
     * true from a bindService call until onStop, so a pending bind is neither repeated nor left
     * bound.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These flags decide which rows onCreateRowContextMenu offers and whether
     * onContextItemSelected acts on a pick. shareMenuEnabled decides whether the toolbar share
     * item is kept.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility that the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity, which Android makes the main thread. showTrackInfo and onPrepareDialog post dialog
     * work through it.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation;
    /**
     * Row to play once the service and playlist are both ready, taken from the launching intent's
     * "AutoPlayTrack" extra. It is reset to -1 after one use.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking of the current-time text while the track is paused.
     */
    private Blinker blinkTimer;
    /**
     * Moves the seek bar and time text once a second while playing.
     */
    private Runnable progressRunnable;

    /**
     * -1 marks "none" for the source id, the pending permission codes, the rotation and
     * autoPlayTrack.
     */
    public Audio528637() {
        this.sourceId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = -536870913;
        this.activeColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName cn, IBinder service) {
                // The binder carries a reference to the service whose get() can yield null. That
                // is why the code below checks audioService before use.
                ServiceBinder binder = (ServiceBinder)service;
                Audio528637.this.audioService = (AudioService)binder.serviceReference.get();
                Audio528637.this.serviceBound = true;
                Audio528637.this.refreshControls();
                // A track left paused on this playlist is marked as paused by blinking the time
                // right after connecting.
                if (Audio528637.this.audioService != null && Audio528637.this.isPlayingCurrent() && Audio528637.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    Audio528637.this.startBlinking();
                }

                // If the service already plays a list that isSamePlaylist with this one, the
                // activity adopts the service's instance, keeping its current index and player
                // state. If the service has no list or an empty one, it receives this activity's
                // list. A different non-empty list is left alone, so binding never takes over
                // another screen's playback.
                if (Audio528637.this.playlist != null && Audio528637.this.audioService != null) {
                    Playlist p = Audio528637.this.audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        if (Audio528637.this.playlist.isSamePlaylist(p)) {
                            Audio528637.this.playlist = p;
                            // Every hand-over in this class resets startIndex to 0 and turns
                            // autoplay off before any play intent is sent.
                            Audio528637.this.audioService.startIndex = 0;
                            Audio528637.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio528637.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        Audio528637.this.audioService.setPlaylist(Audio528637.this.playlist);
                        Audio528637.this.audioService.startIndex = 0;
                        Audio528637.this.audioService.setAutoPlay(false);
                    }

                    // An explicit autoPlayTrack wins over pendingAutoRefresh. Both are cleared so
                    // the start happens once. Unlike refreshAdapter, this path plays without
                    // checking whether the service is busy with another list.
                    if (Audio528637.this.autoPlayTrack >= 0) {
                        Audio528637.this.playTrackAt(Audio528637.this.autoPlayTrack);
                        Audio528637.this.autoPlayTrack = -1;
                        Audio528637.this.pendingAutoRefresh = false;
                    } else if (Audio528637.this.pendingAutoRefresh) {
                        Audio528637.this.playTrackAt(0);
                        Audio528637.this.pendingAutoRefresh = false;
                    }
                }

                // The icons are redrawn last because getShuffleMode and getRepeatMode may fall
                // back to the service's modes, which are only reachable now.
                Audio528637.this.updateIconsFromState();
            }

            @Override
            public final void onServiceDisconnected(ComponentName cn) {
                // Only the bound flag is cleared. audioService keeps its last reference and
                // bindRequested stays set, so onStart does not bind again until onStop resets
                // both.
                Audio528637.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName cn, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                Audio528637.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
                Audio528637.this.cacheBound = true;
                // startCacheSync runs only after these two file calls, so the first sync reads the
                // cache service after they have taken effect.
                Audio528637.this.audioCacheService.changeCurrentFile("audio_cache.dat");
                Audio528637.this.audioCacheService.preloadFile("Audio528637_cache.dat");
                Audio528637.this.startCacheSync(false);
            }

            @Override
            public final void onServiceDisconnected(ComponentName cn) {
                Audio528637.this.cacheBound = false;
                Audio528637.this.playbackBinding = null;
            }
        };
        // Each tick shows the text when blinkVisible is true and hides it otherwise, then flips
        // the flag. blinkVisible starts false, so successive ticks go hidden, visible, hidden.
        // stopBlinking forces the text visible again.
        this.blinkTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio528637.this.currentTimeView != null) {
                    if (Audio528637.this.blinkVisible) {
                        Audio528637.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio528637.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio528637.this.blinkVisible = !Audio528637.this.blinkVisible;
                }

            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio528637.this.audioService != null) {
                    if (Audio528637.this.seekBar != null) {
                        // getPosition returns -1 when there is no position. The bar then gets that
                        // value and the text shows "0:00" instead of a formatted time.
                        int p = Audio528637.this.audioService.getPosition();
                        if (p != -1) {
                            Audio528637.this.seekBar.setProgress(p);
                            Audio528637.this.setCurrentTimeText(TimeFormatter.format(p));
                        } else {
                            Audio528637.this.seekBar.setProgress(p);
                            Audio528637.this.setCurrentTimeText("0:00");
                        }

                        // The runnable reposts itself after 1000 ms only while the service reports
                        // playing, so pausing or stopping ends the loop. refreshControls, also
                        // reached from the Playing broadcast, starts it again.
                        if (Audio528637.this.audioService.isPlaying()) {
                            Audio528637.this.seekBar.postDelayed(Audio528637.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one item. With a title, the details in parentheses are joined by ", "
     * in the order album, artist, year, and a streamable item gets its URL after a space. Example:
     * title "Song", artist "Band", year "1999", not streamable gives "Song (Band, 1999)". Without
     * a title the URL alone is used, streamable or not. A non-empty text goes through
     * R.string.listening_to; a null item, or one with neither title nor URL, gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    s = item.url;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album leads whenever it is present. Album "A", artist "B" and year "C" give
                // "Song (A, B, C)", while artist "B" and year "C" alone give "Song (B, C)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.url;
                }

                s = title;
            }
        }

        return s.length() > 0 ? this.getString(R.string.listening_to, s) : s;
    }

    /**
     * Storage-permission step of the ringtone flow. requestCode picks the sound: 1 ringtone, 2
     * notification, 3 alarm. These are passed on as types 1, 2 and 4, the values getTypeLabel
     * accepts. trackIndex is the playlist row. Both are parked in the pending fields because the
     * answer arrives later, in onRequestPermissionsResult or the rationale dialog. Every ending
     * path resets them to -1.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When the permission is already held, the ringtone is set at once in the branch below.
        // Only a missing grant waits for a later callback.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the app explains itself first and
            // asks only after OK, through the shared confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only BUTTON_POSITIVE keeps the request. The permission request uses
                        // pendingRequestCode, which still holds the code stored above.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio528637.this.pendingRequestCode = -1;
                                Audio528637.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio528637.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio528637.this.pendingRequestCode);
                                return;
                            default:
                                Audio528637.this.pendingRequestCode = -1;
                                Audio528637.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio528637.this.pendingRequestCode = -1;
                        Audio528637.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the ringtone code itself, so onRequestPermissionsResult can
                // map 1, 2 and 3 to the same types as the switch below.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

        } else {
            // Code 3 maps to type 4 because getTypeLabel throws for 3. Any other code does nothing
            // here but still clears the pending values.
            switch (requestCode) {
                case 1:
                    this.setRingtoneFromTrack(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneFromTrack(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneFromTrack(trackIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the dialog fields for one item. AudioData.empty() is compared by identity, so only a
     * parsed result counts as stream info. With info, the title becomes the item title, two line
     * separators and the current song: "Radio" and "Song" give "Radio", a blank line, then "Song".
     * The stream text becomes five lines: status, listeners, peak, maximum and bitrate. Artist,
     * album and year are always blanked, which hides their sections, and the description always
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, AudioData info) {
        String shoutcastInfo;
        if (info != null && info != AudioData.empty()) {
            final String EOL = System.getProperty("line.separator");
            // An empty song title leaves the item title unchanged.
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Any nonzero status reads as online.
            String statusMessage = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = this.getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = this.getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = this.getString(R.string.metadata_bitrate, info.bitrate);
            shoutcastInfo = statusMessage + EOL + listeners + EOL + peakListeners + EOL + maxListeners + EOL + bitrate;
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a fetch. Clearing trackInfoTask and trackInfoItem first stops onSaveInstanceState
     * from parcelling the item, so a recreated activity does not fetch again. The rest is posted
     * to the handler, which keeps the dialog calls on its thread whatever thread the callback runs
     * on. Spinner 3 is removed rather than dismissed, so the next showDialog(3) builds a fresh
     * one. Then the fields are filled, the scroll resets to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioData info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio528637.this.removeDialog(3);
                    Audio528637.this.fillTrackInfo(item, info);
                    Audio528637.this.trackInfoScrollY = 0;
                    Audio528637.this.showingTrackInfo = true;
                    Audio528637.this.showDialog(2);
                    Audio528637.this.isNewBadHtml(item.url);
                }
            });
        }

    }

    /**
     * SEQUENTIAL draws the shuffle icon tinted activeColor. SHUFFLE keeps the current drawable and
     * tints it normalColor. Any other value is drawn like SEQUENTIAL and returns early, so it
     * skips the shared tint at the end.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies one mode to both playlists, the icon and the preferences. This activity's list is
     * reshuffled whenever SHUFFLE is chosen. The service's list gets its own shuffle only when it
     * holds different tracks from this list or there is no list here; with matching tracks it only
     * takes the mode. A toast shows only for non-empty text, so the menu choices, which pass null,
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is committed synchronously under "PLAYLIST_MODE", the key
                // getShuffleMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OFF draws the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
     * normalColor, and ALL_TRACKS the plain icon ending in normalColor. Any other value draws like
     * OFF and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pushes the mode to the service, this playlist, the icon and "REPEAT_MODE" in the shared
     * preferences. The commit is synchronous, so getRepeatMode sees the new value on the very next
     * call, as the repeat button's cycle needs.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * The same listener serves both buttons, so it must switch on which button was pressed.
     * Dismissing with back or an outside touch goes to cancelListener instead, which is why
     * callers clear their pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are shown exclusively. Pause shows only when
     * playing and the service is on this activity's playlist, so playback from another list shows
     * play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPlaying = isPlaying && this.isPlayingCurrent();
        // Views are looked up lazily and cached in fields. onStop clears the seek bar and title
        // but not these two buttons.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Asks the cache service for the path of a cached entry and checks the file on disk. It is
     * false with no bound service or an empty path. CacheSyncTask calls it from its background
     * pass.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null URL other than the last one whose fetch failed. After a failure on
     * stream "s", opening info for "s" again skips the network and shows empty details at once,
     * while a different stream is still fetched.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Write-settings step of the ringtone flow, used while canWriteSettings is false. OK opens the
     * system settings screen for this package with request code 50, leaving the pending values set
     * for onActivityResult. Cancel, any other button and dismissal clear them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio528637.this.pendingRequestCode = -1;
                        Audio528637.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.tallaren.laguindia"));
                        Audio528637.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio528637.this.pendingRequestCode = -1;
                        Audio528637.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio528637.this.pendingRequestCode = -1;
                Audio528637.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkIntegrity();
                // When the service's list equals this activity's previous list, index recovery is
                // skipped and the new list keeps its own current index.
                if (!current.isEqualTo(this.playlist)) {
                    // A service playing some unrelated list keeps it untouched. This return also
                    // skips the hand-over at the end of the method.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if its item is the one the service
                    // is playing. Otherwise the playing item is found in the new list by identity,
                    // then by URL. For example, a service on index 4 playing "b.mp3" and a new
                    // list holding "b.mp3" at 2 give index 2. With nothing playing the index is
                    // -1, and the new list's index stays as it was.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied into the new list so rows and saved state
                // agree with actual playback.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            // With no playlist in the service, the new list is handed over directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * An argb of -1, which as a color is also opaque white, means "take the toolbar theme's
     * primary text color". When that theme attribute does not resolve, normalColor keeps its
     * previous value. activeColor becomes the theme's secondary color derived from normalColor, or
     * normalColor itself. onCreate calls this with -1, and onToolbarSwatchReady calls it with the
     * vibrant swatch.
     */
    private void applyThemeColors(int argb) {
        int themeResId;
        if (argb == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                argb = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeResId));
                this.normalColor = argb;
            }
        } else {
            this.normalColor = argb;
        }

        this.activeColor = this.normalColor;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeResId), this.normalColor);
        }

        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.normalColor);
        }

        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.normalColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.normalColor);
        }

    }

    /**
     * Final step of the ringtone flow. The checks run in order: external storage mounted, a
     * playlist, a valid row, not a live stream, and a phone radio when the type is 1. Each failure
     * shows a long toast. Success hands the item, the playlist folder and the type to
     * SetRingtoneService, which reports back through the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String txt = this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType));
                        Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.tallaren.laguindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String txt = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType));
            Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }

    }

    /**
     * The item is fetched from the adapter rather than the playlist, so with no adapter the
     * current index still moves but nothing plays. Playing hands this playlist to the service and
     * sends its play action with TRACK_INDEX. Nulling trackTitleView makes refreshControls, which
     * tests it, reload the title from the service's now-playing text.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", index);
                this.startService(intent);
                this.trackTitleView = null;
                // If the binding was lost, binding again with Context.BIND_AUTO_CREATE
                // lets onServiceConnected refresh the controls. bindRequested keeps onStart from
                // binding a second time.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshControls();
                }
            }

        }
    }

    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * Accepts only the ringtone types 1, 2 and 4. Type 3 and any other value throw
     * IllegalArgumentException, which is why ringtone code 3 is passed on as type 4 everywhere.
     */
    private String getTypeLabel(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case 1:
                result = this.getString(R.string.ringtone);
                break;
            case 2:
                result = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                result = this.getString(R.string.alarm_sound);
        }

        return result;
    }

    /**
     * statusText is set before the view lookup, so the saved state and the "no track" checks
     * follow the last title even before the controls exist.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A placeholder built by
     * the expander carries the key, automatic mode, current shuffle and repeat modes and the owner
     * class, and it is set as the manager's current playlist before the EXPAND intent is sent. The
     * intent names the four array ids, the JSON file and save-after-expanding. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tallaren.laguindia.Audio528637.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio528637_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio528637/playlist_969134_547916_528637";
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio528637_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528637_track_files);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528637_track_titles);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528637_track_descriptions);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528637_track_types);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528637_playlist.json");
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, passing this activity three times, or else swaps the
     * adapter's playlist. Then it scrolls to the "listIndex" stored by savePlaybackState in this
     * activity's private preferences.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio528637));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Auto-play fires only when the service is stopped, or paused on another playlist,
            // since && binds before ||. With the service paused on this list, an autoPlayTrack of
            // 3 is not played but is still cleared, so it never fires later. Without a playlist or
            // service both pending values survive for onServiceConnected.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoRefresh) {
                    return;
                }

                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrackAt(0);
                }
            }

            this.pendingAutoRefresh = false;
        }
    }

    /**
     * A shared preferences file for the play modes. List position and player state use
     * getPreferences instead, a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.tallaren.laguindia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF, and valueOf throws for any stored name that matches no enum
     * constant. The fallbacks to the playlist, the service and then OFF apply only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under "PLAYLIST_MODE" and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, using 0 when no
     * row is fully visible, and refreshAdapter scrolls back to it. Player state and current track
     * are added only when a playlist exists. Nothing is saved before the layout manager exists.
     */
    void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSamePlaylist with this activity's list. Most control
     * updates and service broadcasts are ignored otherwise, so playback from another screen's list
     * leaves these controls alone.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings grant, so the ringtone flow
     * goes straight to the storage step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
     * false, which hides the ringtone row and blocks type 1 in setRingtoneFromTrack.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists. Otherwise it only records
     * the request, which onCreateOptionsMenu acts on once the item is found.
     */
    void startRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the shown one only when the title view is not
                    // cached, nothing was shown yet, or "no track" is shown. A title from the
                    // ERROR broadcast therefore stays in place.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    this.setCurrentTimeText(timeString);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop while the service plays.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener reacts only to user drags. It seeks only while the service plays
                // this playlist, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio528637.this.audioService != null) {
                            if (Audio528637.this.isPlayingCurrent()) {
                                Audio528637.this.audioService.seekTo(progress);
                            }

                            Audio528637.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
                return;
            }

            // Reached when the service is missing or plays another list. The bar is disabled and
            // reset, both times read "0:00", the title reads "no track", blinking stops and the
            // rows are redrawn. recyclerView must already exist, which onCreate ensures before
            // onStart runs.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes through the manager's static current-playlist slot before the SAVE intent,
     * which carries only the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tallaren.laguindia.Audio528637.PlaylistManager.action.SAVE", null, this, Audio528637_PlaylistManager.class);
        intent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528637_playlist.json");
        Audio528637_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    void stopBlinking() {
        // Restores VISIBLE after stopping because the last tick may have hidden the text. With no
        // time view found yet, the blinker is left as it is.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIconsFromState() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            String eventName = EVENT_NAME;
            String activityTitle = this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu contextMenu, int position) {
        // The group id carries the action and the item id the row, and onContextItemSelected reads
        // both back. Group 6 is track info, 1 ringtone (only with phone service), 2 notification
        // sound, 3 alarm sound and 4 share. An invalid row or a missing playlist adds no rows.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio528637_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. The settings screen returns no
        // grant result, so the permission is checked again. On success the parked request
        // continues to the storage step, and on refusal it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            // Play always hands this activity's playlist to the service and plays its current
            // index, or index 0 with no playlist. Pressing play thus takes over playback from any
            // other list.
            if (buttonId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int i = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", i);
                    intent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    String eventName = EVENT_NAME;
                    String activityTitle = this.getActivityTitleForAnalytics();
                }
            } else {
                Intent intent;
                if (buttonId == R.id.pause) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (buttonId == R.id.stop) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else {
                    Intent skipIntent;
                    // Prev and next move the service when it plays this list. Otherwise only this
                    // list's selection moves and the rows are redrawn, and nothing starts playing.
                    if (buttonId == R.id.prev) {
                        if (this.isPlayingCurrent()) {
                            skipIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                            this.startService(skipIntent);
                        } else if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (buttonId == R.id.next) {
                        if (this.isPlayingCurrent()) {
                            skipIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                            this.startService(skipIntent);
                        } else if (this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (buttonId == R.id.indicator_shuffle) {
                        // Toggles between the two shuffle modes with a confirming toast.
                        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (buttonId == R.id.indicator_repeat) {
                        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                        // toast.
                        Playlist.RepeatMode repeatMode = this.getRepeatMode();
                        switch (repeatMode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        }
                    }
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Items without a row id are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackEvent = false;
        int groupId = item.getGroupId();
        AudioItem audioItem;
        switch (groupId) {
            // Ringtone groups 1 to 3 start at the write-settings step unless that is already
            // granted, then continue to the storage-permission step with the same code and row.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares the row's text, falling back to the app name when the item yields no text.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AdConfig.getAppName(this, this.sourceId));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Shows spinner dialog 3. onPrepareDialog starts the fetch for trackInfoItem, and
            // showTrackInfo later swaps the spinner for dialog 2.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isLive = audioItem.type.isLiveStream();
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download-then-play for a downloadable row that is not live. The PLAY intent for
            // AudioService carries the row, playlist id, manager prefix, title and a PendingIntent
            // that reloads the playlist file. It is wrapped in a PendingIntent that the cache
            // service is given to fire after downloading. Each PendingIntent takes its own
            // RequestCodes.next() code, so Android does not match and reuse one made earlier for
            // an equal intent. Without a bound cache service the same request goes out as a
            // DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        boolean isLive = audioItem.type.isLiveStream();
                        if (!isLive) {
                            int requestCode = RequestCodes.next();
                            Playlist p = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.tallaren.laguindia.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", index);
                            intent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_ID", p.id);
                            }

                            intent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_MANAGER_PREFIX", Audio528637_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.tallaren.laguindia.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio528637_PlaylistManager.createLoadIntent(this, "Audio528637_playlist.json");
                            intent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                Intent downloadIntent;
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    downloadIntent = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }

                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without auto-play, using the same DOWNLOAD intent when the cache
            // service is unbound.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        boolean isLive = audioItem.type.isLiveStream();
                        if (!isLive) {
                            Intent downloadIntent;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.url);
                            } else {
                                downloadIntent = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling works only through the bound cache service; there is no intent path.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both groups play the row as a tap would and count as tracked events.
            case 14:
            case 15:
                this.playTrackAt(index);
                trackEvent = true;
                break;
            // Pause and stop act only on the row the service is currently playing from this list;
            // other rows are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isCurrent && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isCurrent && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            // Restart: the playing row seeks to 0 and its saved cache progress resets. Any other
            // row only gets its saved progress reset, and only with a bound cache service. Rows
            // are redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isCurrent && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(index), 0);
                        }

                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, by a DELETE intent when the cache service is unbound.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.tallaren.laguindia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            String eventName = EVENT_NAME;
            String activityTitle = this.getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. Controls are inflated before the buttons are wired, the RecyclerView
        // exists before refreshAdapter may run, and saved state is restored before the playlist
        // load reads showingTrackInfo.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio528637_activity_title);
        ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            // If inflation returns nothing, the stub is hidden.
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it
        // skips re-measuring itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Local flag that also turns true when a fetch was in flight at save time. It is used only
        // for the load age below.
        boolean showingTrackInfo = false;
        // -1 marks a source id not yet resolved.
        if (this.sourceId == -1) {
            this.sourceId = AdConfig.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must stay identical to those in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoRefresh = false;
        // While the manager is already loading, no second load starts; the playlist then arrives
        // only through PlaylistManagerReceiver.
        if (!Audio528637_PlaylistManager.isLoading(this)) {
            // Expandable lists are loaded by the manager from "Audio528637_playlist.json". A
            // PLAYLIST_NOT_LOADED answer leads to expandPlaylist.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528637_track_types, R.array.Audio528637_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMilliSecs = 0L;
                // Normally a stored file up to 86400000 ms (24 hours) old is asked for. With the
                // track-info dialog open or pending, the age sent is 0.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAgeMilliSecs = 86400000L;
                }

                Intent loadIntent = new Intent("com.tallaren.laguindia.Audio528637.PlaylistManager.action.LOAD", null, this, Audio528637_PlaylistManager.class);
                loadIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528637_playlist.json");
                loadIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
                this.startService(loadIntent);
            } else {
                // Fixed lists are built synchronously from the four resource arrays and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio528637/playlist_969134_547916_528637";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio528637_track_files,
                        R.array.Audio528637_track_titles,
                        R.array.Audio528637_track_descriptions,
                        R.array.Audio528637_track_types);
                withTracks.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; on recreation the saved values were
                // restored above.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528637_track_types, R.array.Audio528637_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio528637_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        View adBanner = this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Starts with theme colors. The toolbar swatch callback may repaint later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs. Dialog 2 is the track-info sheet, built once with its view kept in
        // trackInfoView and refilled by onPrepareDialog on every show. Dialog 3 is the
        // indeterminate spinner. Cancelling 3 cancels the fetch and removes the dialog, so the
        // next show builds a fresh one and starts a new fetch.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio528637.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio528637.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio528637.this.trackInfoTask != null) {
                            Audio528637.this.trackInfoTask.cancel(true);
                            Audio528637.this.trackInfoTask = null;
                            Audio528637.this.trackInfoItem = null;
                            Audio528637.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed entirely when the
        // menu share is off.
        if (this.shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. Capturing it lets
        // startRefreshProgress swap its action view and replay a spinner requested before the menu
        // existed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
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
        View adBanner = this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not open dialogs on a finished
        // activity. Stopping the blinker ends its ticks on the time view.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service playlist's current row, which is a row of this list since
                // isPlayingCurrent holds.
                if (this.isPlayingCurrent() && this.audioService.getCurrentItem() != null) {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshAdapter can return to it once the
                // expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                String eventName = EVENT_NAME;
                String activityTitle = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share prefers the service's now-playing text inside R.string.listening_to,
                // followed by the current item's URL after a space. Without a service track, it
                // builds the text from this list's current item. With no text at all, it names the
                // app.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = this.buildNowPlayingText(currentItem);
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AdConfig.getAppName(this, this.sourceId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so a return to the screen scrolls back to it.
        this.savePlaybackState();
        this.retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section's heading, divider and text are shown only when its text is
        // non-empty, and are gone otherwise. The title falls back to R.string.track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text is
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio528637.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the fetch depends on the item kind. Live streams use StreamInfoTask
            // unless this URL failed last time. Assets are opened under the playlist folder and
            // read by AssetInfoTask, and other items go to LocalInfoTask by URL. Every path ends
            // in showTrackInfo, which swaps the spinner for dialog 2.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    if (this.isNewBadHtml(item.url)) {
                        this.trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onComplete(String shoutcastInfo, String songTitle) {
                                AudioData info = AudioData.parse(shoutcastInfo, songTitle, true);
                                Audio528637.this.showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String shoutcastInfo, String message, String songTitle) {
                                // A failure shows the item with empty stream data and remembers
                                // the URL, so the next request for it skips the network.
                                Audio528637.this.showTrackInfo(item, AudioData.empty());
                                Audio528637.this.lastBadHtml = item.url;
                            }

                            @Override
                            public final void onProgress(String html, Boolean complete) {
                            }
                        };
                        StreamInfoTask fetcher = new StreamInfoTask(callback);
                        this.trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.url});
                    } else {
                        AudioData info = AudioData.empty();
                        this.showTrackInfo(item, info);
                    }
                } else {
                    this.trackInfoItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask ati = new AssetInfoTask(new Audio528637TrackInfoListener(this, item));
                        this.trackInfoTask = ati;

                        try {
                            String url = item.url;
                            String folder = this.playlist.folder;
                            // With folder "music" and url "a.mp3", the asset "music/a.mp3" is
                            // opened.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(url);
                            ati.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio528637.this.showTrackInfo(item, AudioData.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask lti = new LocalInfoTask(new Audio528637TrackInfoListener(this, item));
                        this.trackInfoTask = lti;
                        lti.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio528637.this.removeDialog(id);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int subItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                }

                MenuItem subItem = sub.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission, and a denied or empty result does
        // nothing. The pending values are cleared on every path, including codes passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays set until the next onPause clears it.
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (this.trackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        out.putString("LastBad7Html", this.lastBadHtml);
        out.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", this.trackInfoTitle);
        out.putString("TrackInfoAlbum", this.trackInfoAlbum);
        out.putString("TrackInfoArtist", this.trackInfoArtist);
        out.putString("TrackInfoYear", this.trackInfoYear);
        out.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        out.putString("TrackInfoDescription", this.trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", this.needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        out.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second onStart from binding again before onServiceConnected
        // arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START intent binds the service with BIND_AUTO_CREATE, creating it if needed.
            // onServiceConnected then reconciles the playlists.
            Intent intent = new Intent("com.tallaren.laguindia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // All receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.broadcast.STATE_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tallaren.laguindia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // Controls are refreshed at once, then again when the service connects and again on each
        // state broadcast.
        this.refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on every stop unless a save is already running.
        if (this.playlistExpandable && !Audio528637_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // An established binding and one still pending are both undone here.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Cached views are dropped, so the next refreshControls and setTrackTitle look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int vibrantColor) {
        // A swatch color of -1 means no color. The controls background changes only for a real
        // primary color, while the vibrant color goes to applyThemeColors, where -1 picks theme
        // colors.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.tallaren.laguindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tallaren.laguindia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A sync already under way is not started again, so the status writes of a sync do not set
     * off another one; a new player state replaces it.
     */
    void startCacheSync(boolean again) {
        if (again && this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        if (this.audioCacheService != null && (this.cacheSyncTask == null || this.cacheSyncTask.isCancelled()
                || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * A change in the cache syncs the rows with it and redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio528637.this.startCacheSync(false);
            RecyclerView.Adapter adapter = Audio528637.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service broadcasts take effect only while the service plays this playlist.
            if (Audio528637.this.isPlayingCurrent()) {
                String message;
                if ("com.tallaren.laguindia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.tallaren.laguindia.extra.STATE");
                    int playerType = intent.getIntExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, and resets the bar
                        // and time to zero.
                        case Preparing:
                            if (Audio528637.this.audioService != null) {
                                Audio528637.this.setTrackTitle(Audio528637.this.audioService.getNowPlayingText());
                            }

                            Audio528637.this.updatePlayButtons(true);
                            Audio528637.this.stopBlinking();
                            if (Audio528637.this.seekBar != null) {
                                Audio528637.this.seekBar.setProgress(0);
                            }

                            Audio528637.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets bar and time, shows play, and blanks the title unless it
                        // already reads "no track".
                        case Stopped:
                            if (Audio528637.this.seekBar == null) {
                                Audio528637.this.seekBar = (SeekBar) Audio528637.this.findViewById(R.id.seekbar);
                            }

                            if (Audio528637.this.seekBar != null) {
                                Audio528637.this.seekBar.setProgress(0);
                            }

                            Audio528637.this.setCurrentTimeText("0:00");
                            Audio528637.this.updatePlayButtons(false);
                            Audio528637.this.stopBlinking();
                            if (Audio528637.this.statusText != null && !Audio528637.this.statusText.equals(Audio528637.this.getString(R.string.no_track))) {
                                Audio528637.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes all controls, which also restarts the progress
                            // loop, then shows pause.
                            Audio528637.this.refreshControls();
                            Audio528637.this.updatePlayButtons(true);
                            Audio528637.this.stopBlinking();
                            break;
                        // Paused shows play and blinks the time.
                        case Paused:
                            Audio528637.this.updatePlayButtons(false);
                            Audio528637.this.startBlinking();
                    }

                    // Every state change restarts the cache sync, cancelling one already running,
                    // so the row states follow playback.
                    Audio528637.this.startCacheSync(true);
                    RecyclerView.Adapter adapter = Audio528637.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.tallaren.laguindia.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio528637.this.seekBar != null) {
                            int position = intent.getIntExtra("com.tallaren.laguindia.extra.SEEK_POSITION", 0);
                            Audio528637.this.seekBar.setProgress(position);
                            Audio528637.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else if ("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        message = intent.getStringExtra("com.tallaren.laguindia.extra.NOW_PLAYING_TEXT");
                        // An empty text means "no track". A non-empty text is blanked while the
                        // service is stopped and some title other than "no track" is shown.
                        if (message != null && message.length() != 0) {
                            if (Audio528637.this.audioService != null && Audio528637.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio528637.this.statusText != null && !Audio528637.this.statusText.equals(Audio528637.this.getString(R.string.no_track))) {
                                message = "";
                            }
                        } else {
                            message = Audio528637.this.getString(R.string.no_track);
                        }

                        Audio528637.this.setTrackTitle(message);
                    } else if (!"com.tallaren.laguindia.broadcast.TRACK_CHANGED".equals(action) && "com.tallaren.laguindia.broadcast.ERROR".equals(action)) {
                        message = intent.getStringExtra("com.tallaren.laguindia.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Audio528637.this.setTrackTitle(message);
                        }
                    }
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSame;
            if ("com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed before the playlist field is replaced: the service has no
                // list, or holds one matching the old list. Only then does the new instance go
                // straight into the service after the sync.
                isSame = Audio528637.this.audioService != null && (Audio528637.this.audioService.getPlaylist() == null || Audio528637.this.audioService.getPlaylist().isSamePlaylist(Audio528637.this.playlist));

                // Modes come from the preferences and override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = Audio528637.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio528637.this.getShuffleMode();
                Playlist playlist = Audio528637_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio528637.this.playlist = playlist;
                    Audio528637.this.playlist.repeatMode = repeatMode;
                    Audio528637.this.playlist.shuffleMode = shuffleMode;
                    Audio528637.this.syncServicePlaylist(Audio528637.this.playlist);
                    Audio528637.this.refreshAdapter();
                    Audio528637.this.updateIconsFromState();
                    // The freshly loaded list is written back through savePlaylist.
                    Audio528637.this.savePlaylist();
                    if (isSame) {
                        Audio528637.this.audioService.setPlaylist(Audio528637.this.playlist);
                        Audio528637.this.audioService.startIndex = 0;
                    }

                    Audio528637.this.refreshControls();
                    if (Audio528637.this.audioService != null && Audio528637.this.isPlayingCurrent()
                            && Audio528637.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio528637.this.startBlinking();
                    }
                }

            } else if ("com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays.
                Audio528637.this.expandPlaylist();
            } else if ("com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSame = Audio528637.this.audioService != null && (Audio528637.this.audioService.getPlaylist() == null || Audio528637.this.audioService.getPlaylist().isSamePlaylist(Audio528637.this.playlist));

                Playlist.RepeatMode repeatMode = Audio528637.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio528637.this.getShuffleMode();
                Playlist newPlaylist = Audio528637_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio528637.this.playlist = newPlaylist;
                    Audio528637.this.playlist.repeatMode = repeatMode;
                    Audio528637.this.playlist.shuffleMode = shuffleMode;
                    Audio528637.this.syncServicePlaylist(Audio528637.this.playlist);
                    Audio528637.this.refreshAdapter();
                    Audio528637.this.updateIconsFromState();
                    if (isSame) {
                        Audio528637.this.audioService.setPlaylist(Audio528637.this.playlist);
                        Audio528637.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio528637.this.stopRefreshProgress();
            } else if (!"com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.tallaren.laguindia.Audio528637.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.tallaren.laguindia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING has an effect, stopping the spinner; load and save
                    // errors are ignored.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio528637.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback on a background thread,
     * and reports whether any entry changed. activity must be set before execute, as
     * startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio528637 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean isCurrentItem;
                boolean autoCache = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as current.
                    AudioItem currentItem = isPlayingCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int i = 0;

                    // isCancelled is checked before each row, so a cancelled pass stops early.
                    for(int n = this.activity.playlist.size(); i < n && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            isCurrentItem = item.isSameItem(currentItem);
                            CacheItem cacheItem;
                            CacheItem.CacheState state;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A pinned entry is marked incomplete when caching is off or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if (!(autoCache && this.activity.cachedFileExists(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setComplete(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }

                                state = cacheItem.state;
                                // With auto-download on, queued entries go to the download queue
                                // unless they are live or not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrent || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. Any other state leaves it alone.
                            if (isPlayingCurrent && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    needRefresh = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the pinned and downloaded file checks run.
                    int i = 0;

                    for(int n = this.activity.playlist.size(); i < n && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(autoCache && this.activity.cachedFileExists(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setComplete(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            // Rows are redrawn only when the pass finished without being cancelled and changed
            // something.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }
}
