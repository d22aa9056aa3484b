package com.dalrerix.songoffline;

/**
 * Told of every status set in an {@link AudioCacheMap}.
 */
public interface StatusListener {
	/**
	 * Called whenever a status is set.
	 * @param key is the source URI.
	 * @param status is the status value.
	 */
	void onStatusChanged(String key, CacheItem.Status status);
}
