package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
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

/** The audio screen 528642, opened from Dashboard, with the services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio528642Test {
	private Host host;
	private ActivityController<Audio528642> controller;
	private Audio528642 screen;
	private AudioService service;

	@Before
	public void open() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		host = new Host();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
		int entry = java.util.Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes))
				.indexOf(Audio528642.class.getName());
		list.performItemClick(null, entry, entry);
		controller = Robolectric.buildActivity(Audio528642.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		host.pump();
		service = host.service(new ComponentName(screen, AudioService.class));
	}

	/** LocalBroadcastManager outlives a test: the services of this one must stop listening. */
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

	private int iconOf(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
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
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.pump();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatShowTheirToastAndIconAndLastAfterARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		controller.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio528642.class).setup().get();
		host.pump();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		click(R.id.play);
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Waits for the track-info dialog, which the lookup task opens from its worker thread. */
	private android.app.Dialog trackInfoDialog() throws Exception {
		for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null); i++) {
			Thread.sleep(10);
			host.pump();
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		android.content.res.AssetFileDescriptor asset = screen.getAssets().openFd("audio/tone.wav");
		long offset = asset.getStartOffset();
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		contextAction(6, 1);
		android.app.Dialog dialog = trackInfoDialog();
		assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>12,1,30,100,9,128,Song, with comma</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			contextAction(6, 2);
			TextView stats = (TextView) trackInfoDialog().findViewById(R.id.shoutcast_text);
			assertTrue(stats.getText().toString(), stats.getText().toString().contains("12 listeners (9 unique)"));
			TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
			assertTrue(title.getText().toString().endsWith("Song, with comma"));
		} finally {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void ringtoneIsSetOnceStorageAccessIsGranted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextAction(1, 1);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		for (int i = 0; i < 200 && RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) == null; i++) {
			Thread.sleep(10);
			host.pump();
		}
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void backToStartReachesTheCache() {
		AudioCacheService cache = host.service(new ComponentName(screen, AudioCacheService.class));
		String url = "audio/chime.wav";
		cache.setStatus(url, CacheItem.CacheState.STOPPED);
		cache.setProgress2(url, 3000);
		contextAction(18, 0);
		assertEquals(0, cache.getCacheItem(url).progress);
	}

	/** Robolectric keeps no managed dialog over a recreation, so the test shows it again as the platform does. */
	@Test
	public void playbackAndTrackInfoSurviveARotation() throws Exception {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		contextAction(6, 1);
		trackInfoDialog();
		controller.recreate();
		screen = controller.get();
		host.pump();
		assertEquals("Tone", text(R.id.track_title));
		assertTrue(service.isPlaying());
		screen.showDialog(2);
		assertEquals("Tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}
}
