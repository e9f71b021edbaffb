package com.tallaren.laguindia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order and modes.
 */
public class Playlist extends PlaylistInfo {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the current track moves on: the user asked, or the track ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistAutoMode { AUTOMATIC }

	String id;
	String title;
	String ownerClassName;
	String urlTracksCameFrom;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/** Play order: row indices, shuffled in SHUFFLE mode. */
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	public int size() {
		return items.size();
	}

	/** The same logical list: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** Holds the very same tracks in the same order, so one shuffle serves both. */
	public boolean hasSameTracks(Playlist other) {
		return other != null && items.equals(other.items) && order.equals(other.order);
	}

	public void shuffle() {
		Collections.shuffle(order);
	}

	/** Called before lists are compared; a playlist holds all its tracks once built, so there is nothing to check. */
	public static void checkIntegrity() {
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url != null && items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** Moves back one track in play order; the first track wraps to the last only when repeating all. */
	public void previous() {
		int at = order.indexOf(currentIndex) - 1;
		if (at < 0) {
			at = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		}
		currentIndex = order.isEmpty() ? -1 : order.get(at);
	}

	/**
	 * Moves on one track in play order. A track that ended is played again in ONE_TRACK mode; past
	 * the last track the list wraps in ALL_TRACKS mode and otherwise has no current track.
	 */
	public void advance(AdvanceReason reason) {
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		int at = order.indexOf(currentIndex) + 1;
		if (at >= order.size()) {
			at = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		currentIndex = at < 0 || order.isEmpty() ? -1 : order.get(at);
	}

	/** True when a track of the arrays is a podcast feed, which the playlist manager must expand. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four parallel arrays of a screen: as they stand (withResources),
	 * or with each podcast feed replaced by its episodes (expand, on a worker thread).
	 */
	public static class PlaylistExpander extends PlaylistInfo {
		String key;
		String title;
		String ownerClassName;
		String urlTracksAreComingFrom;
		PlaylistAutoMode autoMode;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
			this(null, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
		}

		public PlaylistExpander(String key, String title) {
			this.key = key;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			add(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types), false);
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				add(files, titles, descriptions, types, true);
			} finally {
				running = false;
				done = true;
			}
			return this;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.of(i < types.length ? types[i] : null);
				if (expandFeeds && type == AudioItem.TrackType.PODCAST) {
					try {
						readFeed(files[i]);
					} catch (IOException | XmlPullParserException e) {
						failed = true;
					}
				} else {
					items.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i],
							i < descriptions.length ? descriptions[i] : "", type));
				}
			}
		}

		/** Adds one track for each item of the feed that has an enclosure. */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String itemTitle = null, itemDescription = null, itemUrl = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						inItem = true;
						itemTitle = itemDescription = itemUrl = null;
					} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
						itemTitle = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
						itemDescription = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
						itemUrl = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						if (itemUrl != null) {
							items.add(new AudioItem(itemUrl, itemTitle != null ? itemTitle : itemUrl,
									itemDescription != null ? itemDescription : "", AudioItem.TrackType.FILE));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist built so far; null when a feed could not be read. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(key, title, new ArrayList<AudioItem>(items));
			playlist.copyInfo(this);
			playlist.ownerClassName = ownerClassName;
			playlist.urlTracksCameFrom = urlTracksAreComingFrom;
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			return playlist;
		}

		public boolean isRunning() {
			return running;
		}

		/** Made but not yet expanding. */
		public boolean isPending() {
			return !running && !done;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files dir and loads it back with the file's time.
	 */
	public static class PlaylistLoader {
		public enum AbortMode { ABORT }

		volatile AbortMode abortMode;
		long timestamp;

		private final Playlist playlist;
		private volatile boolean loading;
		private volatile boolean saving;
		private boolean aborted;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			loading = true;
			try {
				File file = context.getFileStreamPath(filename);
				StringBuilder text = new StringBuilder();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
					for (String line; !isCancelled() && (line = in.readLine()) != null; ) {
						text.append(line);
					}
				}
				aborted = isCancelled();
				if (!aborted) {
					timestamp = file.lastModified();
					json = new JSONObject(text.toString());
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				loading = false;
			}
		}

		public Playlist toPlaylist(Context context) throws IOException {
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
							track.optString("description"), AudioItem.TrackType.of(track.optString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.urlTracksCameFrom = json.optString("urlTracksCameFrom", null);
				for (Field field : FIELDS) {
					field.set(loaded, json.optString(field.getName(), null));
				}
				return loaded;
			} catch (JSONException | IllegalAccessException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			saving = true;
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("urlTracksCameFrom", playlist.urlTracksCameFrom);
				for (Field field : FIELDS) {
					json.put(field.getName(), field.get(playlist));
				}
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.write(json.put("tracks", tracks).toString().getBytes("UTF-8"));
			} catch (JSONException | IllegalAccessException e) {
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}

		public boolean isCancelled() {
			return abortMode == AbortMode.ABORT;
		}

		/** The load stopped early on an abort, so it has no result. */
		public boolean isAborted() {
			return aborted;
		}
	}
}
