package com.tallaren.laguindia;

/**
 * The tags of a track file. Each value is "" when the file does not hold it, never null.
 */
public class TrackInfo {
	public String title, artist, album, year, description;

	public TrackInfo(String title, String artist, String album, String year, String description) {
		this.title = nonNull(title);
		this.artist = nonNull(artist);
		this.album = nonNull(album);
		this.year = nonNull(year);
		this.description = nonNull(description);
	}

	boolean isEmpty() {
		return (title + artist + album + year + description).length() == 0;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s.trim();
	}
}
