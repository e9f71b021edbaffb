package com.tallaren.laguindia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the track-info lookups (StreamInfoTask, AssetInfoTask, LocalInfoTask), which
 * the screens keep in one field so they can cancel a running lookup. The lookup runs off the UI
 * thread and yields the report, which is run on the UI thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable> {

	@SafeVarargs
	@Override
	protected final Runnable doInBackground(P... params) {
		return lookup(params != null && params.length > 0 ? params[0] : null);
	}

	/** Does the work off the UI thread and returns what tells the listener. */
	abstract Runnable lookup(P param);

	@Override
	protected void onPostExecute(Runnable report) {
		if (report != null) {
			report.run();
		}
	}

	/** The tags the retriever's source holds, or null when it holds none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null || year.trim().length() == 0) {
			// The date tag starts with the year ("20080101T000000.000Z").
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			year = date != null && date.length() >= 4 ? date.substring(0, 4) : "";
		}
		// The platform retriever has no comment tag, so the description stays empty.
		TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year, "");
		return info.isEmpty() ? null : info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception ignored) {
			// nothing left to free
		}
	}

	/**
	 * The report of a tag lookup for each listener form: the tags (or null), or the error. A
	 * Fetcher.Listener or TrackInfoCallback gets the title tag where a stream's song title goes.
	 */
	static Runnable tagReport(final Object listener, final String uri, final TrackInfo info, final Exception error) {
		return new Runnable() {
			@Override
			public void run() {
				String title = info != null ? info.title : "";
				if (listener instanceof TrackInfoListener) {
					((TrackInfoListener) listener).onTrackInfo(info);
				} else if (listener instanceof MetadataResultListener) {
					MetadataResultListener l = (MetadataResultListener) listener;
					if (error != null) {
						l.onMetadataFailed(uri, error);
					} else {
						l.onMetadata(uri, info);
					}
					l.onMetadataFinished();
				} else if (listener instanceof TrackInfoCallback) {
					TrackInfoCallback l = (TrackInfoCallback) listener;
					if (error != null) {
						l.onError("", String.valueOf(error.getMessage()), "");
					} else {
						l.onComplete("", title);
					}
				} else if (listener instanceof Fetcher.Listener) {
					((Fetcher.Listener) listener).onResult(AudioData.parse(null, title, false));
				}
			}
		};
	}
}
