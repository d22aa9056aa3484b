/*
 * Declares what a bound client can call on the cache service, with every call keyed by the source
 * URI string of a song. The getters and setters take the same arguments as the AudioCacheMap
 * methods of the same names, which read or write the path, status, progress and persisted fields
 * of a CacheItem.
 */
package com.dalrerix.songoffline;

import android.app.PendingIntent;

/**
 * What a bound client can ask of {@link AudioCacheService}.
 */
public interface AudioCacheApi {
	/**
	 * Downloads a file into the cache unless it is already cached.
	 * @param fromUri is the source URI.
	 * @return the returned value is {@code true} when the file is cached or being downloaded.
	 */
	boolean downloadFile(String fromUri);

	/**
	 * Downloads a file into the cache.
	 * @param fromUri is the source URI.
	 * @param overwrite is set to {@code true} to download a file that is already cached again.
	 * @param autoplay is set to {@code true} to send autoplayIntent once the file is downloaded.
	 * @param autoplayIntent is the pending intent sent for autoplay, or {@code null}.
	 * @return the returned value is {@code true} when the file is cached or being downloaded.
	 */
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	/**
	 * Deletes the cached file of a source URI.
	 * @param fromUri is the source URI.
	 * @return the returned value is {@code true} when a cached item was found.
	 */
	boolean delete(String fromUri);

	/**
	 * In AudioCacheMap, the method of this name answers a copy of the item, or CacheItem.empty()
	 * for a URI it does not track.
	 */
	CacheItem getItem(String fromUri);

	boolean isTracked(String fromUri);

	/**
	 * Cached is narrower than tracked: in AudioCacheMap an item counts as cached only when it
	 * exists and its persisted flag is true.
	 */
	boolean isCached(String fromUri);

	String getPath(String fromUri);

	String getFileName(String fromUri);

	/**
	 * Gets the folder the songs are downloaded to.
	 * @return the returned value is the path of the folder.
	 */
	String getCacheDirectory();

	void setStatus(String fromUri, CacheItem.Status status);

	void setProgress(String fromUri, int progress);

	/**
	 * Sets both fields in one call instead of two separate ones.
	 */
	void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status);

	void setPersisted(String fromUri, boolean persisted);
}
