/*
 * Handles only ACTION_SET_DOWNLOADED. It takes the map named by the filename extra: the registered
 * one, else one read from its file, else a new empty one. It marks the key's item as DOWNLOADED
 * with the given path and persisted set, then writes the map back with AudioCacheSaver.writeMap.
 * The foreground start and stop bracket the work, and a single broadcast carrying all start extras
 * reports SAVED, CANCELLED or ERROR.
 */
package com.dalrerix.songoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in the cache map it was asked for, when that
 * map is no longer the current one of {@link AudioCacheService}, and writes that map to its file.
 * Results go out as local broadcasts.
 */
public class AudioCacheUpdater extends BroadcastingIntentService {

	public static final String ACTION_SET_DOWNLOADED
		= "com.dalrerix.songoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

	public static final String BROADCAST_SAVED
		= "com.dalrerix.songoffline.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR
		= "com.dalrerix.songoffline.AudioCacheUpdater.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED
		= "com.dalrerix.songoffline.AudioCacheUpdater.broadcast.CANCELLED";

	public static final String EXTRA_AUDIO_CACHE_FILENAME
		= "com.dalrerix.songoffline.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.dalrerix.songoffline.extra.KEY";
	public static final String EXTRA_PATH = "com.dalrerix.songoffline.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		// started with startForegroundService
		Utils.startCacheForeground(this);
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String action = BROADCAST_ERROR;
		try {
			// the registered map, else the one in its file, else a new one
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				try {
					// Any read failure other than a missing file skips the update and leaves
					// action at ERROR.
					map = AudioCacheLoader.readMap(this, filename);
				} catch (FileNotFoundException ex) {
					// A missing file starts a fresh map, so the first finished download can still
					// be recorded and saved.
					map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			// Each setter creates the item if needed; setStatus comes last, so a status listener
			// of a registered map already sees the path and persisted flag set.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setPersisted(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// The change to a registered map stays in memory even when cancelled; only the file
			// write is skipped.
			if (cancelled) {
				action = BROADCAST_CANCELLED;
			} else {
				AudioCacheSaver.writeMap(this, filename, map);
				action = BROADCAST_SAVED;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// the start intent's extras include KEY and PATH
		broadcaster.sendBroadcast(result(intent, action));
		stopForeground(true);
	}
}
