/*
 * Runs on the IntentService worker thread. It takes the filename extra and reads that private file
 * into a fresh AudioCacheMap with readMap. Unless onDestroy has set cancelled in the meantime, it
 * then hands the map to AudioCacheService.registerMap. Every handled intent, including one naming
 * a missing or unreadable file, ends in one local broadcast whose action names the result and
 * which echoes the filename and the merge-and-delete flag.
 */
package com.dalrerix.songoffline;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads a cache map file into a new {@link AudioCacheMap} and registers it
 * with {@link AudioCacheService#registerMap(String, AudioCacheMap)}. Results go out as local
 * broadcasts.
 */
public class AudioCacheLoader extends BroadcastingIntentService {

	public static final String BROADCAST_LOADED
		= "com.dalrerix.songoffline.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND
		= "com.dalrerix.songoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR
		= "com.dalrerix.songoffline.AudioCacheLoader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED
		= "com.dalrerix.songoffline.AudioCacheLoader.broadcast.CANCELLED";

	public static final String EXTRA_FILENAME = "com.dalrerix.songoffline.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE
		= "com.dalrerix.songoffline.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads a cache map file.
	 * @param context is the context whose private file is read.
	 * @param filename identifies the file.
	 * @return the returned value is a new map holding the items of the file.
	 * @throws FileNotFoundException when there is no such file.
	 * @throws IOException when the file can't be read.
	 */
	static AudioCacheMap readMap(Context context, String filename) throws IOException {
		// The map gets no delete listener, so if the file holds more items than
		// getDefaultCapacity(), the items dropped while reading have their persisted files deleted
		// with nobody told of the result.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try (InputStream in = context.openFileInput(filename)) {
			map.readFrom(in);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		try {
			AudioCacheMap map = readMap(this, filename);
			// Checked after the read, so a map read while the service was being destroyed is never
			// registered; the outcome is still broadcast, as cancelled.
			if (cancelled) {
				action = BROADCAST_CANCELLED;
			} else {
				AudioCacheService.registerMap(filename, map);
				action = BROADCAST_LOADED;
			}
		} catch (FileNotFoundException ex) {
			// Caught before IOException, its superclass, so a missing file gets an action of its
			// own.
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException ex) {
			action = BROADCAST_ERROR;
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		// The flag is not used here; it is passed through unchanged, false when absent, for the
		// receiver of the broadcast.
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		broadcaster.sendBroadcast(result);
	}
}
