/*
 * Drives AudioService through its play, pause, stop, next and prev actions over a three-track
 * Playlist. ShadowMediaPlayer gives every URL a one-second duration, so advancing the main
 * looper's clock makes tracks end. A local receiver records the STATE extra of every STATE_CHANGED
 * broadcast and keeps the Paused ones so their item can be read. Shuffle, a failing source and
 * AudioItem parceling are checked as well, the first two through the playlist and the last through
 * a Parcel.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String EXTRA = "com.tallaren.laguindia.extra.";
	private final List<String> states = new ArrayList<String>();
	private final List<Intent> paused = new ArrayList<Intent>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void start() {
		// MediaInfo(1000, 0) gives each track a 1000 ms duration and no preparation delay, so
		// preparation completes on the next idle.
		String[] urls = { "http://media.example.com/1.mp3", "http://media.example.com/2.mp3", "http://media.example.com/3.mp3" };
		for (String url : urls) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// Titles pair with URLs by position, so index 1 is the track titled Two.
		playlist = new Playlist.PlaylistExpander("list", "Tracks")
				.expand(urls, new String[] { "One", "Two", "Three" }, new String[0], new String[0]).build();
		service = Robolectric.buildService(AudioService.class).create().get();
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(EXTRA + "STATE"));
				if ("Paused".equals(intent.getStringExtra(EXTRA + "STATE"))) {
					paused.add(intent);
				}
			}
		}, filter("STATE_CHANGED"));
		service.setPlaylist(playlist);
	}

	private static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter("com.tallaren.laguindia.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * -1 is passed where the action works on the current track; the idle runs what onStartCommand
	 * posted, such as preparation and broadcasts.
	 */
	private void send(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesAndResumes() {
		// Set so that, as asserted after the pause, the paused item is handed to
		// InterstitialHelperBase.
		InterstitialHelperBase.awaitingPausedItem = true;
		send(service.getPlayAction(), 1);
		// A remote URL goes through Preparing before Playing, and isStreaming is true for it.
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Two", service.getNowPlayingText());
		assertTrue(service.isStreaming());
		assertEquals(1000, service.getDuration());

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		AudioItem item = paused.get(0).getParcelableExtra(EXTRA + "CURRENT_ITEM");
		assertEquals("http://media.example.com/2.mp3", item.url);
		assertEquals("http://media.example.com/2.mp3", InterstitialHelperBase.currentAudioItem.url);

		send(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		send(service.getPauseAction(), -1);
		send(service.getPlayAction(), 0);
		assertEquals("One", service.getNowPlayingText());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// After stop the position reads -1 and the text falls back to the no_track string.
		assertEquals(-1, service.getPosition());
		assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void movesOnAtTheEndOfATrackAsTheRepeatModeSays() {
		// Idling 1100 ms passes the 1000 ms track end: with the default mode index 1 moves to 2,
		// and the last track's end stops play. ALL_TRACKS wraps 2 to 0; ONE_TRACK stays on 0,
		// while next and prev still move.
		send(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		send(service.getPrevAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceBeforeTheEnd() {
		// Advancing by hand until the index is -1 visits three distinct indexes, so shuffle yields
		// an order of 0, 1 and 2; getItem past the end returns null.
		playlist.shuffle();
		List<Integer> seen = new ArrayList<Integer>();
		for (playlist.advance(Playlist.AdvanceReason.MANUAL); playlist.getCurrentIndex() != -1; playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			seen.add(playlist.getCurrentIndex());
		}
		assertEquals(3, seen.size());
		assertTrue(seen.containsAll(List.of(0, 1, 2)));
		assertNull(playlist.getItem(3));
	}

	@Test
	public void anUnplayableTrackStopsWithAnError() {
		// An IOException registered for the third URL makes play stop and broadcast ERROR with the
		// track title in its message.
		List<String> errors = new ArrayList<String>();
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}, filter("ERROR"));
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example.com/3.mp3"), new java.io.IOException());
		send(service.getPlayAction(), 2);
		assertTrue(service.isStopped());
		assertEquals("[Unable to play Three]", errors.toString());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		// The copy keeps the title and the artist set afterwards, matches the original through
		// isSameItem, and stays a downloadable FILE track.
		AudioItem item = playlist.getItem(0);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinds to the start before reading back what was written.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertEquals("One", copy.title);
		assertEquals("Artist", copy.artist);
		assertTrue(copy.isSameItem(item));
		assertTrue(copy.isDownloadable());
		assertSame(AudioItem.TrackType.FILE, copy.type);
	}
}
