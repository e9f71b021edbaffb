package com.tallaren.laguindia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Fetches a live stream's Shoutcast status page (/7.html on the stream's host and port) and reports
 * it on the UI thread. On failure a Fetcher.Listener gets the error code (-1 no answer, -3 not a
 * status page) with the stream URL as the text, and then still {@link AudioData#empty()}, so the
 * progress dialog always closes.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	static final int NO_ANSWER = -1;
	static final int NOT_A_STATUS_PAGE = -3;
	private static final int TIMEOUT_MS = 10000;
	/** A status page is a few hundred bytes; anything longer (a stream) is cut off here. */
	private static final int MAX_PAGE_BYTES = 64 * 1024;

	private final Object listener;

	public StreamInfoTask(Fetcher.Listener listener) {
		this.listener = listener;
	}

	public StreamInfoTask(TrackInfoCallback listener) {
		this.listener = listener;
	}

	public StreamInfoTask(FetcherResultListener listener) {
		this.listener = listener;
	}

	@Override
	Runnable lookup(final String streamUrl) {
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = null;
		Exception error = null;
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUrl);
			if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
				throw new MalformedURLException("Not a web stream: " + streamUrl);
			}
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers answer a browser with HTML and anything else with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			int http = connection.getResponseCode();
			headers = connection.getHeaderFields();
			InputStream in = http >= 400 ? connection.getErrorStream() : connection.getInputStream();
			body = read(in);
			if (http != HttpURLConnection.HTTP_OK) {
				code = NOT_A_STATUS_PAGE;
				error = new IOException("HTTP " + http + " from " + page);
			}
		} catch (IOException | RuntimeException e) {
			code = NO_ANSWER;
			error = e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		final String html = body == null ? null : decode(body);
		final AudioData data = new AudioData(html);
		if (code == 0 && !data.isStatusPage) {
			code = NOT_A_STATUS_PAGE;
			error = new IOException("No Shoutcast status page for " + streamUrl);
		}
		return report(streamUrl, code, error, html, body, headers, data);
	}

	private Runnable report(final String streamUrl, final int code, final Exception error, final String html,
			final byte[] body, final Map<String, List<String>> headers, final AudioData data) {
		return new Runnable() {
			@Override
			public void run() {
				if (listener instanceof Fetcher.Listener) {
					Fetcher.Listener l = (Fetcher.Listener) listener;
					if (code != 0) {
						l.onError(streamUrl, code);
					}
					l.onResult(code != 0 ? AudioData.empty() : data);
				} else if (listener instanceof TrackInfoCallback) {
					TrackInfoCallback l = (TrackInfoCallback) listener;
					if (html != null) {
						l.onProgress(html, Boolean.TRUE);
					}
					if (code != 0) {
						l.onError(html != null ? html : "", String.valueOf(error.getMessage()), "");
					} else {
						l.onComplete(html, data.getSongTitle());
					}
				} else if (listener instanceof FetcherResultListener) {
					FetcherResultListener l = (FetcherResultListener) listener;
					if (code != 0) {
						l.onFetchFailed(streamUrl, headers, error);
					} else {
						l.onFetched(streamUrl, headers, body);
					}
					l.onFetchFinished();
				}
			}
		};
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null) {
			return out.toByteArray();
		}
		try {
			byte[] buffer = new byte[4096];
			int n;
			while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/** UTF-8 when the bytes are valid UTF-8, else Latin-1, which older servers send. */
	private static String decode(byte[] bytes) {
		try {
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, Charset.forName("ISO-8859-1"));
		}
	}
}
