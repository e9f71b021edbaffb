package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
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

/** The Audio 528640 screen, opened from Dashboard, with the services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio528640Test {
	private Host host;
	private ActivityController<Audio528640> controller;
	private Audio528640 screen;
	private AudioService service;

	@Before
	public void open() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		host = new Host();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
		int entry = java.util.Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes))
				.indexOf(Audio528640.class.getName());
		list.performItemClick(null, entry, entry);
		controller = Robolectric.buildActivity(Audio528640.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		host.pump();
		service = host.service(new ComponentName(screen, AudioService.class));
	}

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

	/** Picks a row's context-menu entry of the given group, as a long press offers it. */
	private void contextAction(int group, int row) {
		MenuItem item = new RoboMenuItem(row) {
			@Override
			public int getGroupId() {
				return group;
			}
		};
		screen.onContextItemSelected(item);
		host.pump();
	}

	private void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.pump();
		}
	}

	/** Waits for the track-info dialog, which the lookup task opens from its worker thread. */
	private android.app.Dialog trackInfoDialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listShowsTheTracksAndATapPlaysThatRow() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(1);
		assertEquals("Tone", ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
		row.itemView.performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Tone", service.getCurrentItem().title);
		assertEquals("Tone", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
	}

	@Test
	public void controlsPlayPauseMoveAndStop() {
		click(R.id.play);
		assertEquals("Chime", service.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.next);
		assertEquals("Tone", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Chime", service.getCurrentItem().title);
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
	public void shuffleAndRepeatToggleShowTheirIconAndLastAfterARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		controller.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio528640.class).setup().get();
		host.pump();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		android.content.res.AssetFileDescriptor asset = screen.getAssets().openFd("audio/tone.wav");
		long offset = asset.getStartOffset();
		asset.close();
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
		contextAction(6, 1);
		android.app.Dialog dialog = trackInfoDialog();
		assertEquals("Beep", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Nobody", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>4,1,20,50,3,64,Evening news</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			contextAction(6, 2);
			String stats = ((TextView) trackInfoDialog().findViewById(R.id.shoutcast_text)).getText().toString();
			assertTrue(stats, stats.contains("4 listeners (3 unique)") && stats.contains("Bitrate: 64 kbps"));
			TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
			assertTrue(title.getText().toString().endsWith("Evening news"));
		} finally {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void notificationSoundIsSetOnceStorageAccessIsGranted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		contextAction(2, 1);
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, asked, new int[] {0});
		host.pump();
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void backToStartReachesTheBoundCacheService() {
		AudioCacheService cache = host.service(new ComponentName(screen, AudioCacheService.class));
		String url = "audio/chime.wav";
		cache.setStatus(url, CacheItem.CacheState.STOPPED);
		cache.setProgress2(url, 4000);
		contextAction(18, 0);
		assertEquals(0, cache.getCacheItem(url).progress);
	}

	@Test
	public void staleCacheMarksAreClearedWhenTheCacheServiceConnects() throws Exception {
		AudioCacheService cache = host.service(new ComponentName(screen, AudioCacheService.class));
		AudioCacheService.getCache("audio_cache.dat").setFileName("audio/chime.wav", "gone.wav");
		cache.setComplete("audio/chime.wav", true);
		cache.setStatus("audio/tone.wav", CacheItem.CacheState.PLAYING);
		controller.stop().start();
		host.pump();
		waitFor(() -> cache.getCacheItem("audio/tone.wav").state == CacheItem.CacheState.STOPPED);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem("audio/tone.wav").state);
		assertFalse(cache.getCacheItem("audio/chime.wav").pinned);
	}

	@Test
	public void playbackSurvivesARotation() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		controller.recreate();
		screen = controller.get();
		host.pump();
		assertEquals("Tone", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}
