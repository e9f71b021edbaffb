package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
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

/** The audio screen 528639, opened from Dashboard, with the services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio528639Test {
	private Host host;
	private ActivityController<Audio528639> controller;
	private Audio528639 screen;
	private AudioService service;

	@Before
	public void open() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		host = new Host();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
		int entry = java.util.Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes))
				.indexOf(Audio528639.class.getName());
		list.performItemClick(null, entry, entry);
		controller = Robolectric.buildActivity(Audio528639.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		host.pump();
		service = host.service(new ComponentName(screen, AudioService.class));
	}

	/** LocalBroadcastManager outlives a test: the screen and the services stop listening. */
	@After
	public void close() throws Exception {
		host.destroy();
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

	private void contextAction(int group, int row) {
		screen.onContextItemSelected(new RoboMenuItem(row) {
			@Override
			public int getGroupId() {
				return group;
			}
		});
		host.pump();
	}

	/** Pumps until the condition holds, for work done on the services' worker threads. */
	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.pump();
		}
	}

	private TextView trackInfo(int id) throws InterruptedException {
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void listShowsTheTracksAndATapPlaysThatRow() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(1);
		assertEquals("Chime", ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
		row.itemView.performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Chime", service.getCurrentItem().title);
		assertEquals("Chime", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
	}

	@Test
	public void controlsPlayPauseMoveAndStop() {
		click(R.id.play);
		assertEquals("Tone", service.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.next);
		assertEquals("Chime", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone", service.getCurrentItem().title);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		click(R.id.play);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		host.pump();
		assertEquals(3000, service.getPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatToggleAndLastAfterARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio528639.class).setup();
		screen = controller.get();
		host.pump();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		click(R.id.play);
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTitleTagOfAnAssetTrack() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		android.content.res.AssetFileDescriptor asset = screen.getAssets().openFd("audio/tone.wav");
		long offset = asset.getStartOffset();
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep");
		contextAction(6, 0);
		String title = trackInfo(R.id.title_text).getText().toString();
		assertTrue(title, title.startsWith("Tone") && title.endsWith("Beep"));
	}

	@Test
	public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>7,1,20,50,4,96,Evening news</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			contextAction(6, 2);
			String stats = trackInfo(R.id.shoutcast_text).getText().toString();
			assertTrue(stats, stats.contains("7 listeners (4 unique)") && stats.contains("Bitrate: 96 kbps"));
			assertTrue(trackInfo(R.id.title_text).getText().toString().endsWith("Evening news"));
		} finally {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private void writeSettings(int mode) {
		screen.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void notificationSoundAsksForThePermissionsThenIsSet() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextAction(2, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void backToStartReachesTheCache() {
		AudioCacheService cache = host.service(new ComponentName(screen, AudioCacheService.class));
		String url = "audio/chime.wav";
		cache.setStatus(url, CacheItem.CacheState.STOPPED);
		cache.setProgress2(url, 3000);
		contextAction(18, 1);
		assertEquals(0, cache.getCacheItem(url).progress);
	}

	@Test
	public void theCacheSyncResetsARowLeftPlaying() throws Exception {
		AudioCacheService cache = host.service(new ComponentName(screen, AudioCacheService.class));
		String url = "audio/chime.wav";
		cache.setStatus(url, CacheItem.CacheState.PLAYING);
		controller.stop().start();
		await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.STOPPED);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(url).state);
	}

	@Test
	public void playbackSurvivesARotation() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		controller.recreate();
		screen = controller.get();
		host.pump();
		assertEquals("Chime", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}
