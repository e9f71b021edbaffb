/*
 * Reads a bundled asset track's tags with MediaMetadataRetriever and wraps either the tags or the
 * failure in a Runnable from tagReport for the stored listener.
 */
package com.tallaren.laguindia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset track; the descriptor is closed afterwards. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	/**
	 * Held as Object so that any of the four listener kinds fits; tagReport gets it unchanged.
	 */
	private final Object listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	public AssetInfoTask(Fetcher.Listener listener) {
		this.listener = listener;
	}

	public AssetInfoTask(TrackInfoCallback listener) {
		this.listener = listener;
	}

	public AssetInfoTask(MetadataResultListener listener) {
		this.listener = listener;
	}

	@Override
	Runnable lookup(AssetFileDescriptor asset) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are needed because an asset descriptor can cover only part of a
			// larger file.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return tagReport(listener, null, readTags(retriever), null);
		} catch (RuntimeException e) {
			// Failure gives a report with no tags and the exception.
			return tagReport(listener, null, null, e);
		} finally {
			release(retriever);
			try {
				// A null asset already failed above with a NullPointerException, which the catch
				// reports; this check keeps the finally block from throwing a second time.
				if (asset != null) {
					asset.close();
				}
			} catch (Exception ignored) {
				// already closed
			}
		}
	}
}
