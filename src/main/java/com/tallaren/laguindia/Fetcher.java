package com.tallaren.laguindia;

/** Holds the listener of a live stream's status lookup. */
public final class Fetcher {
	private Fetcher() {
	}

	/** Answers of {@link StreamInfoTask}, on the UI thread. */
	public interface Listener {
		/** The stream status; after a failure {@link AudioData#empty()}, so a progress dialog always closes. */
		void onResult(AudioData data);

		/** A bad answer, before the empty result: code -1 no answer, -3 not a status page; text is the stream URL. */
		default void onError(String text, int code) {
		}
	}
}
