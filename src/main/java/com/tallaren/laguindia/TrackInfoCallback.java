package com.tallaren.laguindia;

/**
 * Raw-text answers of the lookup tasks, on the UI thread; the text goes to {@link AudioData#parse}.
 */
public interface TrackInfoCallback {
	/** shoutcastInfo is the status page ("" for a file); songTitle the stream's song or the file's title tag. */
	void onComplete(String shoutcastInfo, String songTitle);

	/** The lookup failed; message says why. */
	void onError(String shoutcastInfo, String message, String songTitle);

	/** The status page has been read (complete is true), before onComplete. */
	void onProgress(String html, Boolean complete);
}
