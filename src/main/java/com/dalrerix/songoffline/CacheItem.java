/*
 * Mutable record of one tracked URI, guarded by AudioCacheMap's lock; copies are what leave the
 * map, so callers never share its instances.
 */
package com.dalrerix.songoffline;

/**
 * One source URI tracked by an {@link AudioCacheMap}: the path of its file, its status, its
 * download progress and whether its file is persisted.
 */
public class CacheItem {
	/**
	 * The states of a cached item.
	 */
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * Starts empty rather than null, since AudioCacheMap calls path.length() and path.equals on
	 * it.
	 */
	public String path = "";
	public Status status = Status.READY;
	/**
	 * Stored as given; the shown code places no range on it.
	 */
	public int progress;
	public boolean persisted;

	/**
	 * Gets the item an unknown URI answers.
	 * @return the returned value is a new item with no path that is not persisted.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies this item.
	 * @return the returned value is a new item holding the same values.
	 */
	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.path = path;
		item.status = status;
		item.progress = progress;
		item.persisted = persisted;
		return item;
	}
}
