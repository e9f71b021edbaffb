/*
 * Exercises the background tasks that gather track information. StreamInfoTask reads a local
 * server's status page, AssetInfoTask reads metadata registered with Robolectric's retriever
 * shadow, and LocalInfoTask gets a path with no tags. Each task runs to completion under a
 * timeout, then the main looper is idled. That delivers results posted back to the main thread to
 * listeners, which collect them in lists the tests check afterwards.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private final List<String> events = new ArrayList<String>();
	private final List<AudioData> results = new ArrayList<AudioData>();
	private HttpServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** A stream URL whose server's /7.html answers with that page. */
	private String serve(final String page) throws Exception {
		// Port 0 picks a free port. The returned URL names /stream on this server, yet only
		// /7.html is served, so the tests depend on the task reading that page.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private void fetch(String url) throws Exception {
		// Results go to results, and errors go to events as "code text", so an unexpected error
		// shows up as a non-empty events string.
		StreamInfoTask task = new StreamInfoTask(new Fetcher.Listener() {
			@Override
			public void onResult(AudioData data) {
				results.add(data);
			}

			@Override
			public void onError(String text, int code) {
				events.add(code + " " + text);
			}
		});
		run(task, url);
	}

	@SafeVarargs
	private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		// get waits up to 20 seconds for the background work. The completion callback is posted to
		// the main looper, and the idle is what delivers it.
		task.execute(params).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamTaskReadsTheStatusPage() throws Exception {
		// The comma-separated fields map in order to current listeners, status, peak, max, unique
		// listeners and bitrate. Everything after the sixth comma, commas included, is the song
		// title.
		fetch(serve("<html><head><meta></head><body>3,1,10,100,5,128,Artist - Song, Part 2</body></html>"));
		assertEquals("[]", events.toString());
		AudioData data = results.get(0);
		assertEquals(3, data.currentListeners);
		assertEquals(1, data.status);
		assertEquals(10, data.peakListeners);
		assertEquals(100, data.maxListeners);
		assertEquals(5, data.uniqueListeners);
		assertEquals(128, data.bitrate);
		assertEquals("Artist - Song, Part 2", data.getSongTitle());
		assertEquals("", new AudioData(null).getSongTitle());
	}

	@Test
	public void streamTaskReportsAPageThatIsNoStatusPage() throws Exception {
		String url = serve("<html><body>Welcome</body></html>");
		fetch(url);
		// A page without the stats line is reported with code -3 and the URL, and the listener
		// still gets the shared empty AudioData.
		assertEquals("[-3 " + url + "]", events.toString());
		assertSame(AudioData.empty(), results.get(0));
	}

	@Test
	public void streamTaskReportsNoAnswer() throws Exception {
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
		closed.close();
		fetch(url);
		assertEquals("[-1 " + url + "]", events.toString());
		// No answer gives code -1 and exactly one result: the shared empty instance.
		assertEquals(1, results.size());
		assertSame(AudioData.empty(), results.get(0));
	}

	@Test
	public void assetTaskReadsTheTags() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/chime.wav");
		// The tags registered below are keyed by this source, built from the asset's descriptor,
		// offset and length.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		final List<TrackInfo> infos = new ArrayList<TrackInfo>();
		run(new AssetInfoTask(new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				infos.add(info);
			}
		}), asset);
		TrackInfo info = infos.get(0);
		// The fields are joined with spaces; the trailing space means the description is expected
		// to be empty.
		assertEquals("Chime Sox Sounds 2024 ", info.title + " " + info.artist + " " + info.album + " " + info.year + " " + info.description);
	}

	@Test
	public void localTaskGivesNullWithoutTags() throws Exception {
		final List<TrackInfo> infos = new ArrayList<TrackInfo>();
		run(new LocalInfoTask(new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				infos.add(info);
			}
		}), "/sdcard/untagged.mp3");
		// No metadata was registered for this path, so the listener is called once, with null.
		assertEquals(1, infos.size());
		assertNull(infos.get(0));
	}
}
