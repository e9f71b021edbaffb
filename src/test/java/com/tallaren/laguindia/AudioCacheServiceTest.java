/*
 * Exercises AudioCacheService under Robolectric by calling onStartCommand with its own action
 * intents and calling its public methods directly, then checking the local broadcasts, the index
 * entries and the files that result. Audio comes from an in-process HTTP server on a free loopback
 * port, and the path prefix picks the reply: a 404, a body stalled on a latch, a body trickled in
 * small chunks, or the whole WAV asset. The framework does not run the services the cache service
 * starts; pump drains the main looper, builds each started service class once and hands it the
 * intent, repeating until a condition holds or ten seconds pass. The receiver keeps every
 * broadcast in arrival order, so last, await and statuses can search the list, and tests clear it
 * before a step they want to observe alone.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService driven with its own intents and bound calls. The services it starts are run
 * from the intents it hands to the host; the audio comes from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The tests join these prefixes to short names to form the service's action strings, broadcast
	 * actions and extra keys, as in ACTION plus DOWNLOAD.
	 */
	static final String ACTION = "com.tallaren.laguindia.AudioCache.action.";
	static final String BROADCAST = "com.tallaren.laguindia.AudioCache.broadcast.";
	static final String EXTRA = "com.tallaren.laguindia.extra.";
	/**
	 * Index file names: changeCurrentFile switches to SHARED, while preloadFile reads SCREEN and,
	 * as one test expects, merges it into the shared index.
	 */
	static final String SHARED = "audio_cache.dat";
	static final String SCREEN = "Audio528637_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver, so it only grows while pump idles the looper.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Synchronized because the server's handler thread appends while the test thread reads; its
	 * size counts the requests that reached the server, one per fetch.
	 */
	private final List<String> accepts = java.util.Collections.synchronizedList(new ArrayList<String>());
	/**
	 * One controller per started service class, so repeated starts reuse one instance as the
	 * platform would; stop destroys them all.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
	/**
	 * Holds the /slow reply after its first 100 bytes until it is counted down, either by a test
	 * or by stop.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private byte[] audio;
	private HttpServer server;
	private String base;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Incremented for each intent pump delivers, so every onStartCommand of a helper gets a new
	 * id.
	 */
	private int startId;

	@Before
	public void start() throws Exception {
		// The relative path means the tests must run with the module directory as working
		// directory; the same bytes are served and compared with the downloaded file.
		audio = Files.readAllBytes(Paths.get("src/main/assets/audio/chime.wav"));
		// Port 0 lets the system choose a free port; base is then built from the address actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Records the Accept header of each request, or null if it has none, so a test can
			// check both what was asked for and how many fetches happened.
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			// Only paths ending in .html are labelled text/html; the service is expected to refuse
			// such a reply when it asked for audio.
			boolean page = path.endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
			if (path.startsWith("/missing")) {
				// A length of -1 tells the server that no body follows.
				exchange.sendResponseHeaders(404, -1);
			} else if (path.startsWith("/slow")) {
				// Announces the full length but sends only 100 bytes, so the client sees a
				// download still under way until release is counted down, or ten seconds pass.
				exchange.sendResponseHeaders(200, audio.length);
				OutputStream out = exchange.getResponseBody();
				out.write(audio, 0, 100);
				out.flush();
				try {
					release.await(10, TimeUnit.SECONDS);
					out.write(audio, 100, audio.length - 100);
				} catch (Exception e) {
					// the client went away
				}
			} else if (path.startsWith("/trickle")) {
				exchange.sendResponseHeaders(200, audio.length);
				OutputStream out = exchange.getResponseBody();
				try {
					// Sends 64 bytes every 20 ms, so a 6400-byte file would take 100 writes and
					// about two seconds, which leaves time to cancel mid-transfer.
					for (int at = 0; at < audio.length; at += 64) {
						out.write(audio, at, Math.min(64, audio.length - at));
						out.flush();
						Thread.sleep(20);
					}
				} catch (Exception e) {
					// the client went away
				}
			} else {
				exchange.sendResponseHeaders(200, audio.length);
				exchange.getResponseBody().write(audio);
			}
			// Ends the exchange in every branch, including the partial ones once their writes
			// finish or fail.
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		// putCache is called on the class, not on an instance, so what it holds can carry over
		// between tests; clearing both names starts each test with no index in memory.
		for (String name : new String[] { SHARED, SCREEN }) {
			AudioCacheService.putCache(name, null);
		}
		IntentFilter filter = new IntentFilter();
		// Every broadcast action the tests look for, registered on one receiver.
		for (String action : new String[] { "SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED", "ERROR", "CANCELLED",
				"DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE" }) {
			filter.addAction(BROADCAST + action);
		}
		// A filter must list every category an intent carries, so the DEFAULT category lets
		// broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// create() only runs onCreate; commands are delivered by the tests through onStartCommand.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void stop() {
		// Frees a /slow handler that is still waiting, so it does not hold the server until its
		// timeout.
		release.countDown();
		// LocalBroadcastManager outlives a test: nothing of this one may go on listening
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// The main service is ended before the helpers it started, and the server last, so no
		// helper is left fetching from a closed server.
		controller.destroy();
		for (ServiceController<? extends Service> helper : helpers.values()) {
			helper.destroy();
		}
		server.stop(0);
	}

	/** Runs the main looper and the services the app starts until the condition holds. */
	private void pump(BooleanSupplier until) throws Exception {
		// The deadline is ten seconds from the call; the assertion below fails the test once it
		// has passed.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// LocalBroadcastManager delivers on the main looper, so the receiver only sees
			// broadcasts after this idle.
			shadowOf(Looper.getMainLooper()).idle();
			// Drains every intent the app gave to startService; Robolectric records these without
			// running the service.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
				// The service class comes from the intent's component, so only explicit intents
				// can be handled here.
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> helper = helpers.get(type);
				if (helper == null) {
					// Only the first intent of a class is passed to buildService; later intents go
					// to the instance already created.
					helper = Robolectric.buildService(type, started).create();
					helpers.put(type, helper);
				}
				// Calls onStartCommand directly with a new start id, then idles again so work that
				// the start posts, including further starts, is run in this same round.
				helper.get().onStartCommand(started, 0, ++startId);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The condition is checked only after the queue is drained, so even a condition that
			// is already true runs one full round first.
			if (until.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives the download threads and the server time to progress before
			// the next round.
			Thread.sleep(10);
		}
	}

	/**
	 * Searches from the newest end, so the latest broadcast of that action wins; null when none
	 * arrived since the last clear.
	 */
	private Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(BROADCAST + action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns once a matching broadcast is in the list; a broadcast left over from before a clear
	 * would satisfy it at once, so callers clear first.
	 */
	private Intent await(String action) throws Exception {
		pump(() -> last(action) != null);
		return last(action);
	}

	/**
	 * Collects in arrival order the STATUS extra of each STATUS_CHANGE for this URL, giving the
	 * sequence of states the entry went through.
	 */
	private List<String> statuses(String url) {
		List<String> seen = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
				seen.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return seen;
	}

	/**
	 * Appends the action name to the prefix and hands the intent straight to the service, as a
	 * platform start would, always with start id 1.
	 */
	private void command(String action, Intent intent) {
		service.onStartCommand(intent.setAction(ACTION + action), 0, 1);
	}

	/**
	 * Clears earlier broadcasts first, so the DOWNLOADED intent returned belongs to this request.
	 */
	private Intent download(String url) throws Exception {
		broadcasts.clear();
		command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url));
		return await("DOWNLOADED");
	}

	/**
	 * Points the service at the shared index so finished downloads are saved there, then drops the
	 * broadcasts of that load.
	 */
	private void useSharedFile() throws Exception {
		service.changeCurrentFile(SHARED);
		pump(() -> last("ERROR") != null); // a first run has no index file yet
		broadcasts.clear();
	}

	/**
	 * Foreground counts only if a notification was posted and stopForeground has not been called
	 * since.
	 */
	private boolean isForeground() {
		return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
	}

	/**
	 * Follows one download end to end: foreground during the fetch, file bytes equal to the served
	 * audio, entry DOWNLOADED, states in order, the Accept header sent, the autoplay PendingIntent
	 * fired, and the entry written to the index file.
	 */
	@Test
	public void downloadStoresTheFileMarksItCompleteAndAutoplays() throws Exception {
		useSharedFile();
		String url = base + "track.wav";
		// The service sends this immutable broadcast PendingIntent when autoplay is asked for;
		// Robolectric records it among the app's broadcasts.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// Checked before any pump, so the service must enter the foreground while handling the
		// command itself.
		assertTrue(isForeground());
		Intent downloaded = await("DOWNLOADED");

		String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
		assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
		assertTrue(service.isCached(url));
		assertEquals(path, service.getCacheItem(url).filePath);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(url).toString());
		assertEquals("[audio/*]", accepts.toString());
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertFalse(isForeground());
		// the finished download is saved into the shared index
		assertEquals(SHARED, await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Reads the index file anew rather than asking the service, which proves the entry was
		// written to disk.
		assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath(SHARED)).isCached(url));
	}

	/**
	 * A second request for a cached URL answers ALREADY_IN_CACHE with the same path and makes no
	 * new request: accepts still holds only the first.
	 */
	@Test
	public void aSecondDownloadOfTheSameUrlIsAlreadyInCache() throws Exception {
		String path = download(base + "track.wav").getStringExtra(EXTRA + "TO_PATH");
		broadcasts.clear();
		command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", base + "track.wav"));
		Intent cached = await("ALREADY_IN_CACHE");
		assertEquals(path, cached.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, accepts.size());
		assertFalse(isForeground());
	}

	/**
	 * A 404 and an HTML reply both count as failures: the message names the cause, the entry is
	 * left in ERROR with no file, and foreground is dropped.
	 */
	@Test
	public void aFailingUrlAnswersErrorWithItsMessage() throws Exception {
		String url = base + "missing.wav";
		command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url));
		Intent error = await("ERROR");
		assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
		// The message doubles as the assertion text, so a failure shows what the service actually
		// reported.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(isForeground());

		// a web page where audio was asked for is refused too
		broadcasts.clear();
		command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", base + "login.html"));
		assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(service.isCached(base + "login.html"));
	}

	@Test
	public void cancelDownloadStopsOneUnderWay() throws Exception {
		// Trickle keeps the transfer open long enough to cancel it after DOWNLOADING; neither the
		// final file nor its .part file may remain.
		String url = base + "trickle.wav";
		command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url));
		await("DOWNLOADING");
		service.cancelDownload(url);
		// Polls the entry's state, which pump checks after each round of posted work.
		pump(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
		String path = service.getFilePath(url);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertFalse(isForeground());
		// No DOWNLOADED broadcast arrived, so the partial transfer was not reported as complete.
		assertNull(last("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheFileAndTheEntry() throws Exception {
		// DELETE removes the file and the cached mark, but the entry stays, reset to READY.
		String url = base + "track.wav";
		String path = download(url).getStringExtra(EXTRA + "TO_PATH");
		command("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", url));
		Intent deleted = await("DELETED");
		assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
	}

	@Test
	public void saveAndLoadRoundTripTheIndexFile() throws Exception {
		// Saves one entry through SAVE_CACHE, replaces the map in memory, and loads the entry back
		// through LOAD_CACHE.
		useSharedFile();
		String url = base + "kept.wav";
		service.cacheMap.setFileName(url, "kept.wav");
		// setComplete(true) comes back as item.pinned, per the assertion below.
		service.setComplete(url, true);
		service.setStatus(url, CacheItem.CacheState.DOWNLOADED);
		service.setProgress(url, 1500);
		command("SAVE_CACHE", new Intent());
		assertEquals(SHARED, await("SAVED").getStringExtra(EXTRA + "FILENAME"));

		service.cacheMap = new AudioCacheMap(null); // an empty index in memory: the entry can only come back from the file
		assertFalse(service.hasItem(url));
		command("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", SHARED));
		assertEquals(SHARED, await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		CacheItem item = service.getCacheItem(url);
		assertTrue(item.pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// Only a file name was set, and the loaded path is that name joined to the cache
		// directory.
		assertEquals(new File(CachePrefs.getCacheDirectory(), "kept.wav").getPath(), item.filePath);
		assertEquals(1500, item.progress);
	}

	@Test
	public void changeCurrentFileAndPreloadFileLoadTheSharedAndTheScreenIndex() throws Exception {
		// Writes both index files directly, loads the shared one with changeCurrentFile and the
		// screen one with preloadFile, and expects entries of both to be cached afterwards.
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setComplete(base + "a.wav", true);
		shared.writeTo(app.getFileStreamPath(SHARED));
		AudioCacheMap screen = new AudioCacheMap(null);
		screen.setComplete(base + "b.wav", true);
		screen.writeTo(app.getFileStreamPath(SCREEN));

		service.changeCurrentFile(SHARED);
		assertEquals(SHARED, await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(base + "a.wav"));

		broadcasts.clear();
		service.preloadFile(SCREEN);
		assertEquals(SCREEN, await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(base + "a.wav"));
		assertTrue(service.isCached(base + "b.wav"));
		// the screen's own index is merged once into the shared one, then deleted and not read again
		pump(() -> !app.getFileStreamPath(SCREEN).exists());
		service.preloadFile(SCREEN);
		// Checked without pumping: preloading a file already merged and deleted starts no service
		// at all.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void setStatusBroadcastsStatusChange() throws Exception {
		// Each setStatus broadcasts STATUS_CHANGE with the state's name and the URL and updates
		// the stored entry, even for a URL never downloaded.
		String url = base + "track.wav";
		service.setStatus(url, CacheItem.CacheState.PLAYING);
		Intent change = await("STATUS_CHANGE");
		assertEquals("PLAYING", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
		service.setStatus(url, CacheItem.CacheState.PAUSED);
		// The list was not cleared, so the earlier PLAYING broadcast counts toward the two awaited
		// here.
		pump(() -> broadcasts.size() >= 2);
		assertEquals("[PLAYING, PAUSED]", statuses(url).toString());
		assertEquals(CacheItem.CacheState.PAUSED, service.getCacheItem(url).state);
	}

	// The rules the jobs rest on

	@Test
	public void aRequestThatDownloadsNothingLeavesNoForegroundBehind() throws Exception {
		// A DOWNLOAD without FROM_URI must neither enter the foreground nor start a helper;
		// pump(() -> true) runs one round of posted work before the checks.
		command("DOWNLOAD", new Intent());
		pump(() -> true);
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void overwriteIsPassedOnAndFetchesTheFileAgain() throws Exception {
		// With OVERWRITE a cached URL is fetched again: the extra reaches the started helper, and
		// the server sees a second request.
		String url = base + "track.wav";
		download(url);
		broadcasts.clear();
		command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
		// Peeked before any pump, while the started intent is still queued and can be read.
		assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
		await("DOWNLOADED");
		assertEquals(2, accepts.size());
		assertFalse(isForeground());
	}

	@Test
	public void aDownloadFinishedAfterTheFileChangedIsRecordedInTheFileItWasStartedFor() throws Exception {
		useSharedFile();
		// The /slow transfer stays open while the current file switches to SCREEN; the entry then
		// leaves memory, yet once released the finished download must be recorded in the shared
		// index under the returned path.
		String url = base + "slow.wav";
		command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url));
		await("DOWNLOADING");
		service.changeCurrentFile(SCREEN);
		// hasItem is false because the map in memory now belongs to the other file.
		assertFalse(service.hasItem(url));
		release.countDown();
		Intent downloaded = await("DOWNLOADED"); // after AudioCacheUpdater has saved the shared index
		AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath(SHARED));
		assertTrue(saved.isCached(url));
		assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), saved.getFilePath(url));
		assertFalse(isForeground());
	}

	@Test
	public void theIndexMapMergesKeepsFilesApartAndReadsBack() throws Exception {
		// Checks AudioCacheMap alone: merging, distinct file names, and a write and read round
		// trip.
		AudioCacheMap disk = new AudioCacheMap(null);
		disk.setFileName("http://x.example.com/a.mp3", "a.mp3");
		disk.setComplete("http://x.example.com/a.mp3", true);
		AudioCacheMap memory = new AudioCacheMap(null);
		memory.setStatus("http://x.example.com/a.mp3", CacheItem.CacheState.PLAYING);
		memory.setStatus("http://x.example.com/b.mp3", CacheItem.CacheState.DOWNLOADING);
		disk.merge(memory);
		// the newer in-memory status wins, but the file known on disk is kept
		assertTrue(disk.isCached("http://x.example.com/a.mp3"));
		assertEquals(CacheItem.CacheState.PLAYING, disk.getStatus("http://x.example.com/a.mp3"));
		assertNotNull(disk.getFilePath("http://x.example.com/a.mp3"));

		// The same last segment under different paths must yield different names.
		assertFalse(disk.newFileName("http://x.example.com/1/a.mp3").equals(disk.newFileName("http://x.example.com/2/a.mp3")));
		// The query string is not kept: the name ends with an underscore and the last path
		// segment.
		assertTrue(disk.newFileName("http://x.example.com/a.mp3?x=1").endsWith("_a.mp3"));

		File file = app.getFileStreamPath("index.dat");
		disk.writeTo(file);
		AudioCacheMap read = AudioCacheMap.readFrom(file);
		assertTrue(read.hasItem("http://x.example.com/a.mp3"));
		// nothing downloads or plays after a restart: the download is queued again, the track stopped
		assertEquals(CacheItem.CacheState.QUEUED, read.getStatus("http://x.example.com/b.mp3"));
		assertEquals(CacheItem.CacheState.STOPPED, read.getStatus("http://x.example.com/a.mp3"));
		// Reading a file that does not exist throws FileNotFoundException; assertTrue(false) fails
		// the test if the read returns.
		try {
			AudioCacheMap.readFrom(app.getFileStreamPath("none.dat"));
			assertTrue(false);
		} catch (FileNotFoundException expected) {
		}
	}
}
