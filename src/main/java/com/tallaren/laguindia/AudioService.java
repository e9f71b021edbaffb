/*
 * Plays a playlist's tracks one at a time through a MediaPlayer built anew for each track, and
 * keeps the screens informed through local broadcasts. Start intents carry the PLAY, PAUSE, STOP,
 * PREV and NEXT actions into onStartCommand, which may first send a playlist's load intent and
 * wait for onPlaylistLoaded before playing. play releases the old player and prepares the new one
 * asynchronously; onPrepared then starts it, onCompletion advances the playlist and plays again,
 * and onError releases and stops. The state is only assigned in setState, which mirrors it into
 * the playlist, broadcasts it and moves the service in or out of the foreground.
 */
package com.tallaren.laguindia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is handed, one track at a time, with MediaPlayer. Screens bind to it and
 * send it the play, pause, stop, previous and next actions; it reports its state through local
 * broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Preparing, Stopped, Playing, Paused }

	/**
	 * Action, broadcast and extra names are these prefixes plus a suffix such as "PLAY" or
	 * "STATE_CHANGED"; receivers and senders must use the full strings.
	 */
	private static final String ACTION = "com.tallaren.laguindia.audio.action.";
	private static final String BROADCAST = "com.tallaren.laguindia.broadcast.";
	private static final String EXTRA = "com.tallaren.laguindia.extra.";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static hooks. */
	private static volatile AudioService instance;

	/** The track that autoplay starts from. */
	int startIndex;

	/**
	 * Shared with the playlist managers through the static hooks; play, onCompletion and the PREV
	 * and NEXT actions move its current index.
	 */
	private Playlist playlist;
	/**
	 * Non-null only from play until release; hasTrack, isStreaming and getCurrentItem read that as
	 * "a track is loaded".
	 */
	private MediaPlayer player;
	/** The current track plays from the network, not from the offline cache or the app. */
	private boolean streaming;
	private PlayerState state = PlayerState.Stopped;
	/** The repeat mode kept while there is no playlist. */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private LocalBroadcastManager broadcaster;
	/** A PLAY request that waits for its playlist to be loaded: its id and row. */
	private String awaitedPlaylistId;
	/**
	 * -1 while nothing waits; the row handed to play once onPlaylistLoaded sees the awaited id.
	 */
	private int awaitedIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Published for onPlaylistLoaded and onPlaylistExpanded, which reach the service only
		// through this field.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		// The receiver is registered only when the stored manager differs from this one, so a
		// re-created service does not add a second STATE_CHANGED receiver.
		if (InterstitialHelperBase.localBroadcastManager != broadcaster) {
			InterstitialHelperBase.localBroadcastManager = broadcaster;
			InterstitialHelperBase.audioServiceReceiver = new InterstitialHelperBase.AudioServiceReceiver();
			IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
			// broadcast adds CATEGORY_DEFAULT to every intent, and an intent matches a filter only
			// if the filter lists all its categories.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(InterstitialHelperBase.audioServiceReceiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// PLAY has three outcomes: load another playlist first, resume the paused track, or start
		// a track afresh.
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// Only for a request naming a playlist other than the one held and carrying a way to
			// load it; playback then waits for onPlaylistLoaded with the same id.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitedPlaylistId = playlistId;
				awaitedIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent leaves nothing awaited, so a later onPlaylistLoaded
					// does not start playback.
					awaitedPlaylistId = null;
				}
			} else if (state == PlayerState.Paused && (index == -1 || playlist != null && index == playlist.getCurrentIndex())) {
				resume();
			} else {
				// Row -1 means "current": with current index -1 the max gives row 0; with no
				// playlist -1 reaches play, which only reports Stopped.
				play(index != -1 ? index : playlist != null ? Math.max(0, playlist.getCurrentIndex()) : -1);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action) && playlist != null) {
			// The playlist moves its index first; play then loads whichever row it now calls
			// current.
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (getNextAction().equals(action) && playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
		// The service is not restarted after being killed; a null intent is still handled above,
		// as no action matches.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		// Clears the static hook only if it still points here, so a newer instance set in its own
		// onCreate is not wiped.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** With true, starts the playlist at startIndex at once. */
	public void setAutoPlay(boolean autoPlay) {
		// Without a playlist nothing happens; play itself stops on an invalid startIndex.
		if (autoPlay && playlist != null) {
			play(startIndex);
		}
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean hasTrack() {
		return player != null;
	}

	/** The current track plays from the network rather than from a file on this device. */
	public boolean isStreaming() {
		// streaming is set by play and only has meaning while a player exists.
		return player != null && streaming;
	}

	public AudioItem getCurrentItem() {
		return player != null && playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return item != null ? item.title : getString(R.string.no_track);
	}

	public int getPosition() {
		// Only Playing and Paused guarantee a prepared player; while Preparing or Stopped these
		// answer -1.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (isPlaying() || isPaused()) {
			player.seekTo(ms);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			// The mode is kept in the service too, so it survives while playlist is null;
			// getRepeatMode prefers the playlist's copy.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** A playlist manager loaded a list: a PLAY request that waits for it now plays. */
	static void onPlaylistLoaded(Playlist loaded) {
		final AudioService service = instance;
		// Only the load the service asked for plays: other playlists loading leave the current one
		// alone.
		if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
			service.awaitedPlaylistId = null;
			service.playlist = loaded;
			service.play(service.awaitedIndex);
		}
	}

	/**
	 * A playlist manager expanded a list: the service lets go of the unexpanded one, whose feeds
	 * cannot be played, unless it is playing from it; the screen hands it the expanded one.
	 */
	static void onPlaylistExpanded(Playlist unexpanded) {
		AudioService service = instance;
		// A playing, paused or preparing service keeps the list it plays from.
		if (service != null && unexpanded.isSamePlaylist(service.playlist) && service.isStopped()) {
			service.playlist = null;
		}
	}

	private void play(final int index) {
		// Each call starts with no player, so the previous track's player never keeps playing.
		release();
		// An invalid row, such as -1, leaves the service Stopped with no player.
		if (playlist == null || !playlist.isValidIndex(index)) {
			setState(PlayerState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist folder: folder "music" and url "a.mp3"
				// open "music/a.mp3"; without a folder the url is used as is.
				String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
				AssetFileDescriptor asset = getAssets().openFd(path);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else {
				// A track kept for offline use plays from its file.
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
				String path = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : null;
				// A cached copy or a non-web path plays locally; only an uncached http or https
				// URL counts as streaming.
				streaming = path == null && item.hasUrl();
				player.setDataSource(path != null ? path : item.url);
			}
			// TRACK_CHANGED goes out before Preparing; prepareAsync returns at once and onPrepared
			// later starts playback.
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failure to open or set the source is handled like a player error: released,
			// Stopped, and an ERROR broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist picks the row after the ended one; if that row is invalid, play leaves the
		// service Stopped.
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Read before release, since getCurrentItem answers null once the player is gone.
		AudioItem item = getCurrentItem();
		release();
		setState(PlayerState.Stopped);
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, item != null ? item.title : "")));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void resume() {
		player.start();
		setState(PlayerState.Playing);
	}

	private void pause() {
		// Only a playing track pauses; in any other state the action is ignored.
		if (isPlaying()) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		// the stopped track's row reads stopped, not playing or paused
		AudioItem item = getCurrentItem();
		// The same cache name play reads the offline copies from.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (item != null && cache != null && cache.hasItem(item.url)) {
			cache.setStatus(item.url, CacheItem.CacheState.STOPPED);
		}
		release();
		setState(PlayerState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Tells the screens the new state and keeps the service in the foreground while it plays. */
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist carries the state too, so screens holding the playlist can read it.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0);
		// Only the Paused broadcast carries the current item.
		if (newState == PlayerState.Paused) {
			intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
		}
		broadcast(intent);
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		// Playing puts the service in the foreground; Paused leaves it but keeps the notification,
		// while Stopped and Preparing remove it.
		if (newState == PlayerState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(newState != PlayerState.Paused);
		}
	}

	private android.app.Notification buildNotification() {
		// Notification channels exist only from Android O; creating one that already exists does
		// not duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist.title)
				.setOngoing(true);
		// When the playlist names its screen, tapping the notification opens that screen with
		// fromNotification set.
		if (playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void broadcast(Intent intent) {
		broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
