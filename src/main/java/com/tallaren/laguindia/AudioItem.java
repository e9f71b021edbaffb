package com.tallaren.laguindia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file or URL, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

	/** A track's type, as named in the screens' track_types arrays. */
	public enum TrackType {
		FILE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType of(String name) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", null, TrackType.FILE);

	String title, artist, album, year, description, url;
	TrackType type;

	AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** A web address, worth sharing. */
	public boolean hasUrl() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** A web file that can be kept for offline use. */
	public boolean isDownloadable() {
		return hasUrl() && !type.isLiveStream();
	}

	/** A path under the playlist's asset folder. */
	public boolean isAsset() {
		return url != null && !url.contains(":") && !url.startsWith("/");
	}

	public boolean isSameItem(AudioItem other) {
		return other != null && url != null && url.equals(other.url);
	}

	public static boolean same(AudioItem a, AudioItem b) {
		return a == b || a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { url, title, description, artist, album, year, type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] f = in.createStringArray();
			AudioItem item = new AudioItem(f[0], f[1], f[2], TrackType.valueOf(f[6]));
			item.artist = f[3];
			item.album = f[4];
			item.year = f[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
