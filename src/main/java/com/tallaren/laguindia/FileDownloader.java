/*
 * Downloads one URL to a file per start request on CacheJobService's single worker thread and
 * reports each step by local broadcast. onStartCommand queues each request and schedules a job
 * that takes it off the queue; a CANCEL start removes matching queued requests at once and flags
 * the running one, disconnecting its connection. The queue, the current request and the connection
 * are shared by the main thread and the worker under the queue's lock, while the volatile
 * cancelled flag is read by the copy loop. download writes into a ".part" file and renames it to
 * TO_PATH only when complete.
 */
package com.tallaren.laguindia;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and
 * refusing a reply whose type is in UNACCEPTABLE_MIME_TYPES. Answers DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras echoed. The file appears at
 * TO_PATH only once complete; without OVERWRITE a file already there is taken as the download.
 * The CANCEL action drops queued requests for FROM_URI made before it and stops the running one.
 */
public class FileDownloader extends CacheJobService {
	static final String ACTION_CANCEL = "com.tallaren.laguindia.FileDownloader.action.CANCEL";
	static final String BROADCAST = "com.tallaren.laguindia.FileDownloader.broadcast.";
	/**
	 * Throttles PROGRESS replies to at most one per 250 ms while copying.
	 */
	private static final long PROGRESS_INTERVAL_MS = 250;

	private final List<Intent> queue = new ArrayList<>();
	private Intent current;
	private HttpURLConnection connection;
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(final Intent request, int flags, int startId) {
		// CANCEL acts at once on the main thread; its empty job only lets runJob stop the service
		// when this start is the latest.
		if (ACTION_CANCEL.equals(request.getAction())) {
			// Without TIMESTAMP the cancel matches every request for the URI, as any stamp is at
			// most Long.MAX_VALUE.
			cancel(request.getStringExtra(EXTRA + "FROM_URI"), request.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
			runJob(startId, new Runnable() {
				@Override
				public void run() {
				}
			});
		} else {
			synchronized (queue) {
				queue.add(request);
			}
			runJob(startId, new Runnable() {
				@Override
				public void run() {
					synchronized (queue) {
						// Removal fails when a CANCEL took the request off the queue after it was
						// added; that CANCEL already sent CANCELLED.
						if (!queue.remove(request)) {
							return; // cancelled while queued
						}
						current = request;
						// Reset for each request, so an earlier cancel does not stop this
						// download.
						cancelled = false;
					}
					try {
						download(request);
					} finally {
						synchronized (queue) {
							// Cleared under the lock, so a later CANCEL neither flags nor
							// disconnects a finished request.
							current = null;
							connection = null;
						}
					}
				}
			});
		}
		return START_NOT_STICKY;
	}

	private void cancel(String uri, long timestamp) {
		synchronized (queue) {
			for (Iterator<Intent> it = queue.iterator(); it.hasNext();) {
				Intent queued = it.next();
				if (isMatch(queued, uri, timestamp)) {
					it.remove();
					send(reply("CANCELLED", queued));
				}
			}
			if ((current != null) && isMatch(current, uri, timestamp)) {
				cancelled = true;
				final HttpURLConnection http = connection;
				if (http != null) {
					// ends a read that is waiting for data; off the main thread, as it closes a socket
					new Thread(new Runnable() {
						@Override
						public void run() {
							http.disconnect();
						}
					}).start();
				}
			}
		}
	}

	private static boolean isMatch(Intent request, String uri, long timestamp) {
		// A request without TIMESTAMP counts as 0 and matches any cancel for its URI; a request
		// stamped 100 is cancelled by stamp 150 but not by 50.
		return (uri != null) && uri.equals(request.getStringExtra(EXTRA + "FROM_URI"))
				&& (request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= timestamp);
	}

	private static Intent reply(String what, Intent request) {
		// Replies carry every extra of the request, so the receiver can tell which download they
		// belong to.
		return new Intent(BROADCAST + what).putExtras(request);
	}

	private void download(Intent request) {
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		if ((uri == null) || (toPath == null)) {
			send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", "No address or no target file"));
			return;
		}
		File target = new File(toPath);
		if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.isFile()) {
			send(reply("DOWNLOADED", request));
			return;
		}
		File part = new File(toPath + ".part");
		try {
			URLConnection opened = new URL(uri).openConnection();
			if (!(opened instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP address: " + uri);
			}
			HttpURLConnection http = (HttpURLConnection) opened;
			// Checked under the lock: a CANCEL before this point found no connection to close, so
			// the flag alone must stop the download here.
			synchronized (queue) {
				if (cancelled) {
					throw new IOException("Cancelled");
				}
				connection = http;
			}
			http.setConnectTimeout(15000);
			http.setReadTimeout(30000);
			http.setUseCaches(false);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				http.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request; any code but 200 becomes an ERROR reply.
			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
			}
			String type = http.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if ((type != null) && (refused != null)
					&& refused.contains(type.replaceFirst(";.*$", "").trim().toLowerCase(Locale.US))) {
				throw new IOException("Refused content type " + type + ": " + uri);
			}
			// An unknown length, -1, is reported as total 0.
			long total = Math.max(http.getContentLengthLong(), 0);
			send(reply("DOWNLOADING", request));
			target.getAbsoluteFile().getParentFile().mkdirs();
			long done = 0;
			long lastProgress = 0;
			try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				// The loop ends at end of stream or when the flag is seen between reads; a
				// disconnect from cancel makes a blocked read throw instead.
				for (int n; !cancelled && ((n = in.read(buffer)) >= 0);) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						send(reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			if (cancelled) {
				throw new IOException("Cancelled");
			}
			// If the rename fails, the old target is deleted and the rename tried once more.
			if (!part.renameTo(target) && !(target.delete() && part.renameTo(target))) {
				throw new IOException("Unable to write " + toPath);
			}
			// The last PROGRESS reports a total of at least the bytes done, so an unknown length
			// still reads as complete.
			send(reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES",
					Math.max(total, done)));
			send(reply("DOWNLOADED", request));
		} catch (Exception e) {
			// The partial file is removed on any failure, so only complete files ever reach
			// TO_PATH.
			part.delete();
			// After a cancel any failure, including the exception from a disconnected read, is
			// reported as CANCELLED rather than ERROR.
			if (cancelled) {
				send(reply("CANCELLED", request));
			} else {
				String message = e.getMessage();
				send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE",
						(message != null) ? message : e.toString()));
			}
		} finally {
			HttpURLConnection http;
			synchronized (queue) {
				http = connection;
			}
			if (http != null) {
				http.disconnect();
			}
		}
	}
}
