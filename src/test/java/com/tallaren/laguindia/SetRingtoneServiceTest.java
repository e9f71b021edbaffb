/*
 * Runs SetRingtoneService synchronously with an audio item, a folder and a ringtone type. It
 * checks the local broadcast the service answers with, plus the system setting and MediaStore row
 * it leaves behind. A receiver registered before each test collects RINGTONE_SET and ERROR
 * answers. One test copies a bundled asset into the alarm sounds; the other passes a path that
 * can't be read.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.tallaren.laguindia.SetRingtoneService.";
	private final List<Intent> answers = new ArrayList<Intent>();
	private Application app;

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
	}

	/**
	 * handleIntent does the work on the test thread. Idling the main looper afterwards lets
	 * LocalBroadcastManager deliver the answer to the receiver.
	 */
	private void start(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", folder)
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTrackBecomesTheAlarmSound() throws Exception {
		start(new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.FILE), "audio", RingtoneManager.TYPE_ALARM);

		Intent answer = answers.get(0);
		// The answer's error message, if any, becomes the assertion's failure text, so a failed
		// copy shows why.
		assertEquals(answer.getStringExtra(PREFIX + "ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", answer.getAction());
		Uri sound = Uri.parse(answer.getStringExtra(PREFIX + "RINGTONE_URI"));
		assertEquals(sound.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
		// The new MediaStore row must be flagged as an alarm, filed under Alarms/, named after the
		// asset and no longer pending. The four values are joined into one string so a single
		// assertion checks them all.
		Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.Audio.AudioColumns.IS_ALARM,
				MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("1 Alarms/ chime.wav 0", row.getInt(0) + " " + row.getString(1) + " " + row.getString(2) + " " + row.getInt(3));
		row.close();
		InputStream copy = app.getContentResolver().openInputStream(sound);
		int size = 0;
		// Counts the stored copy's bytes one at a time. The count must equal the asset's length,
		// so a truncated copy fails.
		while (copy.read() != -1) {
			size++;
		}
		copy.close();
		assertEquals(app.getAssets().openFd("audio/chime.wav").getLength(), size);
	}

	@Test
	public void unreadableItemAnswersError() {
		// A null folder and an absolute path to a missing file. The answer must be ERROR with a
		// message naming the file, and the notification sound must stay unset.
		start(new AudioItem("/no/such/track.wav", "Gone", "", AudioItem.TrackType.FILE), null, RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(PREFIX + "ERROR", answers.get(0).getAction());
		assertTrue(answers.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("track.wav"));
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
	}
}
