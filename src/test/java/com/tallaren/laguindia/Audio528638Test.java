package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The second audio screen, opened from Dashboard. Its podcast feed, the live stream's status page
 * and the episodes come from a local server, reached through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio528638Test {
	static final String EPISODE = "<item><title>Episode %d</title><enclosure url=\"http://feeds.example.com/%d.mp3\"/></item>";

	private volatile String feed = "<rss><channel>" + String.format(EPISODE, 1, 1) + "</channel></rss>";
	private HttpServer server;
	private Host host;
	private ActivityController<Audio528638> controller;
	private Audio528638 screen;
	private AudioService service;

	@Before
	public void open() throws Exception {
		byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/audio/chime.wav"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/podcast.xml") ? feed.getBytes("UTF-8")
					: path.equals("/7.html") ? "<html><body>12,1,30,100,9,128,Song</body></html>".getBytes("UTF-8") : audio;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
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
				.indexOf(Audio528638.class.getName());
		list.performItemClick(null, entry, entry);
		controller = Robolectric.buildActivity(Audio528638.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		// the unexpanded list has three rows too: wait for the feed's episode in place of the feed
		waitFor(() -> {
			RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
			AudioItem third = recycler.getAdapter() == null ? null : (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(2);
			return third != null && "Episode 1".equals(third.title);
		});
		service = host.service(new ComponentName(screen, AudioService.class));
	}

	@After
	public void close() throws Exception {
		host.destroy();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Runs the host until the condition holds; the manager, the lookups and downloads use worker threads. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		host.pump();
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.pump();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void waitForRows(int count) throws InterruptedException {
		waitFor(() -> {
			RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
			return recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == count;
		});
	}

	/** The row's view, laid out at once: the list fills after the first layout. */
	private View row(int position) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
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

	private TextView trackInfo(int id) throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void listShowsTheExpandedFeedAndATapPlaysThatRow() {
		assertEquals("Live radio", rowTitle(1));
		assertEquals("Episode 1", rowTitle(2));
		row(0).performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Chime", service.getCurrentItem().title);
		assertEquals("Chime", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void refreshFetchesTheFeedAgain() throws Exception {
		feed = "<rss><channel>" + String.format(EPISODE, 1, 1) + String.format(EPISODE, 2, 2) + "</channel></rss>";
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		waitForRows(4);
		assertEquals("Episode 2", rowTitle(3));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		android.content.res.AssetFileDescriptor asset = screen.getAssets().openFd("audio/chime.wav");
		long offset = asset.getStartOffset();
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
		contextAction(6, 0);
		assertEquals("Bell", trackInfo(R.id.title_text).getText().toString());
		assertEquals("Ringer", trackInfo(R.id.artist_text).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
		contextAction(6, 1);
		String stats = trackInfo(R.id.shoutcast_text).getText().toString();
		assertTrue(stats, stats.contains("12 listeners (9 unique)") && stats.contains("Bitrate: 128"));
		assertTrue(trackInfo(R.id.title_text).getText().toString().endsWith("Song"));
	}

	@Test
	public void downloadAndPlayFromTheContextMenuGoesThroughTheCache() throws Exception {
		AudioCacheService cache = host.service(new ComponentName(screen, AudioCacheService.class));
		String url = "http://feeds.example.com/1.mp3";
		contextAction(11, 2);
		waitFor(() -> service.isPlaying());
		assertEquals("Episode 1", service.getCurrentItem().title);
		assertTrue(cache.isCached(url));
	}

	@Test
	public void comingBackSyncsTheCacheStatesWithThePlayer() throws Exception {
		AudioCacheService cache = host.service(new ComponentName(screen, AudioCacheService.class));
		cache.setStatus("audio/chime.wav", CacheItem.CacheState.PLAYING);
		controller.pause().stop().restart().resume();
		waitFor(() -> cache.getCacheItem("audio/chime.wav").state == CacheItem.CacheState.STOPPED);
	}

	@Test
	public void playbackAndTheListSurviveARotation() throws Exception {
		row(0).performClick();
		controller.recreate();
		screen = controller.get();
		waitForRows(3);
		assertEquals("Chime", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}
