/*
 * Drives the second audio screen against a local HTTP server that the @Before step starts with
 * serve. The server answers the podcast feed, the /7.html status page that StreamInfoTask asks
 * for, and every other path with the bytes of the bundled chime wav. The list is Chime, Live radio
 * and then the feed's episodes, so its length follows the feed. Tests change the feed, play and
 * download rows, and restart or rotate the screen. They poll with waitFor because the feed,
 * playback and downloads finish on other threads.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The second audio screen. Its podcast feed, the live stream's status page and the episodes come
 * from a local server.
 */
public class Audio528638Test extends ScreenCase<Audio528638> {
	/**
	 * The two %d fill in the episode number and the file name, so String.format(EPISODE, 2, 2)
	 * gives Episode 2 at .../2.mp3.
	 */
	static final String EPISODE = "<item><title>Episode %d</title><enclosure url=\"http://feeds.example.com/%d.mp3\"/></item>";

	/**
	 * Volatile because the server thread reads the feed while a test thread replaces it, as
	 * refreshFetchesTheFeedAgain does.
	 */
	private volatile String feed = "<rss><channel>" + String.format(EPISODE, 1, 1) + "</channel></rss>";

	@Before
	public void open() throws Exception {
		byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/audio/chime.wav"));
		serve("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/podcast.xml") ? feed.getBytes("UTF-8")
					: path.equals("/7.html") ? "<html><body>12,1,30,100,9,128,Song</body></html>".getBytes("UTF-8") : audio;
			// Episode paths end in .mp3 and are labelled audio/mpeg, though the body is the wav
			// file.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		open(Audio528638.class);
		// The feed is fetched in the background, so no test starts until its episode sits at row
		// 2.
		waitFor(this::episodeListed);
	}

	/** The unexpanded list has three rows too: the feed's episode stands in place of the feed. */
	private boolean episodeListed() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// The adapter is null until the screen sets it, and row 2 is read as an AudioItem through
		// PlaylistAdapter.
		AudioItem third = recycler.getAdapter() == null ? null : (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(2);
		return third != null && "Episode 1".equals(third.title);
	}

	private void waitForRows(int count) throws InterruptedException {
		waitFor(() -> {
			RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
			return recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == count;
		});
	}

	private String rowTitle(int position) {
		return ((TextView) rowView(position).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void listShowsTheExpandedFeedAndATapPlaysThatRow() {
		assertEquals("Live radio", rowTitle(1));
		assertEquals("Episode 1", rowTitle(2));
		rowView(0).performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Chime", service.getCurrentItem().title);
		assertEquals("Chime", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void controlsPlayPauseMoveAndStop() {
		click(R.id.play);
		assertEquals("Chime", service.getCurrentItem().title);
		pauseAndResume();
		click(R.id.next);
		// Next from Chime lands on the live stream at row 1.
		assertEquals("Live radio", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Chime", service.getCurrentItem().title);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void aPlayingRowIsPausedFromItsMenu() throws Exception {
		pauseFromTheRowMenu(0);
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowIntoView() {
		goToCurrentTrack(2);
	}

	@Test
	public void theNotificationOfAnEpisodeOpensThisScreen() throws Exception {
		rowView(2).performClick();
		waitFor(() -> service.isPlaying());
		// The tap intent of the foreground notification must reopen this screen class and carry
		// fromNotification set to true.
		PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
		Intent open = shadowOf(tap).getSavedIntent();
		assertEquals(Audio528638.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void refreshFetchesTheFeedAgain() throws Exception {
		// A second episode makes four rows, with Episode 2 last at position 3.
		feed = "<rss><channel>" + String.format(EPISODE, 1, 1) + String.format(EPISODE, 2, 2) + "</channel></rss>";
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		waitForRows(4);
		assertEquals("Episode 2", rowTitle(3));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		DataSource source = assetSource("audio/chime.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
		contextAction(6, 0);
		assertEquals("Bell", trackInfo(R.id.title_text).getText().toString());
		assertEquals("Ringer", trackInfo(R.id.artist_text).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
		contextAction(6, 1);
		String stats = trackInfo(R.id.shoutcast_text).getText().toString();
		// The counts come from fields one and five of the served page, 12 and 9, and the bitrate
		// from field six, 128.
		assertTrue(stats, stats.contains("12 listeners (9 unique)") && stats.contains("Bitrate: 128"));
		assertTrue(trackInfo(R.id.title_text).getText().toString().endsWith("Song"));
	}

	@Test
	public void downloadAndPlayFromTheContextMenuGoesThroughTheCache() throws Exception {
		String url = "http://feeds.example.com/1.mp3";
		contextAction(11, 2);
		waitFor(() -> service.isPlaying());
		assertEquals("Episode 1", service.getCurrentItem().title);
		// Playing from the context menu on row 2 both starts the episode and leaves its URL in the
		// cache.
		assertTrue(cache.isCached(url));
	}

	private String rowState(int position) {
		return ((TextView) rowView(position).findViewById(R.id.row_state)).getText().toString();
	}

	/** After it plays, is paused and stopped, the row still offers its file: Play it (14) and Delete download (19). */
	@Test
	public void aDownloadStaysOnItsRowThroughPlayAndStopAndADeleteClearsIt() throws Exception {
		contextAction(12, 2);
		waitFor(() -> "downloaded".equals(rowState(2)));
		contextAction(14, 2);
		waitFor(() -> service.isPlaying());
		contextAction(16, 2);
		contextAction(17, 2);
		waitFor(() -> "downloaded".equals(rowState(2)) && rowMenuEntry(2, 17) == null && rowMenuEntry(2, 12) == null
				&& rowMenuEntry(2, 14) != null && rowMenuEntry(2, 19) != null);
		// Delete download returns the row to ready and brings back entry 12, the entry that
		// started the download at the top of this test.
		contextAction(19, 2);
		waitFor(() -> "ready".equals(rowState(2)) && rowMenuEntry(2, 12) != null);
	}

	@Test
	public void aDownloadIsStillThereWhenTheAppStartsAgain() throws Exception {
		contextAction(11, 2);
		waitFor(() -> service.isPlaying());
		controller.pause().stop().destroy();
		// The host is destroyed as well, so the cached file and the row's downloaded state must
		// come back after a full restart.
		host.destroy();
		open(Audio528638.class);
		waitFor(() -> episodeListed() && cache.isCached("http://feeds.example.com/1.mp3") && "downloaded".equals(rowState(2)));
	}

	@Test
	public void comingBackSyncsTheCacheStatesWithThePlayer() throws Exception {
		// The cache says PLAYING while nothing plays, and pausing, stopping, restarting and
		// resuming the screen must bring it back to STOPPED.
		cache.setStatus("audio/chime.wav", CacheItem.CacheState.PLAYING);
		controller.pause().stop().restart().resume();
		waitFor(() -> cache.getCacheItem("audio/chime.wav").state == CacheItem.CacheState.STOPPED);
	}

	@Test
	public void playbackAndTheListSurviveARotation() throws Exception {
		rowView(0).performClick();
		controller.recreate();
		screen = controller.get();
		// The recreated screen builds its list again, so the test waits for all three rows before
		// checking the now-playing title.
		waitForRows(3);
		assertEquals("Chime", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}
