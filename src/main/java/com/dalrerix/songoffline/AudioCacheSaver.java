/*
 * On the worker thread, looks up the map registered under the filename extra and writes it with
 * writeMap to the app-private file of that name. Utils.startCacheForeground runs first and
 * stopForeground runs last. In between, one local broadcast names the outcome and echoes the
 * filename. AudioCacheUpdater uses writeMap as well.
 */
package com.dalrerix.songoffline;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService that writes the {@link AudioCacheMap} registered under a filename with
 * {@link AudioCacheService#registerMap(String, AudioCacheMap)} to the cache map file of that name.
 * Results go out as local broadcasts.
 */
public class AudioCacheSaver extends BroadcastingIntentService {

	public static final String BROADCAST_SAVED
		= "com.dalrerix.songoffline.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR
		= "com.dalrerix.songoffline.AudioCacheSaver.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED
		= "com.dalrerix.songoffline.AudioCacheSaver.broadcast.CANCELLED";

	public static final String EXTRA_FILENAME = "com.dalrerix.songoffline.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Writes a map to a cache map file.
	 * @param context is the context whose private file is written.
	 * @param filename identifies the file.
	 * @param map is the map to write.
	 * @throws IOException when the file can't be written.
	 */
	static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the file's content rather than appending to it; the stream is
		// closed even when writeTo throws.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// started with startForegroundService
		Utils.startCacheForeground(this);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(filename);
		// ERROR is the default and stays when no map is registered under the filename or when the
		// write throws.
		String action = BROADCAST_ERROR;
		// Checked before writing, so a service being destroyed writes nothing.
		if (cancelled) {
			action = BROADCAST_CANCELLED;
		} else if (map != null) {
			try {
				writeMap(this, filename, map);
				action = BROADCAST_SAVED;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(result);
		// true also removes the notification; every intent that passes the null check reaches this
		// line.
		stopForeground(true);
	}
}
