/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView under a control bar with
 * play, pause, previous, next, shuffle and repeat buttons, a seek bar and time labels, and it
 * offers long-press actions per row for ringtones, sharing, track info and cache downloads.
 * Playback runs in AudioService, which is bound in onStart and unbound in onStop; commands go out
 * as startService intents built from action names the bound service supplies. The list is either
 * built at once from resource arrays or loaded and expanded by Audio528638_PlaylistManager, whose
 * results arrive as local broadcasts. AudioServiceReceiver keeps the controls in step with the
 * player, while CacheUpdateTask, started through startCacheUpdate once AudioCacheService is bound,
 * brings each row's cache state in line in the background.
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
import java.util.Map;

/**
 * Serves as three listeners itself: View.OnClickListener for the control bar buttons wired in
 * onCreate, and the two PlaylistAdapter row callbacks for taps and long-press menus. This is why
 * refreshPlaylistAdapter passes the activity three times to the PlaylistAdapter constructor.
 */
public class Audio528638 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.RowClickListener,
        PlaylistAdapter.RowContextListener
{
    /**
     * Static seed for the ringtone flag and both share flags, so one value applies to every
     * instance of the activity. The notification and alarm flags start true on their own.
     */
    private static boolean defaultEnabled = true;

    /**
     * Shared helper that isParentReachable asks, with the key "material", whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();

    /**
     * Starts at -1 and is replaced in onCreate by AdConfig.getDefaultIndex. Both share paths pass
     * it to AdConfig.getAppName to build the fallback text when a track gives nothing to share.
     */
    int themeIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. Several paths
     * compare it with the no_track string before letting a new text replace it. It is saved as
     * StatusText so onCreate can put the title back after recreation.
     */
    private String statusText;
    /**
     * Url of the last track whose info fetch failed with an exception. hasNewHtml compares against
     * it so that a live stream which failed once is not fetched again. It is written from the
     * fetch callbacks, saved under LastBad7Html and restored in onCreate.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable; // true if the playlist is loaded and expanded by the playlist manager
    private boolean configChanging; // set while the activity is retained for a configuration change

    /**
     * Refresh action item, held only while needRefreshAction is true; startRefreshSpinner swaps
     * its view for the progress layout. startProgressWhenReady records a spinner request made
     * before the menu exists, and onCreateOptionsMenu replays it. needRefreshAction is set for
     * expandable playlists, and only then is the refresh item kept.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The list this screen shows. It is replaced by the service's own instance when both describe
     * the same playlist, by the manager's result after a load or an expansion, or by a list built
     * from resources in onCreate. In each case the adapter is then pointed at the new instance.
     */
    private Playlist playlist;

    /**
     * Assigned in onCreate without a null check. Many methods call getAdapter on it directly, so
     * the audio_main layout has to provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
     * reference after onStop unbinds. Commands check it for null before building an intent from
     * its action names.
     */
    private AudioService audioService;

    /**
     * serviceBound turns true on connect and false on disconnect or in onStop. bindRequested marks
     * a bind already issued, so onStart and playTrackAt do not issue a second one before the
     * connect callback arrives. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These views are looked up on first use by their setters and then cached. onStop clears
     * trackTitleView and seekBar so that both are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private AudioCacheListener serviceBinding;
    /**
     * True between the cache service's connect callback and its disconnect or onStop; onStart
     * binds again only while it is false.
     */
    private boolean cacheServiceBound;

    private View trackInfoView;

    /**
     * Reference taken from the cache binder. startCacheUpdate and CacheUpdateTask need it, and
     * most context actions send intents to AudioCacheService instead when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * The running cache reconciliation task. startCacheUpdate replaces it, and onStop cancels it.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Each flag gates both the context menu entry and its handling in onContextItemSelected.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    /**
     * Local broadcast receivers, registered in onStart and unregistered and set to null in onStop.
     * The null checks in onStart keep any of them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * Pending ringtone request carried across the asynchronous permission steps: the code (1
     * ringtone, 2 notification, 3 alarm) and the row index. -1 in either field means nothing is
     * pending, and onActivityResult goes on only when both are set.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Toolbar swatch colour, applied to the music control bar background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Single reusable Toast, created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * Initial tints for the controls and indicators. applyThemeColors replaces them from onCreate
     * and again from onToolbarSwatchReady.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo or the metadata listener fills them
     * before showDialog(2), and onPrepareDialog reads them; a null or empty field hides its
     * section. All six are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showingTrackInfo is true while dialog 2 is meant to be open. The dialog's OK and cancel
     * handlers clear it, and onCreate uses it to choose the cache age for the playlist load.
     * trackInfoScrollY is that dialog's scroll offset, captured in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * pendingTrackInfoItem is the row whose info dialog 3 is fetching, saved as a Parcelable.
     * trackInfoTask is the running fetch, cancelled when dialog 3 is cancelled or the activity is
     * destroyed. Both are cleared when a fetch finishes or when showTrackInfo runs.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Phase of the blink cycle: the blinker runnable shows the time label when this is true and
     * hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the activity's thread. Runnables posted by showTrackInfo and by
     * the asset error path run there, whatever thread made the call.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationValue = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, -1 when there is none; needsAutoPlay instead
     * asks for row 0. Each is consumed once, in onServiceConnected or in refreshPlaylistAdapter,
     * whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean needsAutoPlay;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists, runs any pending
     * auto play, and brings the controls and indicators in line.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceReference yields the
            // AudioService; a binder of any other type throws ClassCastException here.
            Audio528638.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio528638.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled. The blinker then
            // restarts when the service sits paused on this screen's list, as the Paused broadcast
            // would do.
            Audio528638.this.refreshPlayerUi();
            if (Audio528638.this.audioService != null && Audio528638.this.isPlayingCurrentPlaylist()
                    && Audio528638.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (Audio528638.this.blinker != null) {
                    Audio528638.this.blinker.start();
                }
            }

            // If the service already holds a non-empty list with the same identity, the activity
            // adopts the service's instance so position and state are shared, and the adapter
            // switches to it. If the service holds nothing or an empty list, it is given this
            // screen's list. A non-empty service list of a different playlist is left alone.
            if (Audio528638.this.playlist != null && Audio528638.this.audioService != null) {
                Playlist servicePlaylist = Audio528638.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio528638.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio528638.this.playlist = servicePlaylist;
                        Audio528638.this.audioService.startIndex = 0;
                        Audio528638.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio528638.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio528638.this.audioService.setPlaylist(Audio528638.this.playlist);
                    Audio528638.this.audioService.startIndex = 0;
                    Audio528638.this.audioService.setAutoPlay(false);
                }

                // Pending auto play runs here when the playlist arrived before the bind. The row
                // index takes precedence over needsAutoPlay, and both are cleared so a later
                // rebind does not start playback again.
                if (Audio528638.this.autoPlayTrack >= 0) {
                    Audio528638.this.playTrackAt(Audio528638.this.autoPlayTrack);
                    Audio528638.this.autoPlayTrack = -1;
                    Audio528638.this.needsAutoPlay = false;
                } else if (Audio528638.this.needsAutoPlay) {
                    Audio528638.this.playTrackAt(0);
                    Audio528638.this.needsAutoPlay = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service's list.
            Audio528638.this.updateShuffleIndicator(Audio528638.this.getPlaylistMode());
            Audio528638.this.updateRepeatIndicator(Audio528638.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            Audio528638.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The first cache update starts here because startCacheUpdate does nothing while
            // audioCacheService is null. The current and preloaded cache file names are set on the
            // service before it.
            Audio528638.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio528638.this.cacheServiceBound = true;
            Audio528638.this.audioCacheService.changeCurrentFile("audio_cache.dat");
            Audio528638.this.audioCacheService.preloadFile("Audio528638_cache.dat");
            Audio528638.this.startCacheUpdate(false);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding is cleared along with the flag; audioCacheService keeps its last
            // value.
            Audio528638.this.cacheServiceBound = false;
            Audio528638.this.serviceBinding = null;
        }
    };

    // toggles the current time view on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each call flips the time label. Starting from blinkVisible false, the first run hides
        // the label and the second shows it again. stopBlinking forces the label visible without
        // resetting the phase.
        @Override
        public final void run() {
            if (Audio528638.this.currentTimeView != null) {
                if (Audio528638.this.blinkVisible) {
                    Audio528638.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio528638.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio528638.this.blinkVisible = !Audio528638.this.blinkVisible;
            }
        }
    });

    /**
     * Seek bar poller. Each run copies the service position into the bar and the label, then posts
     * itself again one second later, but only while the service reports playing. The loop
     * therefore ends on its own on pause or stop, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio528638.this.audioService != null) {
                if (Audio528638.this.seekBar != null) {
                    int currentPosition = Audio528638.this.audioService.getPosition();
                    // A position of -1 shows 0:00 in the label.
                    if (currentPosition != -1) {
                        Audio528638.this.seekBar.setProgress(currentPosition);
                        Audio528638.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        Audio528638.this.seekBar.setProgress(currentPosition);
                        Audio528638.this.setCurrentTime("0:00");
                    }

                    if (Audio528638.this.audioService.isPlaying()) {
                        Audio528638.this.seekBar.postDelayed(Audio528638.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. Example: title "T", album "A", artist "R", year "Y" gives "T
     * (A, R, Y)". With no album it gives "T (R, Y)", and with only a year "T (Y)". A web URI is
     * appended after a space. With no title, the item's uri alone is used and metadata is ignored.
     * A non-empty text is wrapped in the listening_to string; a null item, or one with neither
     * title nor uri, gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String album;
            String artist;
            String year;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                // A field counts only when it is non-null and non-empty, so an empty album behaves
                // like no album.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // An album and a year without an artist give "T (A, Y)", and an artist alone gives
                // "T (R)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                text = title;
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            } else {
                // With no title the url is the whole text, and hasUrl is not consulted on this
                // path.
                title = item.url;
                if (title != null && title.length() > 0) {
                    text = item.url;
                }
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, new Object[]{text}) : text;
    }

    /**
     * Records the pending request so that the confirm dialog, onRequestPermissionsResult and
     * onActivityResult can find it. When storage write is already granted, setRingtone runs at
     * once and the pending values are cleared. Request code 3 becomes RingtoneManager.TYPE_ALARM,
     * and codes other than 1 to 3 do nothing.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // This branch runs only when the permission is not yet held.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first. Only the
            // positive button goes on to the system request. The negative one, any other button,
            // and cancel all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio528638.this.permissionRequestCode = -1;
                                Audio528638.this.permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio528638.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio528638.this.permissionRequestCode);
                                break;
                            default:
                                Audio528638.this.permissionRequestCode = -1;
                                Audio528638.this.permissionTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio528638.this.permissionRequestCode = -1;
                        Audio528638.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                // The answer comes back through onRequestPermissionsResult with the same code,
                // which calls setRingtone for the stored row.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }

    }

    /**
     * Shows the info dialog for a live stream or after any failed lookup. It clears the pending
     * fetch first, then posts the rest to the handler so that removeDialog and showDialog run on
     * the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final AudioData info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio528638.this.removeDialog(3);
                    String shoutcast = "";
                    // A real result adds the stream details. AudioData.empty(), which the failure
                    // paths pass, and null both give the item's title alone with no shoutcast
                    // section.
                    if (info != null && info != AudioData.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title goes under the item title after two line separators:
                        // "Radio" and "Song" give "Radio", a blank line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            Audio528638.this.trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio528638.this.trackTitle = item.title;
                        }

                        // The status reads online for any non-zero status. It is followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = Audio528638.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Audio528638.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + newLine + Audio528638.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + newLine + Audio528638.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + newLine + Audio528638.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Audio528638.this.trackTitle = item.title;
                    }

                    Audio528638.this.trackShoutcast = shoutcast;
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and hidden. The description comes from the playlist item.
                    Audio528638.this.trackArtist = "";
                    Audio528638.this.trackAlbum = "";
                    Audio528638.this.trackYear = "";
                    Audio528638.this.trackDescription = item.description;
                    Audio528638.this.trackInfoScrollY = 0;
                    Audio528638.this.showingTrackInfo = true;
                    // Dialog 2 is built once by onCreateDialog and is filled from these fields by
                    // onPrepareDialog on each showDialog.
                    Audio528638.this.showDialog(2);
                    Audio528638.this.hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL gets the shuffle icon in the secondary colour, and
     * SHUFFLE keeps the current icon in the primary colour. Any other mode resets the icon with
     * the secondary tint and returns before the shared tint step.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, stores it under
     * PLAYLIST_MODE and shows the message if one is given. Choosing SHUFFLE reshuffles the local
     * list each time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list or the lists hold
            // different tracks, so a list with the same tracks is not shuffled a second time here.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, and getPlaylistMode and onPrepareOptionsMenu
                // read the new value next.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Tints the repeat button. OFF shows the repeat icon in the secondary colour, ONE_TRACK the
     * repeat-one icon in the primary colour, and ALL_TRACKS the repeat icon in the primary colour.
     * Any other mode resets to the repeat icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This theme colour filter is replaced by the SRC_IN filter applied after the
                    // switch, so the tint shown is primaryColor.
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    color = this.primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the repeat mode on the service and on the local list, stores it under REPEAT_MODE and
     * shows the message if one is given. The options menu passes null, so no toast appears from
     * there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One listener serves both buttons, so handlers tell them apart by the which argument.
     * Dismissal by back or by an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both views exist, exactly one of play and pause is shown. Pause shows only when the
     * caller says playing and the service is on this screen's list; playing true while the service
     * runs another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay = !playing;
        showPlay = showPlay || !this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPlay) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPlay) {
                this.pauseButton.setVisibility(View.GONE);
            } else {
                this.pauseButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * True only when the cache service is bound and the path, resolved through getFilePath, names
     * an existing file. A null or empty path gives false.
     */
    private boolean cacheFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null url other than the last one that failed; null gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping playback where it is. The
     * PlaylistManagerReceiver callers assign the list to playlist first, so the isEqualTo test
     * compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                // When the lists differ but describe the same playlist, the service's current
                // track is carried into the new list. The service's current index is kept when the
                // item there is the one playing; otherwise the playing item is looked up by
                // identity and then by url. Example: if the playing track moved from row 2 to row
                // 5, indexOf finds 5.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different playlist on the service is left untouched, and the method
                    // returns without handing over the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackId = servicePlaylist.getCurrentIndex();
                    if (trackId == -1 || !AudioItem.same(servicePlaylist.getItem(trackId), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackId = newPlaylist.indexOf(currentItem);
                            if (trackId == -1) {
                                trackId = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackId = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackId)) {
                        newPlaylist.setCurrentIndex(trackId);
                    }
                }

                // The new list takes the service's player state whenever the service had a list,
                // whether or not the index was carried over.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            // With no list on the service, the new one is handed over as it is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text on show instead of queuing another
     * toast. Null and empty texts are ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio528638_activity_title);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Explains the request, then on OK opens the system write settings screen for this package
     * with request code 50, and onActivityResult continues from there. Cancel, any other button
     * and dismissal drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio528638.this.permissionRequestCode = -1;
                        Audio528638.this.permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionRequestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionRequestIntent.setData(Uri.parse("package:com.tallaren.laguindia"));
                        Audio528638.this.startActivityForResult(permissionRequestIntent, 50);
                        break;
                    default:
                        Audio528638.this.permissionRequestCode = -1;
                        Audio528638.this.permissionTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio528638.this.permissionRequestCode = -1;
                Audio528638.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the view up once and caches it; does nothing while the layout has no time_total view.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Sets the primary and secondary colours and tints the control bar. A colour of -1 means
     * derive the primary from the toolbar theme's background as its primary text colour; without
     * that theme attribute, primaryColor keeps its value. The secondary colour comes from the same
     * background and the primary, or equals the primary when there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId), this.primaryColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary tint whatever their mode.
        // updateShuffleIndicator and updateRepeatIndicator set the tint for the mode when they are
        // called.
        ImageView indicatorShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }

    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and a phone for the ringtone type. Each failure shows a long toast. A passing item goes to
     * SetRingtoneService with the playlist folder and the type, and the outcome comes back as
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Devices without phone service can still set notification and alarm
                        // sounds; only TYPE_RINGTONE needs phone service.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.tallaren.laguindia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.tallaren.laguindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Moves the local cursor, hands the whole list to the service and sends a play intent carrying
     * the row index. The item is looked up through the adapter, so nothing happens before the
     * adapter exists or while the service is null.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Cleared so that the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // When not yet bound, the play intent also serves to bind, and onServiceConnected then
            // refreshes the controls; otherwise they are refreshed here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }

    }

    /**
     * Maps a RingtoneManager type to its display name. The only accepted values are TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM; anything else, 3 included, throws
     * IllegalArgumentException. Callers translate request code 3 to TYPE_ALARM before passing it
     * here.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    /**
     * Below Build.VERSION_CODES.M no runtime grant is needed to write system settings, so the
     * result there is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the text in statusText even when the view is absent, so later comparisons and the
     * saved state still see it.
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
     * Starts a fresh expansion. An empty list carrying the playlist key, the auto mode and the
     * stored modes becomes the manager's current list. The EXPAND intent names the four resource
     * arrays and the file to save to. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void startPlaylistManager() {
        Intent refreshIntent = new Intent("com.tallaren.laguindia.Audio528638.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio528638_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio528638/playlist_969134_547916_528638";
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist expansionPlaylist = expander.build();
        Audio528638_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
        refreshIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528638_track_files);
        refreshIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528638_track_titles);
        refreshIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528638_track_descriptions);
        refreshIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528638_track_types);
        refreshIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528638_playlist.json");
        refreshIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(refreshIntent);
        this.startRefreshSpinner();
    }

    /**
     * Points the adapter at playlist, creating it with the row layout on first use, and scrolls to
     * the row saved as listIndex. With a service bound, it then runs any pending auto play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio528638);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences savedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (savedPrefs != null) {
                int listIndex = savedPrefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // A stopped service plays the requested row. A paused service stays paused when it
                // holds this same playlist and otherwise plays the row. A playing service is not
                // interrupted. In every case autoPlayTrack is then cleared.
                if (this.autoPlayTrack >= 0) {
                    boolean playTrack = true;
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    if (this.audioService.isStopped()) {
                        this.playTrackAt(this.autoPlayTrack);
                    } else if (this.audioService.isPaused()) {
                        if (samePlaylist) {
                            playTrack = false;
                        }

                        if (playTrack) {
                            this.playTrackAt(this.autoPlayTrack);
                        }
                    }

                    this.autoPlayTrack = -1;
                } else if (this.needsAutoPlay) {
                    // needsAutoPlay follows the same rules with row 0.
                    boolean playTrack = true;
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        this.playTrackAt(0);
                    } else if (this.audioService.isPaused()) {
                        if (samePlaylist) {
                            playTrack = false;
                        }

                        if (playTrack) {
                            this.playTrackAt(0);
                        }
                    }
                } else {
                    // With nothing pending, the method returns before clearing the flag, which is
                    // already false.
                    return;
                }

                this.needsAutoPlay = false;
            }

        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Modes live in one preferences file named "com.tallaren.laguindia.AudioActivity". The list
     * position uses getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.tallaren.laguindia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default when unset. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode and never returns null,
     * so the fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex in this activity's own preferences, using 0
     * when none is fully visible (-1); refreshPlaylistAdapter scrolls back to it. When there is a
     * playlist, its player state name and current index are saved alongside.
     */
    void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences savedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (savedPrefs != null) {
                SharedPreferences.Editor editSavedPrefs = savedPrefs.edit();
                if (editSavedPrefs != null) {
                    editSavedPrefs.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editSavedPrefs.putString("playerState", this.playlist.playerState.name());
                        editSavedPrefs.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editSavedPrefs.commit();
                }
            }
        }

    }

    /**
     * True only when the service is bound and its list describes the same playlist as this
     * screen's. Most controls, and all handling in AudioServiceReceiver, depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent = this.audioService != null;
        playingCurrent = playingCurrent && this.playlist != null;
        return playingCurrent && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having phone
     * service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }

        return hasPhoneService;
    }

    /**
     * Shows the spinner in the refresh action now. If the menu item does not exist yet, it sets
     * startProgressWhenReady so that onCreateOptionsMenu shows the spinner later.
     */
    void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service, looking the seek bar up afresh each time.
     * With the service on this screen's list, the bar is enabled and sized to the track, the times
     * and title are filled, the poller starts while playing, and the seek listener is installed.
     * Otherwise the bar is disabled, times reset to 0:00, the title shows no_track, and the rows
     * are redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not cached yet, no status
                    // exists, or the status reads no_track, so text set by broadcasts stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this screen's
                        // list; the label follows the thumb in both cases.
                        if (fromUser && Audio528638.this.audioService != null) {
                            if (Audio528638.this.isPlayingCurrentPlaylist()) {
                                Audio528638.this.audioService.seekTo(progress);
                            }

                            Audio528638.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The manager reads the list from its static current slot, so the slot is set just before the
     * SAVE intent goes out.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.tallaren.laguindia.Audio528638.PlaylistManager.action.SAVE", null, this, Audio528638_PlaylistManager.class);
        saveIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528638_playlist.json");
        Audio528638_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Also forces the label visible, so stopping mid-cycle does not leave it hidden. Does nothing
     * while the label view is not resolved.
     */
    void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onRowClick(int trackIndex) {
        // Negative row indexes are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row; onContextItemSelected decodes both. A valid row with a null
     * item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write settings screen. If the grant now holds and a request is
        // pending, the chain moves on to the storage permission step with the stored code and row.
        // Otherwise the pending request is dropped, since the grant is checked directly rather
        // than through the result code.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the list to the service and plays its current row, or row 0 when
                // there is no list.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is on this screen's list, previous and next go to the
                    // service. Otherwise only the local cursor moves and the rows redraw, without
                    // starting playback.
                    if (this.isPlayingCurrentPlaylist()) {
                        Intent previousIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(previousIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingCurrentPlaylist()) {
                        Intent skipIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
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
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles on the stored mode; repeat cycles through OFF, ONE_TRACK and
                    // ALL_TRACKS, then back to OFF.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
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
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index. -1 marks items that onCreateRowContextMenu did not add,
        // and those go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;
        int groupId = item.getGroupId();
        Intent shareIntent;
        switch (groupId) {
            // Ringtone, notification and alarm pass through the write settings step when it is
            // needed, then through the storage permission step, which calls setRingtone once
            // granted. When the flag for the type is off, the switch breaks and true is returned
            // anyway.
            case 1:
                if (this.ringtoneEnabled) {
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    } else {
                        this.requestStoragePermission(1, trackIndex);
                    }

                    return true;
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    } else {
                        this.requestStoragePermission(2, trackIndex);
                    }

                    return true;
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    } else {
                        this.requestStoragePermission(3, trackIndex);
                    }

                    return true;
                }
                break;
            default:
                Intent queueIntent;
                switch (groupId) {
                    // Share sends the item's text, or listening_to with the app name when the item
                    // gives none, as plain text to any app that handles SEND.
                    case 4:
                        if (this.shareEnabled) {
                            shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem trackItem = this.playlist.getItem(trackIndex);
                                if (trackItem != null) {
                                    String shareText = this.buildNowPlayingText(trackItem);
                                    if (shareText.length() == 0) {
                                        String stationName = AdConfig.getAppName(this, themeIndex);
                                        shareText = this.getString(R.string.listening_to, new Object[]{stationName});
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Track info shows progress dialog 3, and onPrepareDialog starts the fetch for
                    // pendingTrackInfoItem.
                    case 6:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                this.pendingTrackInfoItem = audioItem;
                                this.showDialog(3);
                            }
                        }

                        return true;
                    // Download then play: the cache service downloads a downloadable, non-live
                    // item and fires pendingIntent when done. That intent plays the row through
                    // AudioService with the playlist id, manager prefix and title. It also carries
                    // a PendingIntent that reloads the saved playlist through the manager.
                    case 11:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int autoPlayRequestCode = RequestCodes.next();
                                Playlist queuePlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.tallaren.laguindia.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.tallaren.laguindia.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
                                if (queuePlaylist != null) {
                                    playIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_ID", queuePlaylist.id);
                                }

                                playIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_MANAGER_PREFIX", Audio528638_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.tallaren.laguindia.extra.TITLE", title);
                                }

                                Intent managerIntent = Audio528638_PlaylistManager.createLoadIntent(this, "Audio528638_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
                                playIntent.putExtra("com.tallaren.laguindia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // Without a bound cache service, the same request goes out as
                                    // a DOWNLOAD intent with AUTOPLAY set to true and the pending
                                    // intent attached.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                    } else {
                                        Intent autoplayCacheIntent = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        autoplayCacheIntent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                                        autoplayCacheIntent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", true);
                                        autoplayCacheIntent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(autoplayCacheIntent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }

                                // Reached when PendingIntent.getService returns null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Queue download goes to the bound cache service, or as a DOWNLOAD intent with
                    // AUTOPLAY false without one; live streams and items that are not downloadable
                    // are skipped.
                    case 12:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(audioItem.url);
                                } else {
                                    queueIntent = new Intent("com.tallaren.laguindia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                                    queueIntent.putExtra("com.tallaren.laguindia.extra.AUTOPLAY", false);
                                    this.startService(queueIntent);
                                }
                            }
                        }

                        return true;
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.url);
                            }
                        }

                        return true;
                    case 14:
                    case 15:
                        this.playTrackAt(trackIndex);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    // Pause, and stop below, act only when the row is the current track and the
                    // service holds this playlist. Otherwise the switch breaks and true is
                    // returned.
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            boolean playingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            playingCurrent = playingCurrent && this.playlist.isCurrentIndex(trackIndex);
                            if (playingCurrent) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                queueIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(queueIntent);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            boolean playingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            playingCurrent = playingCurrent && this.playlist.isCurrentIndex(trackIndex);
                            if (playingCurrent) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(stopIntent);
                                return true;
                            }
                        }
                        break;
                    // Restart seeks the playing row to 0 and resets its saved cache progress; for
                    // any other row only the cache progress is reset. The rows redraw when either
                    // happens.
                    case 18:
                        boolean needUpdate = false;
                        if (this.audioService != null && this.playlist != null) {
                            boolean playingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            playingCurrent = playingCurrent && this.playlist.isCurrentIndex(trackIndex);
                            if (playingCurrent) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                needUpdate = true;
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUrl(trackIndex), 0);
                                }
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(trackIndex), 0);
                                needUpdate = true;
                            }
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        return true;
                    // Delete goes to the bound cache service, or as a DELETE intent when there is
                    // none.
                    case 19:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(audioItem.url);
                                } else {
                                    queueIntent = new Intent("com.tallaren.laguindia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.tallaren.laguindia.extra.FROM_URI", audioItem.url);
                                    this.startService(queueIntent);
                                }
                            }
                        }

                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
        }

        return true;
    }

    /**
     * Builds the controls and the list, restores saved track info and menu state, reads the
     * AutoPlayTrack extra and starts getting a playlist. Binding to the services waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio528638_activity_title);
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than taking one
            // set on the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AdConfig.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // A recreated activity takes back its track info fields. A saved pendingTrackInfoItem
        // means a fetch was under way, which also makes the playlist load accept any age.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // The row named here is played once both a playlist and a service exist.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.needsAutoPlay = false;
        boolean shouldListenForPlaylistLoad;
        long maxCachedItemAge;
        Intent refreshIntent;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and any other playlist is built at once from the four resource arrays. While a
        // load is under way, as after a configuration change, only the flags and the spinner are
        // set, and the PLAYLIST_LOADED broadcast delivers the list.
        if (!Audio528638_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528638_track_types, R.array.Audio528638_track_files);
            // The load accepts a saved copy up to 86400000 ms (24 hours) old in the normal case.
            // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts
            // an expansion.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a cached playlist of any age is accepted while track info is being shown
                maxCachedItemAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                refreshIntent = new Intent("com.tallaren.laguindia.Audio528638.PlaylistManager.action.LOAD", null, this, Audio528638_PlaylistManager.class);
                refreshIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.FILENAME", "Audio528638_playlist.json");
                refreshIntent.putExtra("com.tallaren.laguindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCachedItemAge);
                this.startService(refreshIntent);
            } else {
                // A list that cannot be expanded is built here and shown without the manager, and
                // needRefreshAction stays false, so no refresh action is offered.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio528638/playlist_969134_547916_528638";
                expander = expander.withResources(this, R.array.Audio528638_track_files, R.array.Audio528638_track_titles, R.array.Audio528638_track_descriptions, R.array.Audio528638_track_types);
                expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The flags are computed only on a fresh start; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                shouldListenForPlaylistLoad = Playlist.isExpandable(this, R.array.Audio528638_track_types, R.array.Audio528638_track_files);
                this.playlistExpandable = shouldListenForPlaylistLoad;
                this.needRefreshAction = this.playlistExpandable;
            }

            shouldListenForPlaylistLoad = Audio528638_PlaylistManager.isExpanding(this);
            if (shouldListenForPlaylistLoad) {
                this.startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotationValue = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme;
        // onToolbarSwatchReady later passes the real swatch.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate fetch progress. Both are
     * managed dialogs: showDialog reuses an instance until removeDialog drops it, and
     * onPrepareDialog refills it each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears showingTrackInfo, so the saved
                        // state no longer marks it as open.
                        Audio528638.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio528638.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running fetch and drops the
                        // pending item; without a task, nothing happens.
                        if (Audio528638.this.trackInfoTask != null) {
                            Audio528638.this.trackInfoTask.cancel(true);
                            Audio528638.this.trackInfoTask = null;
                            Audio528638.this.pendingTrackInfoItem = null;
                            Audio528638.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item stays
     * only for expandable playlists, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Cancels any running info fetch, forgets the service and stops the blinker before the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Handled items return true; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service's current row only when the service plays this screen's
                // list and has an item.
                if (this.isPlayingCurrentPlaylist() && this.audioService.getCurrentItem() != null) {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so
                // refreshPlaylistAdapter can scroll back to it.
                this.savePlaybackState();
                this.startPlaylistManager();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Share text comes, in order, from the service's now playing text plus the item url;
            // else from the local current item through buildNowPlayingText; else from listening_to
            // with the app name. A now playing text equal to no_track is skipped.
            case R.id.share:
                String shareText = "";
                String nowPlayingText;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track)))
                    {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlayingItem = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(nowPlayingItem);
                }

                if (shareText.length() == 0) {
                    String stationName = AdConfig.getAppName(this, this.themeIndex);
                    shareText = this.getString(R.string.listening_to, new Object[]{stationName});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode is set the item is also
            // passed to the superclass and its result returned.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            boolean parentHandled = super.onOptionsItemSelected(item);
            if (parentHandled) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and the playback state each time the screen leaves the foreground,
     * and clears configChanging, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * For dialog 2, fills the title, with track_has_no_title as the fallback, and shows each of
     * artist, album, year, shoutcast and description with its heading and divider only when
     * non-empty. For dialog 3, starts the fetch for pendingTrackInfoItem, or closes the dialog
     * when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        View line;
        TextView text;
        ScrollView scrollView;
        View heading;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackTitle = this.getString(R.string.track_has_no_title);
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        trackTitle = this.trackTitle;
                    }

                    titleText.setText(trackTitle);
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the description has been laid
                        // out; only this section restores trackInfoScrollY.
                        scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio528638.this.trackInfoScrollY);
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch a status page through StreamInfoTask unless their url failed
            // before, in which case the title-only dialog shows at once. Other items read tag
            // metadata, either from the packaged assets or from the url through LocalInfoTask.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.url)) {
                        this.pendingTrackInfoItem = item;
                        final FetcherResultListener listener = new FetcherResultListener() {
                            @Override
                            public final void onFetched(String url, Map headers, byte[] data) {
                                String html = null;
                                if (data != null) {
                                    // The bytes are decoded with the platform default charset;
                                    // null data gives a null html.
                                    html = new String(data);
                                }

                                AudioData streamData = new AudioData(html);
                                Audio528638.this.showTrackInfo(item, streamData);
                            }

                            @Override
                            public final void onFetchFailed(String url, Map headers, Exception exception) {
                                // Only a failure that carries an exception marks the url as bad
                                // and shows the title-only dialog.
                                if (exception != null) {
                                    Audio528638.this.lastBadHtml = item.url;
                                    Audio528638.this.showTrackInfo(item, AudioData.empty());
                                }

                            }

                            // Whatever the outcome, this callback clears the task and the pending
                            // item.
                            @Override
                            public final void onFetchFinished() {
                                Audio528638.this.trackInfoTask = null;
                                Audio528638.this.pendingTrackInfoItem = null;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, AudioData.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    final MetadataResultListener metadataListener = new MetadataResultListener() {
                        @Override
                        public final void onMetadata(String uri, TrackInfo metadata) {
                            // A metadata title replaces the row title only when it is non-empty.
                            // The progress dialog is removed before the info dialog is shown.
                            if (metadata != null) {
                                String title = metadata.title;
                                Audio528638.this.trackTitle = title != null && title.length() > 0 ? title : item.title;
                                Audio528638.this.trackArtist = metadata.artist;
                                Audio528638.this.trackAlbum = metadata.album;
                                Audio528638.this.trackYear = metadata.year;
                                Audio528638.this.trackShoutcast = "";
                                Audio528638.this.trackDescription = metadata.description;
                            } else {
                                Audio528638.this.trackTitle = item.title;
                                Audio528638.this.trackArtist = "";
                                Audio528638.this.trackAlbum = "";
                                Audio528638.this.trackYear = "";
                                Audio528638.this.trackShoutcast = "";
                                Audio528638.this.trackDescription = item.description;
                            }

                            Audio528638.this.removeDialog(3);
                            Audio528638.this.trackInfoScrollY = 0;
                            Audio528638.this.showingTrackInfo = true;
                            Audio528638.this.showDialog(2);
                        }

                        @Override
                        public final void onMetadataFailed(String uri, Exception exception) {
                            // The progress dialog is removed in every case; a failure that carries
                            // an exception also marks the url as bad and falls back to the
                            // title-only dialog.
                            Audio528638.this.removeDialog(3);
                            if (exception != null) {
                                Audio528638.this.lastBadHtml = item.url;
                                Audio528638.this.showTrackInfo(item, AudioData.empty());
                            }

                        }

                        @Override
                        public final void onMetadataFinished() {
                            Audio528638.this.trackInfoTask = null;
                            Audio528638.this.pendingTrackInfoItem = null;
                        }
                    };
                    // Asset items are opened relative to the playlist folder when one is set:
                    // folder "audio" and url "a.mp3" open "audio/a.mp3". If opening fails, the
                    // fetch state is cleared and the title-only dialog is posted.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String metadataFileName = item.url;

                            String playlistDir = this.playlist.folder;
                            if (playlistDir != null && !"".equals(playlistDir)) {
                                metadataFileName = playlistDir + "/" + metadataFileName;
                            }

                            AssetFileDescriptor assetFd = this.getAssets().openFd(metadataFileName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio528638.this.showTrackInfo(item, AudioData.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(metadataListener);
                        this.trackInfoTask = localTask;

                        localTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, the progress dialog is removed on the next handler pass.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio528638.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Each time the menu opens, checks the radio entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        MenuItem checkedItem;
        int resId;
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }

                checkedItem = shuffleModeMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                checkedItem = repeatModeMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For codes 1 to 3, a grant runs setRingtone with the stored row and a denial does nothing.
     * Any other code goes to the superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int ringtoneType;
        switch(requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                    trackIndex = this.permissionTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    this.setRingtone(trackIndex, ringtoneType);
                }

               break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                    trackIndex = this.permissionTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    this.setRingtone(trackIndex, ringtoneType);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                    trackIndex = this.permissionTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    this.setRingtone(trackIndex, ringtoneType);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Ads resume on restart only for expandable playlists.
     */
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

    /**
     * Sets configChanging; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The key names here match those read in onCreate. The dialog's scroll offset is read from its
     * scroll view at this moment, and pendingTrackInfoItem is saved only while a fetch is under
     * way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the four local receivers, then refreshes the controls. onStop
     * unbinds and unregisters them, so these steps repeat on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while one is pending. With BIND_AUTO_CREATE,
        // binding also creates the service. A START intent is used for binding only and does not
        // start the service.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.tallaren.laguindia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service's connect callback starts the first cache update.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.broadcast.STATE_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallaren.laguindia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tallaren.laguindia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.tallaren.laguindia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.tallaren.laguindia.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds,
     * unregisters the receivers and drops the cached views. stopRefreshSpinner also clears any
     * deferred spinner request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio528638_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // bindRequested covers a bind whose connect callback has not arrived yet, so that bind is
        // released as well.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A toolbarSwatch of -1 leaves the control bar background alone. mainSwatch then goes to
     * applyThemeColors, where -1 means derive the colours from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int mainSwatch) {
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(mainSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; receiving them changes
     * nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's list with the
     * stored modes, sync it with the service and redraw; LOADED also saves the list and refreshes
     * the player, and EXPANDED stops the spinner. NOT_LOADED starts an expansion, SAVED is
     * ignored, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean isCurrentPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced. It is true when the service has no list or
                // holds the old one, and in that case the new list is handed to the service after
                // the sync.
                isCurrentPlaylist = Audio528638.this.audioService != null
                        && (Audio528638.this.audioService.getPlaylist() == null
                        || Audio528638.this.audioService.getPlaylist().isSamePlaylist(Audio528638.this.playlist));
                repeatMode = Audio528638.this.getRepeatMode();
                shuffleMode = Audio528638.this.getPlaylistMode();
                newPlaylist = Audio528638_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio528638.this.playlist = newPlaylist;
                    Audio528638.this.playlist.repeatMode = repeatMode;
                    Audio528638.this.playlist.shuffleMode = shuffleMode;
                    Audio528638.this.syncServicePlaylist(Audio528638.this.playlist);
                    Audio528638.this.refreshPlaylistAdapter();
                    Audio528638.this.updateShuffleIndicator(Audio528638.this.getPlaylistMode());
                    Audio528638.this.updateRepeatIndicator(Audio528638.this.getRepeatMode());
                    // LOADED saves the adopted list back to the file; EXPANDED does not, because
                    // the expansion was started with SAVE_AFTER_EXPANDING.
                    Audio528638.this.savePlaylist();
                    if (isCurrentPlaylist) {
                        Audio528638.this.audioService.setPlaylist(Audio528638.this.playlist);
                        Audio528638.this.audioService.startIndex = 0;
                    }
                    Audio528638.this.refreshPlayerUi();
                    if (Audio528638.this.audioService != null && Audio528638.this.isPlayingCurrentPlaylist()
                            && Audio528638.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (Audio528638.this.blinker != null) {
                            Audio528638.this.blinker.start();
                        }
                    }
                }
            } else if ("com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                Audio528638.this.startPlaylistManager();
            } else if ("com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                isCurrentPlaylist = Audio528638.this.audioService != null
                        && (Audio528638.this.audioService.getPlaylist() == null
                        || Audio528638.this.audioService.getPlaylist().isSamePlaylist(Audio528638.this.playlist));
                repeatMode = Audio528638.this.getRepeatMode();
                shuffleMode = Audio528638.this.getPlaylistMode();
                newPlaylist = Audio528638_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio528638.this.playlist = newPlaylist;
                    Audio528638.this.playlist.repeatMode = repeatMode;
                    Audio528638.this.playlist.shuffleMode = shuffleMode;
                    Audio528638.this.syncServicePlaylist(Audio528638.this.playlist);
                    Audio528638.this.refreshPlaylistAdapter();
                    Audio528638.this.updateShuffleIndicator(Audio528638.this.getPlaylistMode());
                    Audio528638.this.updateRepeatIndicator(Audio528638.this.getRepeatMode());
                    if (isCurrentPlaylist) {
                        Audio528638.this.audioService.setPlaylist(Audio528638.this.playlist);
                        Audio528638.this.audioService.startIndex = 0;
                    }
                }
                Audio528638.this.stopRefreshSpinner();
            } else if (!"com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                if ("com.tallaren.laguindia.Audio528638.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                    String status = intent.getStringExtra("com.tallaren.laguindia.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra has to name a PlaylistStatus; valueOf throws
                        // IllegalArgumentException otherwise.
                        PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                        switch(plStatus) {
                            case ERROR_EXPANDING:
                                Audio528638.this.stopRefreshSpinner();
                                break;
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * An update already under way is not started again, so the status writes of an update do not
     * set off another one; a new player state replaces it.
     */
    void startCacheUpdate(boolean again) {
        // again set to true cancels a running update so that a new one starts with the latest
        // state, and a cancelled or finished task counts as idle. STATE_CHANGED passes true. The
        // cache broadcast and the cache service's connect pass false, so they start an update only
        // when none is running.
        if (again && this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        if (this.audioCacheService != null && (this.cacheTask == null || this.cacheTask.isCancelled()
                || this.cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheTask = new CacheUpdateTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * A change in the cache brings the rows in line with it and redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows redraw right away, and again after the update if it changed anything.
            Audio528638.this.startCacheUpdate(false);
            RecyclerView.Adapter adapter = Audio528638.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is on this screen's list. STATE_CHANGED updates
     * the buttons, blinker and title, then restarts the cache update and redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, ERROR shows
     * its message as the title, and TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String newText;
            String errorMessage;
            if (!Audio528638.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.tallaren.laguindia.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.tallaren.laguindia.extra.STATE");
                intent.getIntExtra("com.tallaren.laguindia.extra.PLAYER_TYPE", 0);

                // STATE has to hold a PlayerState name; valueOf throws for anything else.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch(playerState) {
                    // Preparing shows the now playing text and the pause button, and sets the bar
                    // and the label to zero.
                    case Preparing:
                        if (Audio528638.this.audioService != null) {
                            Audio528638.this.setTrackTitle(Audio528638.this.audioService.getNowPlayingText());
                        }

                        Audio528638.this.updatePlayPauseButtons(true);
                        Audio528638.this.stopBlinking();
                        if (Audio528638.this.seekBar != null) {
                            Audio528638.this.seekBar.setProgress(0);
                        }

                        Audio528638.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and the buttons and blanks the title unless it reads
                    // no_track.
                    case Stopped:
                        if (Audio528638.this.seekBar == null) {
                            Audio528638.this.seekBar = (SeekBar)Audio528638.this.findViewById(R.id.seekbar);
                        }

                        if (Audio528638.this.seekBar != null) {
                            Audio528638.this.seekBar.setProgress(0);
                        }

                        Audio528638.this.setCurrentTime("0:00");
                        Audio528638.this.updatePlayPauseButtons(false);
                        Audio528638.this.stopBlinking();
                        if (Audio528638.this.statusText != null && !Audio528638.this.statusText.equals(Audio528638.this.getString(R.string.no_track))) {
                            Audio528638.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, which also restarts the one-second poller;
                    // Paused starts the blinker.
                    case Playing:
                        Audio528638.this.refreshPlayerUi();
                        Audio528638.this.updatePlayPauseButtons(true);
                        Audio528638.this.stopBlinking();
                        break;
                    case Paused:
                        Audio528638.this.updatePlayPauseButtons(false);
                        if (Audio528638.this.blinker != null) {
                            Audio528638.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                Audio528638.this.startCacheUpdate(true);
                RecyclerView.Adapter adapter = Audio528638.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.tallaren.laguindia.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (Audio528638.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.tallaren.laguindia.extra.SEEK_POSITION", 0);
                    Audio528638.this.seekBar.setProgress(seekPosition);
                    Audio528638.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.tallaren.laguindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                newText = intent.getStringExtra("com.tallaren.laguindia.extra.NOW_PLAYING_TEXT");
                if (newText != null && newText.length() != 0) {
                    // While the service is stopped, a new text blanks the title unless the title
                    // reads no_track. An empty or absent text shows no_track.
                    if (Audio528638.this.audioService != null && Audio528638.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio528638.this.statusText != null && !Audio528638.this.statusText.equals(Audio528638.this.getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = Audio528638.this.getString(R.string.no_track);
                }

                Audio528638.this.setTrackTitle(newText);
            } else if (!"com.tallaren.laguindia.broadcast.TRACK_CHANGED".equals(intentAction)) {
                if ("com.tallaren.laguindia.broadcast.ERROR".equals(intentAction)) {
                    errorMessage = intent.getStringExtra("com.tallaren.laguindia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio528638.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // brings the cache state of every playlist item in line with the files on storage and the player
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by startCacheUpdate before execute; the task reads the playlist and both services
         * through it.
         */
        Audio528638 activity;

        /**
         * For each row the cache knows: a pinned item whose file is gone, or with caching off, is
         * marked incomplete; an unpinned DOWNLOADED item is confirmed complete when its file
         * exists and caching is on, and is reset to NONE otherwise. With the player bound, the
         * task also re-queues QUEUED items when auto download is on and fixes the playback states
         * of rows. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent is false, so no row gets a
                    // playback state and every row in PLAYING or STREAMING is marked STOPPED.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            boolean isCurrentTrack = trackItem.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    // Example: the service moved from row 1 to row 2. Row 1 still
                                    // reads PLAYING, fails isCurrentTrack and becomes STOPPED,
                                    // while row 2 becomes PLAYING below.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only a playing or paused service changes the current row; in any
                            // other state the row is left as it is.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player bound, only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any state was written.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows redraw only when the task was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
