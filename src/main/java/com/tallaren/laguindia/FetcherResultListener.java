package com.tallaren.laguindia;

import java.util.List;
import java.util.Map;

/**
 * The raw HTTP fetch of a stream's status page, on the UI thread: onFetched or onFetchFailed, then
 * always onFetchFinished.
 */
public interface FetcherResultListener {
	/** The status page's bytes. */
	void onFetched(String url, Map<String, List<String>> headers, byte[] data);

	/** No answer, or an answer that is not a status page; headers may be null. */
	void onFetchFailed(String url, Map<String, List<String>> headers, Exception e);

	void onFetchFinished();
}
