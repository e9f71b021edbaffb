/*
 * Drives the first audio screen under Robolectric through the ScreenCase helpers. Each test opens
 * a fresh screen, acts on its list, controls or row menus, pumps the host so that background work
 * lands, and then checks the player service, the cache or the views. The list holds Chime at row
 * 0, Tone at row 1 and a live stream at row 2, and the row-menu tests pick one of these by
 * position.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The first audio screen. */
public class Audio528637Test extends ScreenCase<Audio528637> {
	@Before
	public void open() throws Exception {
		open(Audio528637.class);
	}

	@Test
	public void listShowsTheTracksAndATapPlaysThatRow() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(1);
		assertEquals("Tone", ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
		row.itemView.performClick();
		// Playback starts through the service, so the pump must come before isPlaying and the
		// now-playing views are checked.
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Tone", service.getCurrentItem().title);
		assertEquals("Tone", text(R.id.track_title));
		// TimeFormatter turns the track's length into m:ss, so any duration from 5000 to 5999 ms
		// shows as 0:05.
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void controlsPlayPauseMoveAndStop() {
		click(R.id.play);
		// Play with nothing chosen starts at row 0, and next and prev then step one row each way.
		assertEquals("Chime", service.getCurrentItem().title);
		pauseAndResume();
		click(R.id.next);
		assertEquals("Tone", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Chime", service.getCurrentItem().title);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void aPlayingRowIsPausedFromItsMenu() throws Exception {
		pauseFromTheRowMenu(1);
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowIntoView() {
		goToCurrentTrack(2);
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		click(R.id.play);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it. The 2000 ms
		// goes to the service, and TimeFormatter makes 2000 / 1000 = 2 seconds, 2 / 60 = 0 minutes
		// and 2 % 60 = 2, hence 0:02.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.pump();
		assertEquals(2, service.getPosition() / 1000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatToggleAndLastAfterARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// The first screen is torn down and a new one is built without the controller, so the
		// modes checked below must have been kept outside the activity.
		controller.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio528637.class).setup().get();
		host.pump();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	@Test
	public void menuSetsRepeatAndShuffle() {
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		click(R.id.play);
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrackAndNoStreamStats() throws Exception {
		// Only an artist tag is registered for the asset, yet the title asserted below is still
		// Chime.
		ShadowMediaMetadataRetriever.addMetadata(assetSource("audio/chime.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
		contextAction(6, 0);
		assertEquals("Ringer", trackInfo(R.id.artist_text).getText().toString());
		assertEquals("Chime", trackInfo(R.id.title_text).getText().toString());
		assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
		// In the served page the first field is the listener count and the fifth is the unique
		// count. The song after the sixth comma keeps its own comma, as the endsWith check below
		// requires.
		serveStatusPage("12,1,30,100,9,128,Song, with comma");
		contextAction(6, 2);
		TextView stats = (TextView) trackInfoDialog().findViewById(R.id.shoutcast_text);
		assertTrue(stats.getText().toString(), stats.getText().toString().contains("12 listeners (9 unique)"));
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertTrue(title.getText().toString().endsWith("Song, with comma"));
	}

	@Test
	public void alarmSoundIsSetFromATrackAndRefusedForALiveStream() throws Exception {
		// Storage and both permissions are set up before either action, so the toast for row 2 can
		// only come from it being a live stream.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextAction(3, 2);
		assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
		contextAction(3, 0);
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void backToStartReachesTheCache() {
		String url = "audio/tone.wav";
		// The cache is keyed by row 1's asset path, and a stopped item at 3000 progress must drop
		// to 0 after the action on that row.
		cache.setStatus(url, CacheItem.CacheState.STOPPED);
		cache.setProgress(url, 3000);
		contextAction(18, 1);
		assertEquals(0, cache.getCacheItem(url).progress);
	}

	@Test
	public void playbackSurvivesARotation() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		// After recreate the old activity is gone, so screen is taken from the controller again
		// before the views are read.
		controller.recreate();
		screen = controller.get();
		host.pump();
		assertEquals("Tone", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}
