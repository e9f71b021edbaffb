package com.tallaren.laguindia;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification or alarm sound. It copies the track (a bundled
 * asset under AUDIO_FOLDER, or the item's file or URL) into the shared storage folder for that
 * sound type, registers it in MediaStore as that kind of sound, makes it the default, and answers
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE, as a local broadcast. The screens ask for
 * WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE before they start it.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.tallaren.laguindia.SetRingtoneService.";
	/** Parcelable AudioItem: the track. */
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/** String: the playlist's asset folder, for asset tracks. */
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** int: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; also sent with RINGTONE_SET. */
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";
	/** String with ERROR: what went wrong. */
	public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	/** String with RINGTONE_SET: the MediaStore URI of the sound. */
	public static final String RINGTONE_URI = PREFIX + "RINGTONE_URI";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent answer;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			Uri sound = setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
			answer = new Intent(RINGTONE_SET).putExtra(RINGTONE_URI, sound.toString());
		} catch (Exception e) {
			String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			answer = new Intent(ERROR).putExtra(ERROR_MESSAGE, getString(R.string.set_ringtone_failed, reason));
		}
		answer.putExtra(RINGTONE_TYPE, type).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		String directory = directoryFor(type);
		if (item == null || item.url == null || item.type.isLiveStream()) {
			throw new IOException("Not a track that can be copied");
		}
		String name = fileName(item.url);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(name));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri sound;
		InputStream in = open(item, folder);
		try {
			sound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? storeShared(in, directory, name, values) : storeFile(in, directory, name, values);
		} finally {
			in.close();
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		return sound;
	}

	/**
	 * Android 10 and later: the MediaStore row is made first (pending) in the type's folder, and the
	 * track is written through it. A sound of that name already there is overwritten.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private Uri storeShared(InputStream in, String directory, String name, ContentValues values) throws IOException {
		ContentResolver resolver = getContentResolver();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
		Uri row = find(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
				directory + "/", name);
		boolean added = row == null;
		if (added) {
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			row = insert(values);
			values.clear();
		}
		try {
			copy(in, resolver.openOutputStream(row, "wt"));
		} catch (IOException | RuntimeException e) {
			if (added) {
				resolver.delete(row, null, null);
			}
			throw e;
		}
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(row, values, null, null);
		return row;
	}

	/** Before Android 10: the track is copied into the shared folder, then its row is made or updated. */
	private Uri storeFile(InputStream in, String directory, String name, ContentValues values) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File file = new File(dir, name);
		copy(in, new FileOutputStream(file));
		String path = file.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		Uri row = find(MediaStore.MediaColumns.DATA + "=?", path);
		if (row == null) {
			return insert(values);
		}
		getContentResolver().update(row, values, null, null);
		return row;
	}

	private Uri find(String selection, String... args) {
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID }, selection, args, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? Uri.withAppendedPath(table, cursor.getString(0)) : null;
		} finally {
			cursor.close();
		}
	}

	private Uri insert(ContentValues values) throws IOException {
		Uri row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (row == null) {
			throw new IOException("MediaStore did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
		}
		return row;
	}

	private static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Unknown sound type " + type);
		}
	}

	/** The track's last path segment, made safe as a file name. */
	private static String fileName(String url) {
		String path = Uri.parse(url).getPath();
		String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		name = name.replaceAll("[^A-Za-z0-9._ -]", "_");
		return name.length() == 0 || name.startsWith(".") ? "sound" + name : name;
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		String url = item.url;
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + url : url);
		}
		if (url.startsWith("/")) {
			return new FileInputStream(url);
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return new URL(url).openStream();
		}
		InputStream in = getContentResolver().openInputStream(Uri.parse(url));
		if (in == null) {
			throw new FileNotFoundException(url);
		}
		return in;
	}

	/** Copies the track and closes out (in is closed by the caller). */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		if (out == null) {
			throw new IOException("No place to write the sound");
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	private static String extension(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}
}
