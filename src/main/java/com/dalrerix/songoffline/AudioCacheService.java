package com.dalrerix.songoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>A {@link android.app.Service} that downloads audio files into an offline cache and keeps
 * track of them in an {@link AudioCacheMap}. Cache maps are loaded and saved through the
 * {@link AudioCacheLoader} and {@link AudioCacheSaver} services, and the results of all
 * operations are reported as local broadcasts.</p>
 */
public class AudioCacheService extends Service
implements AudioCacheApi {
	/**
	 * Gets the default capacity of the audio cache map.
	 * @return the returned value is 1024.
	 */
	static int getDefaultCapacity() {
		// Every map this service creates uses this capacity.
		return 1024;
	}

	/**
	 * Counts another active download and shows the foreground notification.
	 * @param notification is the notification.
	 */
	private void showForeground(Notification notification) {
		// Each call adds one. The receivers subtract one per finished, cancelled or failed pending
		// download, clamp the count at 0, and leave foreground when it reaches 0.
		activeDownloads++;
		// All downloads share one notification id, so this replaces any earlier download
		// notification.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Gets unqualified file name from a path.
	 * @param path is the path.
	 * @return the returned value is the unqualified file name.
	 */
	private static String getBaseName(String path) {
		if (path == null) {
			return "";
		}
		// Forward slashes win, and a backslash is searched for only when there is no '/'. For
		// "music/a\b.mp3" the result is "a\b.mp3", and for "C:\x\y.mp3" it is "y.mp3". A null path
		// gives an empty name.
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			path = path.substring(index + 1);
		}
		return path;
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;
	private String loadingFile, savingFile;
	private long lastChangeTime, lastSaveTime;
	private StatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Source URIs with a download in progress. The set is replaced by null whenever it becomes
	 * empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * This is static, so registrations are shared by all instances and outlive onDestroy for the
	 * life of the process. registerMap creates it lazily as a ConcurrentHashMap.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	String currentFile = "";

	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		/**
		 * Processes a result returned by the actual file delete
		 *
		 * @param fromUri    is the source URI. It should not be {@code null}.
		 * @param path       is the path to the file.
		 * @param successful is set to {@code true} for success and {@code false} for failure.
		 */
		@Override
		public final void onDeleteResult(String fromUri, String path, boolean successful) {
			if (successful) {
				broadcastDeleted(fromUri, path);
			} else {
				// The error broadcast carries the source URI in EXTRA_FILE and the failed path
				// inside the message.
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
	private StatusListener mapStatusListener = new StatusListener() {
		/**
		 * Callback used by the audio cache map whenever a status change happens.
		 *
		 * @param key is the key.
		 * @param status is the status value.
		 */
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			// Every status change makes hasPendingChanges true, so the next saveIfChanged writes
			// the map.
			lastChangeTime = System.currentTimeMillis();

			// Broadcast the status change
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Processes a merged file load.
	 * @param filename identifies the file previously loaded and merged. It should be non-
	 *                 {@code null} and not empty but this routine can handle {@code null} or
	 *                 empty filenames.
	 * @return the returned value is {@code true} when the loaded map was merged and its file
	 * deleted. The returned value is {@code false} when the filename is empty, is the current
	 * file, or no map was registered for it.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		if (filename.equals(currentFile)) {
			return false;
		}
		AudioCacheMap oldMap = getMap(filename);
		// Only a map already registered under filename is merged. Without one, nothing is deleted
		// or marked and false is returned.
		if (oldMap != null) {
			// Register the listeners
			oldMap.deleteListener = deleteListener;
			oldMap.statusListener = mapStatusListener;

			// Merge the old map
			if (oldMap != cacheMap && cacheMap != null) {
				// The direction matters: oldMap receives the current entries and then replaces
				// cacheMap.
				oldMap.mergeFrom(cacheMap);
			}
			cacheMap = oldMap;
			// registerMap ignores an empty currentFile. In that case the merged map is
			// reachable only through cacheMap.
			registerMap(currentFile, cacheMap);

			// Check if the file already exists
			File oldFile = getFileStreamPath(filename);
			String oldFilePath = oldFile.getAbsolutePath();

			// Delete the file
			if (oldFile.exists()) {
				// The loaded file is removed in the background, and the outcome is ignored.
				new FileDeleter(new FileDeleter.DeleteCallback() {
					/**
					 * Called when deleting a file has completed.
					 *
					 * @param successful is set to {@code true} for success and {@code false}
					 *                   for failure.
					 */
					@Override
					public final void onResult(boolean successful) {

					}
				}).execute(oldFilePath);
			}

			// Write the "not found" marker
			markNotFound(AudioCacheService.this, filename);
			if (filename != null && filename.length() > 0 && cacheMaps != null) {
				// The old name is removed from the registry, so getMap no longer returns the
				// merged map under it.
				cacheMaps.remove(filename);
			}
			return true;
		}
		return false;
	}

	/**
	 * Saves the current cache map when it has changed since the last save.
	 */
	private void saveIfChanged() {
		// This always targets currentFile and cacheMap. startSaver skips an empty currentFile and
		// a file that is already being saved.
		if (hasPendingChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Broadcasts the fact that the file was already in cache.
	 * @param fromUri is the source URI. It should not be {@code null}.
	 * @param toPath is the path to the file. It should be non-{@code null} and not empty.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tests whether the loaded items map has changed since the last save.
	 * @return the returned value is {@code true} if the map changed after the last save.
	 */
	private boolean hasPendingChanges() {
		// Both times start at 0, so a new service has nothing to save until a status change or a
		// load sets lastChangeTime.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Creates the download notification builder if it does not already exist.
	 * @return the returned value is the notification builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder (
							getApplicationContext(),
							AUDIO_CACHE_CHANNEL_ID
					)
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Adds a file URI to the pending download collection.
	 * @param fromUri is the URI to add. It should not be {@code null}.
	 */
	private void addPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Identifier of the notification channel used for download notifications.
	 */
	static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

	/**
	 * Action for the intent used to start the service when it is started externally as
	 * opposed to bound.
	 */
	public static final String ACTION_START = "com.dalrerix.songoffline.AudioCache.action.START";

	/**
	 * Action for the intent used to download a file for caching.
	 */
	private static final String ACTION_DOWNLOAD = "com.dalrerix.songoffline.AudioCache.action.DOWNLOAD";

	/**
	 * Action for the intent used to save a cache map for later retrieval.
	 */
	private static final String ACTION_SAVE_CACHE = "com.dalrerix.songoffline.AudioCache.action.SAVE_CACHE";

	/**
	 * Action for the intent used to load a cache map.
	 */
	private static final String ACTION_LOAD_CACHE = "com.dalrerix.songoffline.AudioCache.action.LOAD_CACHE";

	/**
	 * Action for the intent used to save particular details about a single file.
	 */
	private static final String ACTION_SET_ITEM = "com.dalrerix.songoffline.AudioCache.action.SET_ITEM";

	/**
	 * Action for the intent used to delete a file from cache.
	 */
	private static final String ACTION_DELETE = "com.dalrerix.songoffline.AudioCache.action.DELETE";

	/**
	 * Extra data field for the cache map file name. It should be non-{@code null} and not empty.
	 */
	private static final String EXTRA_FILENAME = "com.dalrerix.songoffline.extra.FILENAME";

	/**
	 * Extra data field for the source URI. It should not be {@code null}.
	 */
	static final String EXTRA_FROM_URI = "com.dalrerix.songoffline.extra.FROM_URI";

	/**
	 * Extra data field for the file path. It should be non-{@code null} and not empty.
	 */
	static final String EXTRA_TO_PATH = "com.dalrerix.songoffline.extra.TO_PATH";

	/**
	 * Extra data field for the "accept" HTTP header value during download.
	 */
	private static final String EXTRA_ACCEPT_HEADER = "com.dalrerix.songoffline.extra.ACCEPT_HEADER";

	/**
	 * Extra data field for the autoplay flag.
	 */
	private static final String EXTRA_AUTOPLAY = "com.dalrerix.songoffline.extra.AUTOPLAY";

	/**
	 * Extra data field for the pending intent sent for autoplay.
	 */
	private static final String EXTRA_AUTOPLAY_INTENT = "com.dalrerix.songoffline.extra.AUTOPLAY_INTENT";

	/**
	 * Extra data field for the overwrite flag.
	 */
	private static final String EXTRA_OVERWRITE = "com.dalrerix.songoffline.extra.OVERWRITE";

	/**
	 * Extra data field for the audio cache filename.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalrerix.songoffline.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Extra data field for the time the download was requested, in milliseconds since the
	 * epoch.
	 */
	private static final String EXTRA_TIMESTAMP = "com.dalrerix.songoffline.extra.TIMESTAMP";

	/**
	 * Extra data field for the MIME types that are not accepted during download.
	 */
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalrerix.songoffline.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Broadcast action when a download succeeded.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.dalrerix.songoffline.AudioCache.broadcast.DOWNLOADED";

	/**
	 * Broadcast action when a download was rejected because it was already in cache.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.dalrerix.songoffline.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Broadcast action when a download was started.
	 */
	static final String BROADCAST_DOWNLOADING = "com.dalrerix.songoffline.AudioCache.broadcast.DOWNLOADING";

	/**
	 * Broadcast action when loading or saving a cache map was cancelled.
	 */
	public static final String BROADCAST_CANCELLED = "com.dalrerix.songoffline.AudioCache.broadcast.CANCELLED";

	/**
	 * Broadcast action when an operation resulted in an error.
	 */
	public static final String BROADCAST_ERROR = "com.dalrerix.songoffline.AudioCache.broadcast.ERROR";

	/**
	 * Broadcast action when a cache map is saved.
	 */
	public static final String BROADCAST_SAVED = "com.dalrerix.songoffline.AudioCache.broadcast.SAVED";

	/**
	 * Broadcast action when a cache map is loaded.
	 */
	private static final String BROADCAST_LOADED = "com.dalrerix.songoffline.AudioCache.broadcast.LOADED";

	/**
	 * Broadcast action when a file is deleted.
	 */
	static final String BROADCAST_DELETED = "com.dalrerix.songoffline.AudioCache.broadcast.DELETED";

	/**
	 * Broadcast action when a status changes.
	 */
	private static final String BROADCAST_STATUS_CHANGE = "com.dalrerix.songoffline.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Broadcast extra data field for the file the broadcast is about.
	 */
	static final String EXTRA_FILE = "com.dalrerix.songoffline.extra.FILE";

	/**
	 * Broadcast extra data field for an error message after an attempt to take an action resulted
	 * in an error. It should be non-{@code null} and not empty.
	 */
	static final String EXTRA_ERROR_MESSAGE = "com.dalrerix.songoffline.extra.ERROR_MESSAGE";

	/**
	 * Broadcast extra data field for the name of a status.
	 */
	public static final String EXTRA_STATUS = "com.dalrerix.songoffline.extra.STATUS";

	/**
	 * Stores a registered cache map with associated filenames.
	 * @param filename identifies the map. It should be non-{@code null} and not empty but this
	 *                 routine can handle {@code null} or empty filenames.
	 * @param map is a map previously populated. A {@code null} map removes the registration.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		// A null or empty filename is ignored, and a null map removes the entry for the filename.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Sets a "not found" mark for an audio cache map.
	 * @param context is the Service context.
	 * @param filename identifies the file not found. It should be non-{@code null} and not empty
	 *                 but this routine can handle {@code null} or empty filenames.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs =
					context.getSharedPreferences(
							"AudioCacheService",
							Context.MODE_PRIVATE
					);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// There is one boolean per cache file, stored as notfound_<filename> in the
					// "AudioCacheService" preferences. apply() writes it asynchronously.
					String key = "notfound_" + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts saving a cache map to a file unless that file is already being saved.
	 * @param filename identifies the file to save. It should be non-{@code null} and not
	 *                 empty.
	 * @param map is the {@link AudioCacheMap} associated with the filename.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		// Only one save per filename runs at a time. The saver receiver clears savingFile when
		// SAVED, CANCELLED or ERROR arrives for it.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the filename, so the map is registered under that name
			// before the saver starts.
			registerMap(filename, map);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Gets the {@link AudioCacheMap audio cache map} previously added with
	 * {@link #registerMap(String, AudioCacheMap) registerMap}.
	 * @param filename identifies the file. It should be non-{@code null} and not empty but this
	 *                 routine can handle {@code null} or empty filenames.
	 * @return a reference to the registered map, or {@code null} when no map is registered for
	 * the filename.
	 */
	public static AudioCacheMap getMap(String filename) {
		return (filename == null || filename.length() <= 0 || cacheMaps == null ? null : cacheMaps.get(filename));
	}

	/**
	 * Sets the cache map and registers it.
	 * @param filename identifies the map file that determines which cache map to use. It should be
	 *                 non-{@code null} and not empty.
	 * @param merge is set to {@code true} when the currently active map should be merged.
	 */
	/* package */ final void switchCache(String filename, boolean merge) {
		// With no registered map, an empty one is installed and registered at once, so calls made
		// while the load runs work on it.
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
			cacheMap.statusListener = mapStatusListener;
			registerMap(filename, cacheMap);
			loadFile(filename);
		} else {
			// A registered map may have no listeners, since onDestroy clears them, so this
			// service's listeners are attached before it becomes current.
			map.deleteListener = deleteListener;
			map.statusListener = mapStatusListener;
			if (merge && cacheMap != null) {
				if (map != cacheMap) {
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		// currentFile changes after the map, so downloads requested from now on carry the new
		// name.
		currentFile = filename;
	}

	/**
	 * Starts loading a cache map file unless it is already being loaded.
	 * @param filename identifies the map file that determines which cache map to use. It should be
	 *                 non-{@code null} and not empty.
	 */
	/* package */ final void loadFile(String filename) {
		// loadingFile blocks a second load of the same file until the loader receiver clears it.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(intent);
			// Starting the load satisfies a deferred request for the same file.
			if (filename.equals(pendingLoad)) {
				pendingLoad = "";
			}
		}
	}

	/**
	 * Broadcasts whenever a file has been deleted.
	 * @param fromUri is the source URI.
	 * @param path is the path to the file. It should be non-{@code null} and not empty.
	 */
	/* package */ final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a restore has succeeded.
	 */
	/* package */ final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a file cancellation.
	 */
	/* package */ final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error without a message.
	 */
	/* package */ final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error message for a file.
	 */
	/* package */ final void broadcastErrorMessage(String filename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private String pendingLoad = "";

	/**
	 * Checks the download status for the specified file.
	 * @param fromUri identifies the original file to download. It should be non-{@code null}
	 *                and not empty.
	 * @return the returned value is {@code true} for file download in-progress and {@code false}
	 * otherwise.
	 */
	final boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Saves the cache to a cache file.
	 * @param filename identifies the file to save. It should be non-{@code null} and not empty.
	 */
	final void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#setProgress(String fromUri, int progress)
	 */
	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#setProgressWithStatus(String fromUri, int progress, Status status)
	 */
	@Override
	public final void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setProgressWithStatus(fromUri, progress, status);
		}
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#setStatus(String fromUri, Status status)
	 */
	@Override
	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	/**
	 * Broadcasts whenever a file has been downloaded.
	 * @param fromUri is the source URI. It should not be {@code null}.
	 * @param path is the path to the file. It should be non-{@code null} and not empty.
	 */
	/* package */ final void broadcastDownloaded(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#downloadFile(String fromUri)
	 */
	@Override
	public final boolean downloadFile(String fromUri) {
		return this.download(fromUri, false, false, null);
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#setPersisted(String fromUri, boolean persisted)
	 */
	@Override
	public final void setPersisted(String fromUri, boolean persisted) {
		if (cacheMap != null) {
			cacheMap.setPersisted(fromUri, persisted);
		}
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#getItem(String fromUri)
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		// After onDestroy sets cacheMap to null, queries answer as they would for an unknown item.
		return (cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty());
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#isTracked(String fromUri)
	 */
	@Override
	public final boolean isTracked(String fromUri) {
		return (cacheMap != null ? cacheMap.isTracked(fromUri) : false);
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#isCached(String fromUri)
	 */
	@Override
	public final boolean isCached(String fromUri) {
		return (cacheMap != null ? cacheMap.isCached(fromUri) : false);
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#getPath(String fromUri)
	 */
	@Override
	public final String getPath(String fromUri) {
		return (cacheMap != null ? cacheMap.getPath(fromUri) : "");
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#getFileName(String fromUri)
	 */
	@Override
	public final String getFileName(String fromUri) {
		return (cacheMap != null ? cacheMap.getFileName(fromUri) : "");
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#getCacheDirectory()
	 */
	@Override
	public final String getCacheDirectory() {
		return (cacheMap != null ? cacheMap.getDirectory() : "");
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	 */
	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI that is already pending returns true without counting another download or entering
		// foreground again.
		if (isPending(fromUri)) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Reuse an existing cached copy unless it should be overwritten
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);
				File toFile = new File(toPath);
				// The map and the disk must both agree. A cached entry whose file is gone falls
				// through and is downloaded again to a newly allocated path.
				if (toFile.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			// Offline requests return false and leave the item's status unchanged.
			if (Utils.isNetworkAvailable()) {
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				File path = new File(cacheMap.getDirectory());
				// The result of mkdirs is ignored; it is also false when the directory already
				// exists.
				path.mkdirs();
				String toPath = cacheMap.allocatePath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current cache filename goes with each request. The downloader receiver
				// compares it with currentFile to tell results for the active map from older ones.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
				// Only a started download adds one to activeDownloads, as its result takes one off.
				showForeground(getNotificationBuilder().setContentText("").build());
				startService(intent);
				// The URI is marked pending only after the downloader is started. From here on, a
				// repeated request for it returns true at the top.
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see AudioCacheApi#delete(String fromUri)
	 */
	@Override
	public final boolean delete(final String key) {
		boolean started = false;
		if (cacheMap != null) {
			if (key != null && key.length() > 0) {
				// Deletion is attempted only while a network is available; otherwise false is
				// returned and nothing changes.
				if (Utils.isNetworkAvailable()) {
					if (cacheMap.isCached(key)) {
						final String path = cacheMap.getPath(key);
						if (path != null && path.length() > 0) {
							File file = new File(path);
							if (file.exists()) {
								// Delete the cached files asynchronously
								// The callback may run after onDestroy has set cacheMap to null.
								final AudioCacheMap map = cacheMap;
								new FileDeleter(new FileDeleter.DeleteCallback() {
									/**
									 * Called when deleting a file has completed.
									 *
									 * @param successful is set to {@code true} for success and
									 *                   {@code false} for failure.
									 */
									@Override
									public final void onResult(boolean successful) {
										// The persisted flag and status change only after the file
										// is gone. The item stays tracked, with status READY.
										if (successful) {
											map.setPersisted(key, false);
											map.setStatus(key, CacheItem.Status.READY);
											broadcastDeleted(key, path);
										} else {
											broadcastErrorMessage(
													key,
													getString(R.string.unable_to_delete_file, path)
											);
										}
									}
								}).execute(path);
							} else {
								// The file is already missing, so only the bookkeeping is reset,
								// and no DELETED broadcast is sent.
								cacheMap.setPersisted(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
							}
						}
						// true means a cached item was found, not that a file was deleted. With an
						// empty path nothing else happens.
						started = true;
					}
				}
			}
		}
		return started;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(Intent intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * Listens for the results of the AudioCacheUpdater: saved, cancelled and error.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * <p>Receive a broadcast of an event that resulted in an action that we are interested in.
		 * In this case, it could be a saved, cancelled or error broadcast of the
		 * AudioCacheUpdater.</p>
		 * <p>{@inheritDoc}</p>
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalrerix.songoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Retrieve identifying information
				String fromUri = intent.getStringExtra("com.dalrerix.songoffline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.dalrerix.songoffline.extra.PATH");

					// Launch the autoplay intent when provided
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								// A PendingIntent cancelled by its creator throws
								// CanceledException. Playback is then skipped and the result is
								// still processed.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// do nothing
							}
						}
					}

					// Determine whether a download is still in progress
					if (isPending(fromUri)) {
						// Remove from the pending downloads
						if (pendingDownloads != null) {
							// An emptied set is dropped, so isPending returns false and addPending
							// creates a new set.
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast an internal result
						broadcastDownloaded(fromUri, toPath);

						// Save changes once no download is active
						activeDownloads--;
						// The counter is clamped at 0, so surplus results never drive it negative.
						// The last active download triggers the save and leaves foreground.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							// Leave the foreground state
							stopForeground(true);
						}
					} else {
						// Results for URIs that are not pending here are still broadcast but leave
						// the counter alone.
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.dalrerix.songoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Determine which file was cancelled
				String fromUri = intent.getStringExtra("com.dalrerix.songoffline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Determine whether a download is still in progress
					if (isPending(fromUri)) {
						// Remove from the pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Save changes once no download is active
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							// Leave the foreground state
							stopForeground(true);
						}
					}
				}
			} else if ("com.dalrerix.songoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Determine which file resulted in an error
				String fromUri = intent.getStringExtra("com.dalrerix.songoffline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Determine whether a download is still in progress
					if (isPending(fromUri)) {
						// Remove from the pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Save changes once no download is active
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							// Leave the foreground state
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Listens for the downloaded, downloading, progress, cancelled and error broadcasts of the
	 * FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * <p>Receive a broadcast of an event that resulted in an action that we are interested in.
		 * In this case, it could be a downloaded, downloading, progress, cancelled or error
		 * broadcast of the FileDownloader.</p>
		 * <p>{@inheritDoc}</p>
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Parse the action and filename
			String action = intent.getAction();

			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean currentFileMatch =
					(filename != null && filename.equals(currentFile));

			if ("com.dalrerix.songoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Retrieve the from-URI
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Ignore downloads of other cache maps that are not tracked here
					if (currentFileMatch || cacheMap.isTracked(fromUri)) {
						// A DOWNLOADING result marks the URI pending even when the download was
						// requested while another cache file was current.
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// Set the status to downloading
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

						// We are now downloading
						addPending(fromUri);

						// Broadcast the result
						Intent downloadingBroadcast = new Intent();
						downloadingBroadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
						downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingBroadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
						downloadingBroadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
						broadcastManager.sendBroadcast(downloadingBroadcast);
					}
				}
			}
			if ("com.dalrerix.songoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Retrieve the from-URI
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Ignore downloads of other cache maps that are not tracked here
					if (currentFileMatch || cacheMap.isTracked(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// Update the cache item
						cacheMap.setPersisted(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// Launch the autoplay intent when provided
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// do nothing
								}
							}
						}

						// post must be read before the URI is removed from pendingDownloads below.
						// Afterwards isPending is false, and a pending download would no longer be
						// subtracted from activeDownloads.
						boolean post = (currentFileMatch || isPending(fromUri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast the result
						broadcastDownloaded(fromUri, toPath);

						// Save changes once no download is active
						if (post) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();

								// Leave the foreground state
								stopForeground(true);
							}
						}
					}

					// Let the updater record the download in the cache map it belongs to
					if (!currentFileMatch) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							// Launch the audio cache updater
							Intent updateIntent = new Intent(
									"com.dalrerix.songoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class
							);
							if (intent != null) {
								// Every extra of the downloader broadcast is copied, including the
								// autoplay flag and intent, before KEY, PATH and the cache
								// filename are set on top.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							updateIntent.putExtra("com.dalrerix.songoffline.extra.KEY", fromUri);
							updateIntent.putExtra("com.dalrerix.songoffline.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.dalrerix.songoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Retrieve the from-URI
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Ignore downloads of other cache maps that are not tracked here
					if (currentFileMatch || cacheMap.isTracked(fromUri)) {
						// Update the download progress
						long progress_bytes =
								intent.getLongExtra("com.dalrerix.songoffline.extra.PROGRESS_BYTES", 0);
						long total_bytes =
								intent.getLongExtra("com.dalrerix.songoffline.extra.TOTAL_BYTES", 0);
						String name = "";
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (path != null) {
							name = getBaseName(path);
						}
						// Both byte counts are cast to int, so values above Integer.MAX_VALUE
						// (2147483647) wrap. When TOTAL_BYTES is missing, both are 0, and
						// setProgress(0, 0, false) shows no bar.
						Notification notification = getNotificationBuilder()
								.setContentText(name)
								.setProgress((int) total_bytes, (int) progress_bytes, false)
								.build();
						// This uses the foreground notification id, so it updates the notification
						// posted by showForeground.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.dalrerix.songoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Retrieve the from-URI
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Ignore downloads of other cache maps that are not tracked here
					if (currentFileMatch || cacheMap.isTracked(fromUri)) {
						// Update the cache item
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

						// Only results for the current file or for pending URIs count against
						// activeDownloads.
						boolean post = (currentFileMatch || isPending(fromUri));

						// Save changes once no download is active
						if (post) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();

								// Leave the foreground state
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.dalrerix.songoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				// Retrieve the from-URI
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Ignore downloads of other cache maps that are not tracked here
					if (currentFileMatch || cacheMap.isTracked(fromUri)) {
						// Update the cache item
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

						boolean post = (currentFileMatch || isPending(fromUri));

						// Broadcast the error message
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUri, errorMessage);
						} else {
							broadcastError();
						}

						// Save changes once no download is active
						if (post) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();

								// Leave the foreground state
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Listens for the loaded, cancelled, file not found and error broadcasts of the
	 * AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * <p>Receive a broadcast of an event that resulted in an action that we are interested in.
		 * In this case, it could be a loaded, cancelled, file not found or error broadcast of the
		 * AudioCacheLoader.</p>
		 * <p>{@inheritDoc}</p>
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalrerix.songoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean loaded;
					if (intent.getBooleanExtra("com.dalrerix.songoffline.extra.MERGE_AND_DELETE", false)) {
						loaded = mergeAndDelete(filename);
						if (loaded) {
							// The merged map is marked as changed, so the next saveIfChanged
							// writes it under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load is applied only while its file is still current. Results
						// for a file that is no longer current are dropped.
						loaded = filename.equals(currentFile);
						if (loaded) {
							// Entries the current map gained while the load ran are merged into
							// the loaded map, unless the registered map already is cacheMap.
							switchCache(filename, true);
							if (filename.equals(pendingLoad)) {
								pendingLoad = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Clearing loadingFile lets loadFile start the same file again.
							loadingFile = "";
						}
					}
				}
			} else if ("com.dalrerix.songoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the file currently loading is reported; results for other files are
				// ignored.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.dalrerix.songoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra("com.dalrerix.songoffline.extra.MERGE_AND_DELETE", false)) {
					// In merge-and-delete mode a missing file is only recorded, and no error is
					// broadcast.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.dalrerix.songoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors in merge-and-delete mode are not reported.
				if (!intent.getBooleanExtra("com.dalrerix.songoffline.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Listens for the saved, cancelled and error broadcasts of the AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * <p>Receive a broadcast of an event that resulted in an action that we are interested in.
		 * In this case, it could be a saved, cancelled or error broadcast of the
		 * AudioCacheSaver.</p>
		 * <p>{@inheritDoc}</p>
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalrerix.songoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the result for savingFile counts. lastSaveTime is the time this result
				// arrives, and hasPendingChanges compares it with lastChangeTime.
				if (filename != null && filename.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();

					// Broadcast that the cache map was saved
					Intent savedBroadcast = new Intent();
					savedBroadcast.setAction(BROADCAST_SAVED);
					savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedBroadcast);
					savingFile = "";
					// A load held in pendingLoad starts once the save has ended, whether it
					// succeeded, was cancelled or failed.
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.dalrerix.songoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.dalrerix.songoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		// Obtain a reference to a broadcast manager to send and receive broadcasts
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Set up a notification channel whose name is visible to the user
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists keeps the settings the user changed; only
			// its name and description are updated.
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(
					AUDIO_CACHE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Create the cache map if it doesn't already exist, or re-register the status
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			// This replaces a null map or AudioCacheMap.EMPTY; otherwise the map from the field
			// initializer is kept.
			cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		}
		// The cacheMap field initializer runs before mapStatusListener is assigned, so the first
		// map only gets its status listener here.
		cacheMap.statusListener = mapStatusListener;

		// Register the file downloader receiver if it is not already being registered
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrerix.songoffline.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dalrerix.songoffline.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.dalrerix.songoffline.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.dalrerix.songoffline.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.dalrerix.songoffline.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		// Register the file saved receiver if it is not already being registered
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrerix.songoffline.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.dalrerix.songoffline.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.dalrerix.songoffline.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Each receiver starts with no save or load in progress, so startSaver and
				// loadFile are not blocked.
				savingFile = "";
			}
		}

		// Register the file loaded receiver if it is not already being registered
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrerix.songoffline.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.dalrerix.songoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.dalrerix.songoffline.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.dalrerix.songoffline.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		// Register the item saved receiver if it is not already being registered
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrerix.songoffline.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.dalrerix.songoffline.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.dalrerix.songoffline.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Every start intent must carry an action.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// do nothing, just service the intent to start the service
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename falls back to currentFile. If both are empty, saveFile and
			// loadFile do nothing.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED, the save is skipped unless something changed after the last
			// SAVED result.
			boolean onlyIfChanged = intent.getBooleanExtra("com.dalrerix.songoffline.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasPendingChanges()) {
				saveFile(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			download(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
			);
		} else if (action.equals(ACTION_DELETE)) {
			delete(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// After killing this service, the system recreates it only if new start requests are
		// waiting.
		return START_NOT_STICKY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Unregister the file downloader receiver if it is being registered
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Unregister the file saved receiver if it is being registered
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFile is cleared before the final saveIfChanged, so an earlier save still in
			// flight does not block it. Its result is not received here, because the saver
			// receiver is already unregistered.
			savingFile = "";
		}

		// Unregister the file loaded receiver if it is being registered
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		// Unregister the item saved receiver if it is being registered
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache
		saveIfChanged();

		// Clear the listeners
		if (cacheMap != null) {
			// Registered maps stay in the static cacheMaps registry after the service is gone, so
			// the listeners are detached to stop them calling into this destroyed instance.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// had unbound.
		return true;
	}
}
