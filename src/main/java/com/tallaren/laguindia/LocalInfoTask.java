/*
 * Reads a track's tags with MediaMetadataRetriever when lookup runs, and returns a Runnable that
 * reports the tags, or the RuntimeException that stopped the read, to whichever of the four
 * listener kinds it was built with.
 */
package com.tallaren.laguindia;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of a track file, by path, file: URI or web URL. */
public class LocalInfoTask extends TrackInfoTask<String> {
	private final Object listener;

	public LocalInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	public LocalInfoTask(Fetcher.Listener listener) {
		this.listener = listener;
	}

	public LocalInfoTask(TrackInfoCallback listener) {
		this.listener = listener;
	}

	public LocalInfoTask(MetadataResultListener listener) {
		this.listener = listener;
	}

	@Override
	Runnable lookup(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (path.startsWith("http://") || path.startsWith("https://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				// A file: URI is reduced to its path for the one-argument setDataSource, while web
				// URLs go to the overload that takes headers.
				retriever.setDataSource(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
			}
			return tagReport(listener, path, readTags(retriever), null);
		} catch (RuntimeException e) {
			return tagReport(listener, path, null, e);
		} finally {
			release(retriever);
		}
	}
}
