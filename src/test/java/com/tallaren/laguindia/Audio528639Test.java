/*
 * Robolectric tests drive the Audio528639 screen through the fields and helpers of ScreenCase
 * (screen, controller, service, cache, host). They check what the playback service, views, toasts,
 * dialogs and started intents show after each action. Every test starts from the screen opened in
 * the @Before method and acts through taps, menu items, context actions or lifecycle calls. The
 * host is pumped before results are read. The list holds three tracks with "Chime" at row 1, and
 * the play button starts "Tone". Tests that rebuild the activity reassign screen, so later helpers
 * read the new instance.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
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

/** The audio screen 528639. */
public class Audio528639Test extends ScreenCase<Audio528639> {
	/**
	 * Runs before every test, so each test begins on a freshly opened screen rather than one
	 * changed by an earlier test.
	 */
	@Before
	public void open() throws Exception {
		open(Audio528639.class);
	}

	@Test
	public void listShowsTheTracksAndATapPlaysThatRow() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// The adapter is expected to hold exactly three rows.
		assertEquals(3, recycler.getAdapter().getItemCount());
		RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(1);
		assertEquals("Chime", ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
		// Tapping the row itself, not the play button, is what makes "Chime" the current item,
		// even though the play button would start "Tone".
		row.itemView.performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Chime", service.getCurrentItem().title);
		assertEquals("Chime", text(R.id.track_title));
		// Both the "0:05" label and the seek bar maximum of 5000 come from one 5000 ms length:
		// milliseconds for the bar, minutes and seconds for the label.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
	}

	@Test
	public void controlsPlayPauseMoveAndStop() {
		click(R.id.play);
		assertEquals("Tone", service.getCurrentItem().title);
		pauseAndResume();
		click(R.id.next);
		assertEquals("Chime", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone", service.getCurrentItem().title);
		// Stop is reached through the options menu rather than a button, and after it the title
		// view is expected to be cleared to an empty string.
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
		// The listener is called directly with fromUser true, as a drag would call it. Progress
		// 3000 is in milliseconds, so any service position from 3000 to 3999 gives 3 after integer
		// division, and the label reads 0:03.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		host.pump();
		assertEquals(3, service.getPosition() / 1000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatToggleAndLastAfterARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// The icon is compared by the resource id the drawable was created from, so only the
		// repeat-one drawable passes.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// The activity is torn down fully and a new one is built. Both controller and screen are
		// replaced, so the checks below read the new instance, whose modes and icon must match
		// what was set before.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio528639.class).setup();
		screen = controller.get();
		host.pump();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		click(R.id.play);
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrackAndNoStreamStats() throws Exception {
		// Registers an artist tag for the tone.wav asset source. No title tag is added, yet the
		// title field is still expected to read "Tone".
		ShadowMediaMetadataRetriever.addMetadata(assetSource("audio/tone.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Beeper");
		contextAction(6, 0);
		assertEquals("Beeper", trackInfo(R.id.artist_text).getText().toString());
		assertEquals("Tone", trackInfo(R.id.title_text).getText().toString());
		// For a file track the live stream stats view is hidden entirely, not just left empty.
		assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
		// The expectations read this comma-separated body by position: the first field 7 is the
		// listener count, the fifth 4 the unique count, the sixth 96 the bitrate in kbps, and the
		// last the title.
		serveStatusPage("7,1,20,50,4,96,Evening news");
		contextAction(6, 2);
		String stats = trackInfo(R.id.shoutcast_text).getText().toString();
		assertTrue(stats, stats.contains("7 listeners (4 unique)") && stats.contains("Bitrate: 96 kbps"));
		assertTrue(trackInfo(R.id.title_text).getText().toString().endsWith("Evening news"));
	}

	/**
	 * Sets the write-settings app op for this app's uid and package. The screen's check of whether
	 * it may change system settings depends on this mode.
	 */
	private void writeSettings(int mode) {
		screen.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void notificationSoundAsksForThePermissionsThenIsSet() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the op errored before the action, the screen must first ask for write-settings
		// access through a dialog, whose positive button the next line presses.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextAction(2, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result is delivered. When the screen handles the result,
		// its check then passes and it goes on to request storage access, which the next assertion
		// expects with request code 2.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		// A granted storage result is delivered under the same request code 2 that the screen
		// used.
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// The test polls rather than asserting at once, because the notification URI may be set
		// after this call returns.
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void backToStartReachesTheCache() {
		String url = "audio/chime.wav";
		// Marks the chime entry stopped with progress 3000. The context action below is expected
		// to reset its progress to 0.
		cache.setStatus(url, CacheItem.CacheState.STOPPED);
		cache.setProgress(url, 3000);
		contextAction(18, 1);
		assertEquals(0, cache.getCacheItem(url).progress);
	}

	@Test
	public void theCacheSyncResetsARowLeftPlaying() throws Exception {
		String url = "audio/chime.wav";
		cache.setStatus(url, CacheItem.CacheState.PLAYING);
		// A stop/start cycle triggers the sync. A row left in PLAYING is expected to turn STOPPED,
		// and the test polls because the sync does not finish within the call.
		controller.stop().start();
		waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.STOPPED);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(url).state);
	}

	@Test
	public void playbackSurvivesARotation() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		// recreate replaces the activity instance, so screen is fetched again before reading
		// views. Playback is expected to carry over into the new instance.
		controller.recreate();
		screen = controller.get();
		host.pump();
		assertEquals("Chime", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}
