/*
 * Robolectric tests drive the Audio528641 screen, whose list is filled from a podcast feed fetched
 * from a local HTTP server. Playback, the playlist manager and lookups finish on other threads, so
 * this class overrides start and waitFor to poll with real sleeps, pumping the host and advancing
 * the main looper between checks. The server handler reads the volatile feed field on each
 * request, so a test can change the feed before a refresh. The expanded list has four rows: row 1
 * "Live radio", rows 2 and 3 the two episodes. Rows are scrolled into view before their holders
 * are read.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio screen whose list holds a podcast feed. The feed, the live stream's status page and
 * the episodes come from a local server.
 */
public class Audio528641Test extends ScreenCase<Audio528641> {
	private static final String EPISODE = "<item><title>Episode %d</title><description>Part %1$d</description>"
			+ "<enclosure url=\"http://feeds.example.com/%1$d.wav\"/></item>";
	/**
	 * volatile because the server thread reads the feed while a test thread may replace it, as
	 * refreshFetchesTheFeedAgain does. It starts with episodes 1 and 2.
	 */
	private volatile String feed = "<rss><channel>" + String.format(EPISODE, 1) + String.format(EPISODE, 2) + "</channel></rss>";

	@Before
	public void open() throws Exception {
		// Read once per setup from the chime asset and served as the body of every path that is
		// neither the feed nor the status page.
		byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/audio/chime.wav"));
		serve("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The path picks the body: "/audio528641.xml" gets the current feed, "/7.html" gets a
			// fixed status page, and any other path, such as "/1.wav", gets the chime bytes.
			byte[] body = path.equals("/audio528641.xml") ? feed.getBytes("UTF-8")
					: path.equals("/7.html") ? "<html><body>12,1,30,100,9,128,Evening news</body></html>".getBytes("UTF-8") : audio;
			// Only paths ending in ".wav" are labelled as audio, so the feed and the status page
			// both go out as text/html.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
			// The exact body length is sent with status 200, so the client reads a fixed-length
			// body rather than a chunked one.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The screen is opened only after the handler is registered, so its first feed fetch can
		// be answered.
		open(Audio528641.class);
	}

	/** Starts the screen and waits until its list holds the expanded (or the stored) tracks. */
	@Override
	void start() throws Exception {
		super.start();
		// Four rows means the feed has been expanded: two episodes plus the rows before them.
		waitFor(() -> rows() == 4);
	}

	/** Runs the app, whose playlist manager and lookups work on threads of their own, until done holds. */
	@Override
	void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of a 10 ms sleep, a host pump and 20 ms of main-looper time. That is at
		// least 5 s of real waiting and 10 s of looper time before giving up.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.pump();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// The timeout is itself an assertion, so callers that only call waitFor still fail when
		// the condition never holds.
		assertTrue("timed out", done.getAsBoolean());
		// lets the list lay out its new rows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private int rows() {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// Returns 0 while no adapter is set yet, so row counts can be polled before the list is
		// built.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	/** The row's view, scrolled into sight first. */
	private RecyclerView.ViewHolder row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a position that is not laid out, so
		// the list scrolls there and the looper idles 100 ms before the lookup.
		list.scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.findViewHolderForAdapterPosition(index);
	}

	private void tapRow(int index) {
		row(index).itemView.performClick();
		// The pump after the click lets the service act on the tap before the caller asserts.
		host.pump();
	}

	@Test
	public void listShowsTheFeedExpandedAndATapPlaysThatRow() {
		assertEquals("Live radio", ((TextView) row(1).itemView.findViewById(R.id.row_title)).getText().toString());
		assertEquals("Episode 1", ((TextView) row(2).itemView.findViewById(R.id.row_title)).getText().toString());
		assertEquals("Part 2", ((TextView) row(3).itemView.findViewById(R.id.row_description)).getText().toString());
		tapRow(2);
		assertTrue(service.isPlaying());
		// The current item's URL is the episode's enclosure URL from the feed, not a local path.
		assertEquals("http://feeds.example.com/1.wav", service.getCurrentItem().url);
		assertEquals("Episode 1", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void refreshFetchesTheFeedAgain() throws Exception {
		// The feed is edited before the refresh, so the next request returns three episodes and
		// the list should grow from 4 rows to 5.
		feed = feed.replace("</channel>", String.format(EPISODE, 3) + "</channel>");
		menu(R.id.refresh);
		waitFor(() -> rows() == 5);
		assertEquals("Episode 3", ((TextView) row(4).itemView.findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void controlsPlayPauseMoveAndStop() {
		click(R.id.play);
		assertEquals("Chime", service.getCurrentItem().title);
		pauseAndResume();
		click(R.id.next);
		// After "Chime", next lands on "Live radio", which is checked through the title view
		// rather than the service item.
		assertEquals("Live radio", text(R.id.track_title));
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
		goToCurrentTrack(3);
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tapRow(3);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Progress 3000 ms gives a position in the 3000 to 3999 range, so integer division yields
		// 3 and the label reads 0:03.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		host.pump();
		assertEquals(3, service.getPosition() / 1000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeShowTheirToastAndIconAndLastAfterARestart() throws Exception {
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		// The filter is captured before the click so the change made by turning shuffle on can be
		// detected.
		Object off = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		click(R.id.indicator_repeat);
		// Two clicks from the starting repeat mode land on repeating all, as the toast and the
		// ALL_TRACKS check after the restart show.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		// start, as overridden here, waits again for the four rows before the restored modes are
		// checked.
		start();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
		// The menu sets single-track repeat, and the indicator is expected to switch to the
		// repeat-one icon.
		menu(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
	}

	@Test
	public void shareSendsTheNowPlayingTextWithTheEpisodeUrl() {
		tapRow(2);
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// For an episode the share text adds the enclosure URL after the title.
		assertEquals("Listening to Episode 1 http://feeds.example.com/1.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfTheAssetTrack() throws Exception {
		DataSource source = assetSource("audio/chime.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// No title tag is registered for chime.wav, so the title field is expected to show the
		// list title "Chime".
		contextAction(6, 0);
		android.app.Dialog dialog = trackInfoDialog();
		assertEquals("Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Bell Ringers", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStatsOfTheLiveStream() throws Exception {
		// No extra page is served here: the handler's fixed "/7.html" body, with fields 12, 9 and
		// 128, is what the stats are expected to reflect.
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
		// The op name is derived from the permission rather than written out, then errored so the
		// screen must send the user to the settings page.
		String writeSettings = AppOpsManager.permissionToOp(Manifest.permission.WRITE_SETTINGS);
		shadowOf(ops).setMode(writeSettings, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextAction(2, 0);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowed before RESULT_OK is delivered, so the screen's check on return passes and it
		// moves on to the storage request.
		shadowOf(ops).setMode(writeSettings, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		// No separate assertion is needed, because the overridden waitFor fails with "timed out"
		// if the URI never appears.
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void cacheActionsReachTheCacheService() throws Exception {
		tapRow(2);
		// A full stop and restart of the screen. On return the cache service is bound again.
		controller.pause().stop().restart().start().resume();
		// back on the screen, the cache service is bound again and marks the row that plays from the network
		waitFor(() -> "streaming".equals(((TextView) row(2).itemView.findViewById(R.id.row_state)).getText().toString()));
		contextAction(11, 3);
		// The test waits until "Episode 2", at row 3, is playing, and then expects its URL to be
		// cached.
		waitFor(() -> service.isPlaying() && service.getCurrentItem().title.equals("Episode 2"));
		assertTrue(cache.isCached("http://feeds.example.com/2.wav"));
		contextAction(19, 3);
		// After the next action on row 3 the episode's URL is expected to leave the cache. The
		// test polls since the removal is not immediate.
		waitFor(() -> !cache.isCached("http://feeds.example.com/2.wav"));
	}

	@Test
	public void playbackAndTheListSurviveARotation() throws Exception {
		tapRow(2);
		controller.recreate();
		screen = controller.get();
		// The new instance rebuilds its list, so the test waits for four rows before checking the
		// title and playback.
		waitFor(() -> rows() == 4);
		assertEquals("Episode 1", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}
