package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio screen whose list holds a podcast feed, opened from Dashboard. The feed, the live
 * stream's status page and the episodes come from a local server, reached through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio528641Test {
	private static final String EPISODE = "<item><title>Episode %d</title><description>Part %1$d</description>"
			+ "<enclosure url=\"http://feeds.example.com/%1$d.wav\"/></item>";
	private volatile String feed = "<rss><channel>" + String.format(EPISODE, 1) + String.format(EPISODE, 2) + "</channel></rss>";
	private HttpServer server;
	private Host host;
	private Intent opened;
	private ActivityController<Audio528641> controller;
	private Audio528641 screen;
	private AudioService service;

	@Before
	public void open() throws Exception {
		byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/audio/chime.wav"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/audio528641.xml") ? feed.getBytes("UTF-8")
					: path.equals("/7.html") ? "<html><body>12,1,30,100,9,128,Evening news</body></html>".getBytes("UTF-8") : audio;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		host = new Host();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
		int entry = java.util.Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes))
				.indexOf(Audio528641.class.getName());
		list.performItemClick(null, entry, entry);
		opened = shadowOf(dashboard).getNextStartedActivity();
		start();
		service = host.service(new ComponentName(screen, AudioService.class));
	}

	/** Starts the screen and waits until its list holds the expanded (or the stored) tracks. */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(Audio528641.class, opened).setup();
		screen = controller.get();
		await(() -> rows() == 4);
	}

	@After
	public void close() throws Exception {
		host.destroy();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Runs the app, whose playlist manager and lookups work on threads of their own, until done holds. */
	private void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.pump();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("timed out", done.getAsBoolean());
		// lets the list lay out its new rows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private int rows() {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		return adapter == null ? 0 : adapter.getItemCount();
	}

	/** The row's view, scrolled into sight first. */
	private RecyclerView.ViewHolder row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.findViewHolderForAdapterPosition(index);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.pump();
	}

	/** Picks a row's context-menu entry of the given group, as a long press offers it. */
	private void contextAction(int group, int index) {
		MenuItem item = new RoboMenuItem(index) {
			@Override
			public int getGroupId() {
				return group;
			}
		};
		screen.onContextItemSelected(item);
		host.pump();
	}

	private void tapRow(int index) {
		row(index).itemView.performClick();
		host.pump();
	}

	@Test
	public void listShowsTheFeedExpandedAndATapPlaysThatRow() {
		assertEquals("Live radio", ((TextView) row(1).itemView.findViewById(R.id.row_title)).getText().toString());
		assertEquals("Episode 1", ((TextView) row(2).itemView.findViewById(R.id.row_title)).getText().toString());
		assertEquals("Part 2", ((TextView) row(3).itemView.findViewById(R.id.row_description)).getText().toString());
		tapRow(2);
		assertTrue(service.isPlaying());
		assertEquals("http://feeds.example.com/1.wav", service.getCurrentItem().url);
		assertEquals("Episode 1", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void refreshFetchesTheFeedAgain() throws Exception {
		feed = feed.replace("</channel>", String.format(EPISODE, 3) + "</channel>");
		menu(R.id.refresh);
		await(() -> rows() == 5);
		assertEquals("Episode 3", ((TextView) row(4).itemView.findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void controlsPlayPauseMoveAndStop() {
		click(R.id.play);
		assertEquals("Chime", service.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(screen.findViewById(R.id.play).isShown());
		click(R.id.next);
		assertEquals("Live radio", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Chime", service.getCurrentItem().title);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tapRow(3);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		host.pump();
		assertEquals(3000, service.getPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	private int repeatIcon() {
		return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleAndRepeatChangeShowTheirToastAndIconAndLastAfterARestart() throws Exception {
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		Object off = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		start();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		menu(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
	}

	@Test
	public void shareSendsTheNowPlayingTextWithTheEpisodeUrl() {
		tapRow(2);
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode 1 http://feeds.example.com/1.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Waits for the track-info dialog, which the lookup opens once its worker is done. */
	private android.app.Dialog trackInfoDialog() throws Exception {
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsTheTagsOfTheAssetTrack() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		android.content.res.AssetFileDescriptor asset = screen.getAssets().openFd("audio/chime.wav");
		long offset = asset.getStartOffset();
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		contextAction(6, 0);
		android.app.Dialog dialog = trackInfoDialog();
		assertEquals("Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Bell Ringers", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStatsOfTheLiveStream() throws Exception {
		contextAction(6, 1);
		android.app.Dialog dialog = trackInfoDialog();
		String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(stats, stats.contains("12 listeners (9 unique)") && stats.contains("Bitrate: 128 kbps"));
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Evening news"));
	}

	@Test
	public void notificationSoundAsksForBothPermissionsThenIsSet() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
		String writeSettings = AppOpsManager.permissionToOp(Manifest.permission.WRITE_SETTINGS);
		shadowOf(ops).setMode(writeSettings, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextAction(2, 0);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(ops).setMode(writeSettings, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void cacheActionsReachTheCacheService() throws Exception {
		AudioCacheService cache = host.service(new ComponentName(screen, AudioCacheService.class));
		tapRow(2);
		controller.pause().stop().restart().start().resume();
		// back on the screen, the cache service is bound again and marks the row that plays from the network
		await(() -> "streaming".equals(((TextView) row(2).itemView.findViewById(R.id.row_state)).getText().toString()));
		contextAction(11, 3);
		await(() -> service.isPlaying() && service.getCurrentItem().title.equals("Episode 2"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem("http://feeds.example.com/2.wav").state);
		contextAction(19, 3);
		await(() -> !cache.isCached("http://feeds.example.com/2.wav"));
	}

	@Test
	public void playbackAndTheListSurviveARotation() throws Exception {
		tapRow(2);
		controller.recreate();
		screen = controller.get();
		await(() -> rows() == 4);
		assertEquals("Episode 1", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}
