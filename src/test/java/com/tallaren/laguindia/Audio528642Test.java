/*
 * Robolectric tests drive the Audio528642 screen through the ScreenCase fields and helpers and
 * check the service, views, toasts, dialogs and permission requests after each action. Each test
 * starts from the screen opened in @Before. Row 1 is "Tone" and the play button starts "Chime".
 * The ringtone flow here sets the phone ringtone rather than the notification sound and takes its
 * request code from the screen's own request. The rotation test also checks that a managed track
 * info dialog, shown again after recreation, still describes the playing track.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen 528642. */
public class Audio528642Test extends ScreenCase<Audio528642> {
	/**
	 * Runs before every test so each starts from a freshly opened screen.
	 */
	@Before
	public void open() throws Exception {
		open(Audio528642.class);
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
		// The 5000 ms track length is expected to read "0:05".
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void controlsPlayPauseMoveAndStop() {
		click(R.id.play);
		assertEquals("Chime", service.getCurrentItem().title);
		pauseAndResume();
		// From "Chime", next moves to "Tone" and prev returns, so the checks follow the list
		// order.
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
		// 2000 ms of progress puts the position between 2000 and 2999, which integer division
		// turns into 2, and the label reads 0:02.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.pump();
		assertEquals(2, service.getPosition() / 1000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatShowTheirToastAndIconAndLastAfterARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		// After full teardown only screen is replaced. The repeat-one icon is checked first, then
		// the modes, to confirm both were restored.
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
		// Play from the button starts "Chime", so the share text names it.
		assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		DataSource source = assetSource("audio/tone.wav");
		// Only artist and year tags are registered, and only those two fields are checked here.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		contextAction(6, 1);
		android.app.Dialog dialog = trackInfoDialog();
		assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
		// The title contains a comma, so the endsWith check below expects everything after the
		// sixth field to be kept as one title rather than cut at that comma.
		serveStatusPage("12,1,30,100,9,128,Song, with comma");
		contextAction(6, 2);
		TextView stats = (TextView) trackInfoDialog().findViewById(R.id.shoutcast_text);
		// 12 is the listener count and 9 the unique count, by their positions in the status body.
		assertTrue(stats.getText().toString(), stats.getText().toString().contains("12 listeners (9 unique)"));
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertTrue(title.getText().toString().endsWith("Song, with comma"));
	}

	@Test
	public void ringtoneIsSetOnceStorageAccessIsGranted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings access is granted and storage access denied up front, so the only request
		// the action can make is for storage.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextAction(1, 1);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Until storage access is granted the ringtone must stay unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The request code is read back from the screen's last request instead of being written
		// out, so the result matches whatever code the screen used.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// Polls because the ringtone URI may be set only after the callback returns.
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void backToStartReachesTheCache() {
		String url = "audio/chime.wav";
		// A stopped chime entry with progress 3000 is expected to reset to 0 after the context
		// action.
		cache.setStatus(url, CacheItem.CacheState.STOPPED);
		cache.setProgress(url, 3000);
		contextAction(18, 0);
		assertEquals(0, cache.getCacheItem(url).progress);
	}

	/** Robolectric keeps no managed dialog over a recreation, so the test shows it again as the platform does. */
	@Test
	public void playbackAndTrackInfoSurviveARotation() throws Exception {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		// The track info dialog is opened for the tapped track before recreation.
		contextAction(6, 1);
		trackInfoDialog();
		controller.recreate();
		screen = controller.get();
		// After recreate, screen is read again and the host pumped before checking that playback
		// and the title carried over.
		host.pump();
		assertEquals("Tone", text(R.id.track_title));
		assertTrue(service.isPlaying());
		// Shows dialog id 2 on the new instance. Its title is expected to name "Tone", the track
		// tapped before recreation.
		screen.showDialog(2);
		assertEquals("Tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}
}
