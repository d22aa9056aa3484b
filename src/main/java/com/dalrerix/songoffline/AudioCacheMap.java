/*
 * Tracks a CacheItem for each source URI in an access-ordered LinkedHashMap, whose
 * removeEldestEntry keeps at most capacity entries. Each eviction hands the dropped item to
 * deleteFile, which removes a persisted file in a FileDeleter background task and reports to
 * deleteListener on the main thread. The setters create an item on first use through track, and
 * getItem returns copies so callers never hold a live item. writeTo and readFrom store the items
 * in least-recently-used order, so reading them back restores that order. Every public method
 * except getDirectory locks the map's monitor.
 */
package com.dalrerix.songoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Keeps a {@link CacheItem} for each source URI, at most {@code capacity} of them. Adding one
 * more drops the least recently used item and deletes its persisted file.</p>
 * <p>Worker threads read a map while the main thread changes it, so its methods are
 * synchronized.</p>
 */
public class AudioCacheMap {
	/**
	 * Told of the result of deleting the file of a dropped item.
	 */
	public interface DeleteListener {
		/**
		 * @param fromUri is the source URI.
		 * @param path is the path to the file.
		 * @param successful is set to {@code true} for success and {@code false} for failure.
		 */
		void onDeleteResult(String fromUri, String path, boolean successful);
	}

	/**
	 * A map that stands for no map.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read only when a delete finishes, in the callback on the main thread, so whichever listener
	 * is set at that moment is the one told.
	 */
	DeleteListener deleteListener;
	/**
	 * Told of every setStatus call, including those made through setProgressWithStatus; when it is
	 * null, nobody is told.
	 */
	StatusListener statusListener;
	/**
	 * A capacity of 0, as in EMPTY, makes every insertion evict the entry just added.
	 */
	private final int capacity;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// access order: the first entry is the least recently used one
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insertion. With capacity 3, adding a fourth distinct URI makes
				// size 4, so the least recently used entry is removed. Because get counts as an
				// access, getItem, isCached and the setters keep an entry away from eviction;
				// containsKey in isTracked does not.
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				// The delete only starts here and finishes in the background, so the entry is
				// already gone from the map by the time the result comes back.
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	/**
	 * Deletes the persisted file of a dropped item and reports the result to deleteListener.
	 */
	private void deleteFile(final String fromUri, CacheItem item) {
		final String path = item.path;
		// Only a file marked persisted with a non-empty path is deleted; any other dropped item
		// leaves the disk untouched.
		if (item.persisted && path.length() > 0) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public final void onResult(boolean successful) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(fromUri, path, successful);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * Gets the item of a URI, tracking the URI first when it is not tracked yet.
	 */
	private CacheItem track(String fromUri) {
		// Uses get, so every setter call makes an existing item the most recently used; a new item
		// starts as READY with an empty path.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			// The insertion may evict another URI's item through removeEldestEntry.
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized void setStatus(String fromUri, CacheItem.Status status) {
		track(fromUri).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, status);
		}
	}

	public synchronized void setProgress(String fromUri, int progress) {
		track(fromUri).progress = progress;
	}

	public synchronized void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status) {
		track(fromUri).progress = progress;
		// Progress is written first, then setStatus re-enters the lock this thread already holds
		// and fires the status listener.
		setStatus(fromUri, status);
	}

	public synchronized void setPersisted(String fromUri, boolean persisted) {
		track(fromUri).persisted = persisted;
	}

	public synchronized void setPath(String fromUri, String path) {
		track(fromUri).path = path;
	}

	/**
	 * Gets a copy of the item of a URI.
	 * @param fromUri is the source URI.
	 * @return the returned value is a copy of the item, or {@link CacheItem#empty()} for an
	 * untracked URI.
	 */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A copy, so a caller on another thread can read its fields without the lock; changing the
		// copy leaves the map unchanged.
		return (item != null ? item.copy() : CacheItem.empty());
	}

	public synchronized boolean isTracked(String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * Tests whether a URI is tracked and its file persisted.
	 */
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Uses get, so this check also counts as an access.
		return (item != null && item.persisted);
	}

	public synchronized String getPath(String fromUri) {
		// An untracked URI yields the empty path of CacheItem.empty().
		return getItem(fromUri).path;
	}

	/**
	 * Gets the name part of the path of a URI's file.
	 */
	public synchronized String getFileName(String fromUri) {
		// An empty path gives an empty name.
		return new File(getPath(fromUri)).getName();
	}

	/**
	 * Gets the folder the songs are downloaded to.
	 * @return the returned value is the path of the shared Music folder.
	 */
	public String getDirectory() {
		// Not synchronized, because it reads no map state.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * Makes a new path in the download folder named after the last segment of the URI's path.
	 * A number is added to the name while a file or another tracked item has that path.
	 * @param fromUri is the source URI.
	 * @return the returned value is the new path.
	 */
	public synchronized String allocatePath(String fromUri) {
		// getLastPathSegment ignores the query, so a URI ending in /songs/track.mp3?x=1 gives
		// track.mp3.
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// dot > 0 keeps a leading dot in the stem: .mp3 gets no extension here, while track.mp3
		// splits into track and .mp3.
		int dot = name.lastIndexOf('.');
		String stem = (dot > 0 ? name.substring(0, dot) : name);
		String extension = (dot > 0 ? name.substring(dot) : "");
		File file = new File(getDirectory(), name);
		// Example: if track.mp3 exists, track-1.mp3 is tried next, then track-2.mp3, until a name
		// is free both on disk and among other URIs' paths. Nothing is recorded here, so a path
		// counts as taken for later calls only once setPath stores it.
		for (int i = 1; file.exists() || isPathTaken(fromUri, file.getAbsolutePath()); i++) {
			file = new File(getDirectory(), stem + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Called with the lock held; the path recorded for fromUri itself is skipped, but a file on
	 * disk at that path still counts through exists().
	 */
	private boolean isPathTaken(String fromUri, String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(fromUri) && entry.getValue().path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts every item of another map into this one, replacing an item of the same URI.
	 * @param other is the map to merge.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Holds both monitors, this map's first, so other cannot change while it is being copied.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				// Each item is copied, so the two maps share no instances. Each put counts as an
				// access and may evict, so merging more items than capacity keeps the most
				// recently put ones and deletes the persisted files of the rest.
				items.put(entry.getKey(), entry.getValue().copy());
			}
		}
	}

	/**
	 * Writes the items, least recently used first.
	 * @param out is the stream to write to.
	 */
	public synchronized void writeTo(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		// Format: an int count, then for each item the key, path and status name as modified
		// UTF-8, the progress as an int and persisted as a boolean; readFrom expects exactly this
		// order. writeUTF throws for a string over 65535 encoded bytes.
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.path);
			// Stored by name, so renaming or removing a Status constant makes files written
			// earlier fail to read.
			data.writeUTF(item.status.name());
			data.writeInt(item.progress);
			data.writeBoolean(item.persisted);
		}
		// Flushes the wrapper without closing it, so the caller's stream stays open.
		data.flush();
	}

	/**
	 * Reads the items that {@link #writeTo(OutputStream)} wrote into this map.
	 * @param in is the stream to read from.
	 * @throws IOException when the stream can't be read or holds no map.
	 */
	public synchronized void readFrom(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// A zero or negative count reads no items. A stream that ends early throws EOFException,
		// an IOException, and leaves the items read so far in the map.
		for (int count = data.readInt(); count > 0; count--) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.path = data.readUTF();
			try {
				item.status = CacheItem.Status.valueOf(data.readUTF());
			} catch (IllegalArgumentException ex) {
				// Wrapped so callers see an unknown status name as the same IOException as a
				// damaged file.
				throw new IOException(ex);
			}
			item.progress = data.readInt();
			item.persisted = data.readBoolean();
			// Items are put in file order, so the least recently used item, written first, is
			// again the eldest; items beyond capacity evict those earlier ones.
			items.put(key, item);
		}
	}
}
