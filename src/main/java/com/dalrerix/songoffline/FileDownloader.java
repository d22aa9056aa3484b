/*
 * Handles one download per start intent on the worker thread. It reads the source URI and target
 * path extras and refuses an existing file unless overwrite is set. It then opens the connection,
 * rejects error codes and listed content types, and streams the body to the file. It broadcasts
 * DOWNLOADING once the response is accepted, PROGRESS at most every 250 ms and on the last byte,
 * and ends with DOWNLOADED, CANCELLED or ERROR. Every broadcast comes from result, so receivers
 * get the start extras back.
 */
package com.dalrerix.songoffline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that fetches a file over HTTP(S) and writes it to a path. Every broadcast carries
 * the extras of the intent that started the download.
 */
public class FileDownloader extends BroadcastingIntentService {

	private static final String BROADCAST_PREFIX = "com.dalrerix.songoffline.FileDownloader.broadcast.";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

	public static final String EXTRA_ACCEPT_HEADER = "com.dalrerix.songoffline.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "com.dalrerix.songoffline.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES
		= "com.dalrerix.songoffline.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.dalrerix.songoffline.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.dalrerix.songoffline.extra.TOTAL_BYTES";

	// least time between two progress broadcasts
	private static final long PROGRESS_INTERVAL_MILLISECS = 250;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// A missing path extra makes new File throw NullPointerException.
		File toFile = new File(toPath);
		// With overwrite set, an existing file is truncated when the output stream opens.
		if (toFile.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcastError(intent, getString(R.string.download_file_exists, toPath));
			return;
		}
		// set once the file is opened, so that only a file of this download is removed
		File partialFile = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Codes of 400 and above end the download before any file is opened, so an existing
			// file is left as it was.
			int code = connection.getResponseCode();
			if (code >= 400) {
				broadcastError(intent, getString(R.string.download_http_error, code,
						connection.getResponseMessage()));
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				broadcastError(intent, getString(R.string.download_unacceptable_type, contentType));
				return;
			}
			// -1 when the server sends no length; progressBytes then never equals it, so progress
			// goes out only on the timer.
			long totalBytes = connection.getContentLengthLong();
			broadcast(intent, BROADCAST_DOWNLOADING);
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(partialFile = toFile)) {
				byte[] buffer = new byte[8192];
				long progressBytes = 0, lastProgressTime = 0;
				// cancelled is checked before each read, so onDestroy stops the copy within one
				// buffer; read returns -1 at the end of the stream.
				for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always broadcasts. After
					// that, of chunks arriving 100 ms and 300 ms after a broadcast, only the 300
					// ms one sends; the final byte always sends when the length is known.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS || progressBytes == totalBytes) {
						lastProgressTime = now;
						Intent progress = result(intent, BROADCAST_PROGRESS);
						progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
						progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
						broadcaster.sendBroadcast(progress);
					}
				}
			}
			// Both streams are closed by now, so the partial file can be deleted.
			if (cancelled) {
				toFile.delete();
				broadcast(intent, BROADCAST_CANCELLED);
			} else {
				broadcast(intent, BROADCAST_DOWNLOADED);
			}
		} catch (IOException ex) {
			// partialFile is set only from the moment the output stream is requested, so a failure
			// while connecting or checking the response leaves an existing file alone.
			if (partialFile != null) {
				partialFile.delete();
			}
			broadcastError(intent, getString(R.string.download_failed, ex.toString()));
		} finally {
			// Runs on every path, including the early returns above.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcast(Intent intent, String action) {
		broadcaster.sendBroadcast(result(intent, action));
	}

	/**
	 * Error broadcasts alone add EXTRA_ERROR_MESSAGE to the echoed start extras.
	 */
	private void broadcastError(Intent intent, String errorMessage) {
		Intent error = result(intent, BROADCAST_ERROR);
		error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcaster.sendBroadcast(error);
	}
}
