package com.tallaren.laguindia;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache index: one {@link CacheItem} per audio URL (the cache key). AudioCacheService keeps
 * one map per index file; the loader, saver and updater turn it into a JSON file and back. Every
 * method is safe to call from any thread; the listeners are called on the caller's thread.
 */
public class AudioCacheMap {
	/** Sentinel for "no map", compared by identity. */
	public static final AudioCacheMap NULL = new AudioCacheMap(null);

	/** Told of a deleted entry file, by {@link #remove}. */
	public interface DeleteListener {
		void onDeleted(String uri, String toPath, boolean wasDeleted);
	}

	volatile AudioCacheListener.AudioCacheStatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/** The entry is marked complete; whether its file still exists is not checked. */
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) && item.pinned;
	}

	/** The entry itself (its fields follow later changes), or a blank item when there is none. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * The full path of the entry's file; null when the entry has no file name yet. What is no key
	 * is taken as a cached file's name or path, as the screens pass an entry's file: its place in
	 * {@link #getDirectory()}.
	 */
	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.filePath : new File(getDirectory(), new File(uri).getName()).getPath();
	}

	/** Null when there is no entry. */
	public synchronized CacheItem.CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.state : null;
	}

	public String getDirectory() {
		return CachePrefs.getCacheDirectory();
	}

	/**
	 * A bare file name for the URL's download: a hash of the whole URL (so that two URLs never
	 * share a file) and the URL's last path segment, made safe for a file name.
	 */
	public String newFileName(String uri) {
		String path = uri.replaceFirst("[?#].*$", "");
		String base = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (base.length() > 64) {
			base = base.substring(base.length() - 64);
		}
		return String.format(Locale.US, "%08x_%s", uri.hashCode(), base.isEmpty() ? "audio" : base);
	}

	/** Records the entry's file as that name inside {@link #getDirectory()}. */
	public void setFileName(String uri, String fileName) {
		setFilePath(uri, new File(getDirectory(), fileName).getPath());
	}

	synchronized void setFilePath(String uri, String path) {
		if (uri != null) {
			obtain(uri).filePath = path;
		}
	}

	public synchronized void setComplete(String uri, boolean complete) {
		if (uri != null) {
			obtain(uri).pinned = complete;
		}
	}

	/**
	 * Sets the status, creating the entry when it is missing, and tells statusListener. Every call is
	 * told, even one that repeats the status: callers set the status after changing the completion
	 * flag, and the listener's notice is what marks the cache as changed.
	 */
	public void setStatus(String uri, CacheItem.CacheState state) {
		if (uri == null) {
			return;
		}
		synchronized (this) {
			obtain(uri).state = state;
		}
		AudioCacheListener.AudioCacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	/** Keeps the playback position of an entry that exists. */
	public synchronized void setProgress(String uri, int progress) {
		CacheItem item = items.get(uri);
		if (item != null) {
			item.progress = progress;
		}
	}

	/**
	 * Takes in the other map's entries. On a clash the other (the newer, in-memory) entry wins, but
	 * an entry that never had a file does not wipe out the file and completion known here.
	 */
	public void merge(AudioCacheMap other) {
		if ((other == null) || (other == this)) {
			return;
		}
		Map<String, CacheItem> theirs = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem item = entry.getValue();
				if ((mine != null) && (item.filePath == null) && (mine.filePath != null)) {
					item.filePath = mine.filePath;
					item.pinned = mine.pinned;
				}
				items.put(entry.getKey(), item);
			}
		}
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	// The index file: {"version":1,"items":{"<url>":{"file":..,"complete":..,"state":..,"progress":..}}}

	/** Writes the index to a temporary file beside the target, then renames it over the target. */
	synchronized void writeTo(File file) throws IOException {
		String text;
		try {
			JSONObject all = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject json = new JSONObject().put("complete", item.pinned).put("state", item.state.name())
						.put("progress", item.progress);
				if (item.filePath != null) {
					json.put("file", item.filePath);
				}
				all.put(entry.getKey(), json);
			}
			text = new JSONObject().put("version", 1).put("items", all).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		File temp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
		try (OutputStream out = new FileOutputStream(temp)) {
			out.write(text.getBytes("UTF-8"));
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file);
		}
	}

	/**
	 * Reads an index file; throws FileNotFoundException when there is none. A download that was
	 * under way when the file was written comes back QUEUED, and a track that was playing or paused
	 * comes back STOPPED, since nothing downloads or plays them any more.
	 */
	static AudioCacheMap readFrom(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject all = new JSONObject(new String(data, "UTF-8")).getJSONObject("items");
			for (Iterator<String> keys = all.keys(); keys.hasNext();) {
				String uri = keys.next();
				JSONObject json = all.getJSONObject(uri);
				CacheItem item = new CacheItem();
				item.pinned = json.optBoolean("complete");
				item.filePath = json.has("file") ? json.getString("file") : null;
				item.progress = json.optInt("progress");
				try {
					item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
				} catch (IllegalArgumentException e) {
					item.state = CacheItem.CacheState.NONE;
				}
				if (item.state == CacheItem.CacheState.DOWNLOADING) {
					item.state = CacheItem.CacheState.QUEUED;
				} else if (item.state == CacheItem.CacheState.PLAYING || item.state == CacheItem.CacheState.STREAMING
						|| item.state == CacheItem.CacheState.PAUSED) {
					item.state = CacheItem.CacheState.STOPPED;
				}
				map.items.put(uri, item);
			}
		} catch (JSONException e) {
			throw new IOException("Not a cache index: " + file, e);
		}
		return map;
	}
}
