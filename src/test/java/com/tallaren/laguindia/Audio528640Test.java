/*
 * Robolectric tests drive the Audio528640 screen through the ScreenCase fields and helpers and
 * check the service, views, toasts, dialogs, permission requests and cache entries after each
 * action. Each test begins from the screen opened in @Before. Here "Tone" is at row 1 and the play
 * button starts "Chime". Write-settings access is granted up front, so the ringtone flow only asks
 * for storage. One test seeds the cache file directly and expects the marks in it to be cleaned
 * when the cache service connects.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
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

/** The Audio 528640 screen. */
public class Audio528640Test extends ScreenCase<Audio528640> {
	/**
	 * Runs before every test so each one starts from a freshly opened screen.
	 */
	@Before
	public void open() throws Exception {
		open(Audio528640.class);
	}

	@Test
	public void listShowsTheTracksAndATapPlaysThatRow() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(1);
		// In this screen row 1 is "Tone", while play from the button starts at "Chime".
		assertEquals("Tone", ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
		row.itemView.performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Tone", service.getCurrentItem().title);
		assertEquals("Tone", text(R.id.track_title));
		// The 5000 ms length appears as "0:05" in the label and as 5000 in the seek bar maximum.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
	}

	@Test
	public void controlsPlayPauseMoveAndStop() {
		click(R.id.play);
		assertEquals("Chime", service.getCurrentItem().title);
		pauseAndResume();
		click(R.id.next);
		// With "Chime" first, next moves to "Tone" and prev returns to "Chime", which shows the
		// list order is walked in both directions.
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
		// The listener is invoked directly as a user drag. Progress 3000 ms gives 3 after integer
		// division of the position, and the label reads 0:03.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		host.pump();
		assertEquals(3, service.getPosition() / 1000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatToggleShowTheirIconAndLastAfterARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// After full teardown a new instance is built and only screen is replaced. The shuffle and
		// repeat modes, and the icon drawn from them, must come back unchanged.
		controller.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio528640.class).setup().get();
		host.pump();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		DataSource source = assetSource("audio/tone.wav");
		// Both a title and an artist tag are registered for tone.wav. The dialog is expected to
		// show the tagged title "Beep" instead of the list title "Tone".
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
		contextAction(6, 1);
		android.app.Dialog dialog = trackInfoDialog();
		assertEquals("Beep", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Nobody", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
		// By position, 4 is the listener count, 3 the unique count, 64 the bitrate in kbps, and
		// "Evening news" the title the dialog's title ends with.
		serveStatusPage("4,1,20,50,3,64,Evening news");
		contextAction(6, 2);
		String stats = ((TextView) trackInfoDialog().findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(stats, stats.contains("4 listeners (3 unique)") && stats.contains("Bitrate: 64 kbps"));
		// Reads the title from the latest dialog, which is the track info dialog opened just
		// above.
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertTrue(title.getText().toString().endsWith("Evening news"));
	}

	@Test
	public void notificationSoundIsSetOnceStorageAccessIsGranted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings access is granted before the action, so no settings dialog appears and
		// the first request is for storage.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		contextAction(2, 1);
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		// Until storage access is granted the notification sound must stay unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		// The permission is granted in the shadow before the result arrives, so the screen's own
		// permission state agrees with the result passed in.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result uses the screen's own requested permissions array and request code 2. The
		// value 0 equals PackageManager.PERMISSION_GRANTED.
		screen.onRequestPermissionsResult(2, asked, new int[] {0});
		host.pump();
		// Polls because the notification URI may be set only after the result callback returns.
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void backToStartReachesTheBoundCacheService() {
		String url = "audio/chime.wav";
		// A stopped chime entry with progress 4000 is expected to be reset to 0 by the context
		// action below.
		cache.setStatus(url, CacheItem.CacheState.STOPPED);
		cache.setProgress(url, 4000);
		contextAction(18, 0);
		assertEquals(0, cache.getCacheItem(url).progress);
	}

	@Test
	public void staleCacheMarksAreClearedWhenTheCacheServiceConnects() throws Exception {
		// Gives the chime entry the file name "gone.wav" in the store named "audio_cache.dat" and
		// marks it complete, then leaves the tone entry in PLAYING, so both marks are in place
		// when the service connects again.
		AudioCacheService.getCache("audio_cache.dat").setFileName("audio/chime.wav", "gone.wav");
		cache.setComplete("audio/chime.wav", true);
		cache.setStatus("audio/tone.wav", CacheItem.CacheState.PLAYING);
		// Stopping and starting the screen makes it reconnect to the cache service. The test polls
		// until the tone entry reads STOPPED.
		controller.stop().start();
		host.pump();
		waitFor(() -> cache.getCacheItem("audio/tone.wav").state == CacheItem.CacheState.STOPPED);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem("audio/tone.wav").state);
		// After the connect-time sync the chime entry is expected not to be pinned.
		assertFalse(cache.getCacheItem("audio/chime.wav").pinned);
	}

	@Test
	public void playbackSurvivesARotation() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		// recreate makes a new activity, so screen is read again. The tapped "Tone" must still be
		// the title, with the service still playing.
		controller.recreate();
		screen = controller.get();
		host.pump();
		assertEquals("Tone", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}
