package com.tallaren.laguindia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's Shoutcast status, as its server's status page (/7.html) gives it: inside the
 * body, the comma-separated fields current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and song title (the title may itself hold commas).
 */
public class AudioData {
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final AudioData EMPTY = new AudioData(null);

	/** 0 means offline. */
	public final int status;
	public final int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private final String songTitle;
	/** The text held the six status numbers. */
	final boolean isStatusPage;

	/** Parses a fetched status page, or the bare comma-separated text of its body; html may be null. */
	public AudioData(String html) {
		int[] n = new int[6];
		String title = "";
		boolean ok = false;
		if (html != null) {
			Matcher body = BODY.matcher(html);
			String[] fields = (body.find() ? body.group(1) : html).trim().split(",", 7);
			if (fields.length >= 6) {
				try {
					for (int i = 0; i < 6; i++) {
						n[i] = Integer.parseInt(fields[i].trim());
					}
					title = fields.length == 7 ? fields[6].trim() : "";
					ok = true;
				} catch (NumberFormatException notANumber) {
					n = new int[6];
				}
			}
		}
		currentListeners = n[0];
		status = n[1];
		peakListeners = n[2];
		maxListeners = n[3];
		uniqueListeners = n[4];
		bitrate = n[5];
		songTitle = title;
		isStatusPage = ok;
	}

	private AudioData(AudioData fields, String songTitle) {
		currentListeners = fields.currentListeners;
		status = fields.status;
		peakListeners = fields.peakListeners;
		maxListeners = fields.maxListeners;
		uniqueListeners = fields.uniqueListeners;
		bitrate = fields.bitrate;
		isStatusPage = fields.isStatusPage;
		this.songTitle = songTitle;
	}

	/** The one "no stream data" instance; callers compare it by identity. */
	public static AudioData empty() {
		return EMPTY;
	}

	/**
	 * Builds the data from a status text (a page or its body) and a song title. A non-empty songTitle
	 * wins over the page's own. For a live stream the status numbers are taken from the text; for
	 * anything else (isLive false) only the title is kept, as a file has no stream status. With
	 * neither numbers nor a title the answer is {@link #empty()}.
	 */
	public static AudioData parse(String shoutcastInfo, String songTitle, boolean isLive) {
		AudioData page = isLive ? new AudioData(shoutcastInfo) : EMPTY;
		String title = songTitle != null && songTitle.length() > 0 ? songTitle : page.songTitle;
		if (!page.isStatusPage && title.length() == 0) {
			return EMPTY;
		}
		return new AudioData(page, title);
	}

	/** The stream's current song; "" when there is none, never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
