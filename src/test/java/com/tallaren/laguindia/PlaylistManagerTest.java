/*
 * Runs Audio528638_PlaylistManager's intent handler directly for its EXPAND, LOAD and SAVE
 * actions. Each test checks the last local broadcast an action sends, along with the static
 * current playlist. A receiver registered before each test collects the broadcasts. A local HTTP
 * server, reached through the JVM proxy properties, serves the podcast feed that expanding
 * downloads. The current playlist is static, so tests set or clear it before the action that reads
 * it.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio528638_PlaylistManager driven with its own intents; its track arrays hold a podcast feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String PREFIX = "com.tallaren.laguindia.Audio528638.PlaylistManager.";
	static final String EXTRA = "com.tallaren.laguindia.PlaylistManager.extra.";
	static final String FILE = "Audio528638_playlist.json";
	static final String FEED = "<rss><channel><title>Show</title>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://feeds.example.com/1.mp3\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://feeds.example.com/2.mp3\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private HttpServer server;

	@Before
	public void listen() throws Exception {
		IntentFilter filter = new IntentFilter();
		// The five broadcast actions the manager may answer with. handle() clears the list first,
		// so if an action sends none of these, its get(size - 1) throws IndexOutOfBoundsException.
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// the feed's host is reached through a proxy setting that points at this machine
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the feed as its body, but only /podcast.xml is answered with 200 and any
		// other path with 404. Through a proxy the request line carries the full URL, and
		// getPath() still yields just its path.
		server.createContext("/", exchange -> {
			byte[] body = FEED.getBytes("UTF-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/podcast.xml") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The JVM's default proxy selector reads these properties, so any plain http address
		// reaches this server whatever its host. stop() clears them so later tests connect
		// directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Runs onHandleIntent on a freshly created service, synchronously on the test thread. It then
	 * idles the main looper so LocalBroadcastManager delivers what was sent, and returns the
	 * newest broadcast.
	 */
	private Intent handle(String action, Intent intent) {
		broadcasts.clear();
		intent.setAction(PREFIX + "action." + action);
		Robolectric.buildIntentService(Audio528638_PlaylistManager.class).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private Intent expand() {
		// The resource-built playlist is made current first, because EXPAND works on the current
		// playlist and is expected to replace its feed entry with the feed's episodes.
		Audio528638_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio528638/playlist", "Tracks")
				.withResources(app, R.array.Audio528638_track_files, R.array.Audio528638_track_titles,
						R.array.Audio528638_track_descriptions, R.array.Audio528638_track_types).build());
		return handle("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio528638_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio528638_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528638_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528638_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private Intent load() {
		return handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE));
	}

	@Test
	public void expandReplacesTheFeedWithItsEpisodesAndSaves() {
		// With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED arrives first and PLAYLIST_SAVED last.
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", expand().getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		Playlist expanded = Audio528638_PlaylistManager.getCurrentPlaylist();
		// Four entries: item 1 is a live stream, and the feed's two items with an enclosure fill
		// items 2 and 3. The feed item without one, No audio, is left out.
		assertEquals(4, expanded.size());
		assertEquals("Live radio", expanded.getItem(1).title);
		assertTrue(expanded.getItem(1).type.isLiveStream());
		assertEquals("Episode 1", expanded.getItem(2).title);
		assertEquals("First", expanded.getItem(2).description);
		assertEquals("http://feeds.example.com/2.mp3", expanded.getUrl(3));
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertFalse(Audio528638_PlaylistManager.isLoading(app));
	}

	@Test
	public void anUnreadableFeedFailsTheExpand() {
		// With no context left, the server itself answers every request with 404. The feed can't
		// be read, so the manager sends ERROR with status ERROR_EXPANDING.
		server.removeContext("/");
		Intent error = expand();
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadGivesAFreshFileBackAndRefusesAStaleOrMissingOne() {
		// Nothing has been saved yet in this test, so LOAD reports NOT_FOUND.
		assertEquals("NOT_FOUND", load().getStringExtra(EXTRA + "STATUS"));
		expand();
		// Clearing the current playlist makes the assertions below see only what LOAD read back
		// from the file.
		Audio528638_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = load();
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("Audio528638/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio528638_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, playlist.size());
		assertEquals("Episode 2", playlist.getItem(3).title);
		assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(1).type);

		File file = app.getFileStreamPath(FILE);
		// 2 * 24 * 3600 * 1000L is 172,800,000 ms, which backdates the file by two days. A plain
		// LOAD intent must then answer PLAYLIST_NOT_LOADED with status STALE.
		file.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		Intent stale = load();
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		// with a max age of 0 any age loads
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED",
				handle("LOAD", Audio528638_PlaylistManager.createLoadIntent(app, FILE)).getAction());
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrFails() {
		// A one-track playlist built from plain arrays instead of resources. Saving and then
		// loading it must give back its title.
		Audio528638_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "Tracks")
				.expand(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "file" }).build());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load().getAction());
		assertEquals("A", Audio528638_PlaylistManager.getCurrentPlaylist().getItem(0).title);
		// A SAVE intent without FILENAME has nowhere to write and is answered with status
		// ERROR_SAVING.
		assertEquals("ERROR_SAVING", handle("SAVE", new Intent()).getStringExtra(EXTRA + "STATUS"));
	}
}
