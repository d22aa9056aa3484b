/*
 * Runs playlist jobs as queued intents: a load reads a playlist data file through Playlist.Loader
 * and checks its age, an expand builds a new playlist from four string-array resources on top of
 * the current one, and a save writes the current playlist back out. Each job stores a
 * PlaylistStatus through setStatus, which the static getStatus helpers read from shared
 * preferences, and ends with a local broadcast naming the outcome. The static currentPlaylist is
 * shared between jobs: in this class only the loaded and expanded broadcasts and
 * setCurrentPlaylist change it, and expand and save read it, so one of those must have run first.
 * Cancel intents act through the volatile cancelled, loader and expander fields.
 */
package com.dalrerix.songoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach work already running. Every
 * status change is written to shared preferences, so other components can read it through
 * getStatus without binding. Results go out as local broadcasts.
 */
public class PlaylistManager extends IntentService {

	// keys and static strings
	public static final String PACKAGE_PREFIX
		= "com.dalrerix.songoffline.Audioplayer_1592055551_aa20ad0480.PlaylistManager.";
	// name of the shared preferences file holding the status
	private static final String PREFS_NAME
		= "com.dalrerix.songoffline.Audioplayer_1592055551_aa20ad0480.PlaylistManager";
	/**
	 * Key under which saveStatus stores the status name and getStatus reads it back, in the
	 * PREFS_NAME file.
	 */
	public static final String KEY_STATUS = "STATUS";

	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL is also acted on earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD   = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	/**
	 * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, and is sent only after the playlist has been
	 * made current.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
		= PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries EXTRA_STATUS, so receivers can tell STALE apart from NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for every failure and every cancel; EXTRA_STATUS holds the reason, and filename and
	 * playlist id are added only when not null.
	 */
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	// prefix shared by all intent extras
	private static final String EXTRA_PREFIX
		= "com.dalrerix.songoffline.PlaylistManager.";

	/**
	 * Read by LOAD and SAVE, and by EXPAND to decide whether a save may follow; also echoed in the
	 * load, save and error broadcasts.
	 */
	public static final String EXTRA_FILENAME
		= EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * The four resource ids are read by EXPAND only, each through Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A long; missing means one day, while zero or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * A boolean, read only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Put on outgoing broadcasts, not read from incoming intents.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * True if playlist loading or expanding has been cancelled. Volatile because onStartCommand
	 * sets it on the main thread while onHandleIntent reads it on the worker thread.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last value passed to setStatus; the broadcasts send its name as EXTRA_STATUS and onDestroy
	 * reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel running work, hence volatile.
	 */
	private volatile Playlist.Loader loader;
	/**
	 * Stays set after an expansion ends, and the load branch also checks it for a cancel.
	 */
	private volatile Playlist.Expander expander;
	// broadcast manager used to re-direct broadcasts within a local scope
	private LocalBroadcastManager broadcaster;
	// currently loaded playlist
	private static Playlist currentPlaylist;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("PlaylistManager");
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Handle commands to:
	 *  (1) Load a playlist from a data file.
	 *  (2) Expand the current playlist with the tracks given by array
	 *      resources.
	 *  (3) Save the current playlist to a data file.
	 *
	 * Cancelling is handled in onStartCommand.
	 *
	 * Loading a playlist requires:
	 *  (1) EXTRA_FILENAME   (String)
	 *
	 * Expanding a playlist requires:
	 *  (1) EXTRA_FILES_RES_ID        (int)
	 *  (2) EXTRA_TITLES_RES_ID       (int)
	 *  (3) EXTRA_DESCRIPTIONS_RES_ID (int)
	 *  (4) EXTRA_TRACK_TYPES_RES_ID  (int)
	 *
	 * Saving a playlist requires:
	 *  (1) EXTRA_FILENAME   (String)
	 *
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Shared by all three actions; only the branch that matches the action fills them.
		long maxAgeMillisecs = 0;
		String filename = null, action = null;
		Playlist playlist = null;
		// arrays describing the tracks of an expanded playlist
		String[] files = null;
		String[] titles = null;
		String[] descriptions = null;
		String[] trackTypesStr = null;
		int filesResId = 0, titlesResId = 0, descriptionsResId = 0,
			trackTypesResId = 0;
		boolean saveAfterExpanding = false;

		// A null intent has no action, so nothing runs and the stored status is left unchanged.
		if (intent == null) {
			return;
		}

		action = intent.getAction();

		// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
		// for the whole attempt, including a rejected one.
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day. createLoadIntent passes 0, which turns the age check
			// off.
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											DEFAULT_MAX_AGE_MILLISECS);

			// if no filename was provided from which to load the playlist,
			// report the error and get out
			if (filename == null || "".equals(filename)) {
				// The filename here is null or empty; broadcastError adds it only when it is not
				// null.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, so the not-loaded
			// broadcast below carries that reason.
			playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A cancel can land while the load is running. It wins over a loaded playlist, which
			// is then neither broadcast nor made current.
			if (cancelled == true
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// FRESH was already stored by loadPlaylist, and this broadcast also makes the
				// playlist current.
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// Example: with the one-day default, data two days old leaves STALE stored, and
				// this broadcast sends it as EXTRA_STATUS.
				broadcastPlaylistNotLoaded(filename);
			}

			return;
		}

		if (ACTION_EXPAND.equals(action)) {

			// Stored first, so every early exit below replaces it with ERROR_EXPANDING or
			// CANCELLED_EXPANDING and never leaves the previous job's status.
			setStatus(PlaylistStatus.EXPANDING);

			// determine which playlist to expand
			Playlist sourcePlaylist = currentPlaylist;
			// Expansion builds on a current playlist; without one there is no id or name to give
			// the expander.
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Neither filename nor playlist id is known yet, so the broadcast carries only the
				// status.
				broadcastError(null, null);
				return;
			}
			// Taken before expanding so that every error broadcast can still name the playlist.
			String playlistId = sourcePlaylist.id;

			// A missing extra yields 0, which is no resource id. Each of the four must name a
			// string-array resource.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			filename = intent.getStringExtra(EXTRA_FILENAME);

			// saving after expanding is only considered when the filename
			// isn't empty
			if (!"".equals(filename)) {
				// A null filename also passes the check above. If saving is then requested,
				// savePlaylist rejects the null name with ERROR_SAVING.
				saveAfterExpanding =
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			// A cancel that arrived before this point skips reading the resources altogether.
			if (cancelled == true) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				if (sourcePlaylist != null) {

					// read the track arrays from the given array resources
					Resources r = getResources();
					// A null Resources skips building, so playlist stays null and the result is
					// ERROR_EXPANDING.
					if (r != null) {
						// The expander is stored in the field before the resources are read, so a
						// cancel from onStartCommand can reach it for the whole expansion.
						expander = new Playlist.Expander(sourcePlaylist.id,
														sourcePlaylist.name);
						if (expander != null) {
							files = r.getStringArray(filesResId);
							titles = r.getStringArray(titlesResId);
							descriptions = r.getStringArray(descriptionsResId);
							trackTypesStr
								= r.getStringArray(trackTypesResId);
							// The expanded playlist inherits the source playlist's folder, cover
							// art, artist and genre.
							expander.folder = sourcePlaylist.folder;
							expander.coverArt = sourcePlaylist.coverArt;
							expander.artist = sourcePlaylist.artist;
							expander.genre = sourcePlaylist.genre;
							// build() gives the new playlist; a null result falls through to
							// ERROR_EXPANDING below.
							playlist = expander.setTracks(files, titles, descriptions,
													trackTypesStr).build();
						}
					}
				}
			}

			// Checked before success, because a cancel from the main thread can hit while build()
			// runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				// This broadcast also makes the expanded playlist current.
				broadcastPlaylistExpanded(filename, playlist);
				if (saveAfterExpanding == true) {
					// Runs after the expanded broadcast. Status goes EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				// Reached whenever no playlist was built without a cancel, including when
				// getResources returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {

			// SAVING is stored here and again inside savePlaylist, so a rejected save still goes
			// SAVING, then ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever is current. With no current playlist, savePlaylist reports
			// ERROR_SAVING.
			playlist = currentPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
			return;
		}

		// Reaches the queue only after onStartCommand has already set the cancel flags.
		if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			return;
		}

	}

	/**
	 * Loads the playlist contained in a local data file with filename
	 * {@code filename}.
	 *
	 * If {@code maxAgeMillisecs} is positive and the loaded data is older
	 * than {@code maxAgeMillisecs} milliseconds (or dated in the future),
	 * then this method will return null.
	 *
	 * The method returns the newly-created playlist or null if loading was
	 * cancelled or failed, or if there was a problem loading the file with
	 * name {@code filename}.
	 *
	 * @param  filename
	 * @param  maxAgeMillisecs
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The same loader is also stored in this.loader, where onStartCommand and onDestroy can
		// cancel it from the main thread while load runs here.
		Playlist.Loader loader = null;
		// Set only in the two catch blocks and stored after them.
		PlaylistStatus newStatus;

		// create a new loader
		loader = this.loader = new Playlist.Loader();
		if (loader == null) {
			return null;
		}

		// FileNotFoundException is caught before the wider IOException, so a missing file maps to
		// NOT_FOUND and other read failures to ERROR_LOADING.
		try {
			// time right before loading, used to judge the age of the data
			long timeStampLoad = System.currentTimeMillis();

			// Once load returns, the loader's state and timestamp are what the checks below read.
			loader.load(this, filename);

			// no playlist is created if loading was cancelled or failed
			if (!loader.isCancelled()
					&& loader.state != Playlist.Loader.LoadState.FAILED) {
				// Example: loaded at 1,000,000 with timestamp 900,000 gives 100,000 ms, which is
				// accepted under the one-day default of 86,400,000. A negative value means the
				// data is dated in the future.
				long freshness = timeStampLoad - loader.timestamp;

				// reject data that is too old, if a maximum age is set
				if (maxAgeMillisecs > 0
						&& (freshness < 0 || freshness > maxAgeMillisecs)) {
					// Stale data returns null, and AudioService is not told.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Built only after the age check passes, so stale data never becomes a Playlist.
				playlist =
					new Playlist(loader, this, (byte) 0);
				setStatus(PlaylistStatus.FRESH);

				// The playlist becomes current only later, in broadcastPlaylistLoaded.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.state == Playlist.Loader.LoadState.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled load returns null without storing a status, leaving LOADING for
			// onHandleIntent to replace with CANCELLED_LOADING.
			return playlist;
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only through one of the two exceptions.
		setStatus(newStatus);

		return playlist;
	}

	/**
	 * Saves the playlist {@code playlist} into a data file with filename
	 * {@code filename}.
	 *
	 * @param  playlist
	 * @param  filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Playlist.Loader loader = null;

		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is stored before this.loader is replaced, so onDestroy, which tests the
			// status first, never cancels the save loader.
			setStatus(PlaylistStatus.SAVING);

			// create a loader wrapping the playlist to save
			loader = this.loader = new Playlist.Loader(playlist);
			if (loader == null) {
				return;
			}

			try {
				// this.loader now holds the save loader. onDestroy leaves it alone while the
				// status is SAVING.
				loader.save(this, filename);

				// SAVED is stored before the broadcast, so receivers that call getStatus already
				// see it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				// After the exception, control leaves the if block and reaches the ERROR_SAVING
				// report below.
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed save; broadcastError
		// adds the filename only when it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the PlaylistManager instance and stores it in the
	 * shared preferences.
	 *
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is kept too, because the broadcasts send status.name() as EXTRA_STATUS.
		status = newStatus;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Lets other classes in the package replace the playlist that EXPAND and SAVE work on, without
	 * any broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the stored PlaylistManager status.
	 *
	 * @param  context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the preferences file that saveStatus writes, so any component of the app can ask
		// without the service running; UNKNOWN when no status was ever stored.
		PlaylistStatus defValue = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
										PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			String statusStr = settings.getString(KEY_STATUS, defValue.name());
			return PlaylistStatus.valueOf(statusStr);
		} else {
			return defValue;
		}
	}

	/**
	 * Reads the stored status, not a service instance, so it also answers when no PlaylistManager
	 * exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * SAVING covers both a SAVE intent and a save that follows an expansion.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Stores the constant's name, which getStatus turns back into the constant with valueOf.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
										PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, on the worker thread, so getStatus callers see the
				// new value at once.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a local broadcast indicating that the Playlist manager has
	 * experienced an error.
	 * 
	 * @param  filename    (optional)
	 * @param  playlistId  (optional)
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast intent including:
		//  (1) status (required)
		//  (2) filename (optional)
		//  (3) playlist id (optional)
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the intent is built, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcaster is set in onCreate, which runs before any intent is handled.
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends a local broadcast indicating that a playlist has been loaded
	 * successfully.
	 *
	 * @param  filename
	 * @param  playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// A null playlist sends nothing and leaves the current playlist as it was.
		if (playlist != null) {
			// broadcast intent including:
			//  (1) filename from which playlist has been loaded
			//  (2) loaded playlist's id
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so that receivers calling getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Sends a local broadcast indicating that a playlist has not been loaded
	 * successfully.
	 * 
	 * @param  filename
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		// broadcast intent including:
		//  (1) status
		//  (2) filename from which attempt to load playlist has failed
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Like the error broadcast, this reads the status that loadPlaylist stored just before.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends a local broadcast indicating that a playlist has been expanded
	 * successfully.
	 *
	 * @param  filename
	 * @param  playlist
	 */
	private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
		// Unlike the loaded broadcast, this one carries no filename.
		if (playlist != null) {
			// broadcast intent including:
			//  (1) playlist's id
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, for the same reason as in broadcastPlaylistLoaded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Sends a local broadcast indicating that a playlist has been saved
	 * successfully.
	 *
	 * @param  filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		// broadcast intent including:
		//  (1) used filename
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Creates an Intent to load a playlist contained in filename {@code
	 * filename}, accepting data of any age.
	 *
	 * @param  context
	 * @param  filename
	 * @return returns the newly-created playlist load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent addressed to this class, with no data URI.
		Intent intent = new Intent(
								ACTION_LOAD,
								null,
								context,
								PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 skips the age check, because loadPlaylist only checks a positive limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/* (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// get a reference to the LocalBroadcastManager instance
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// stop any load (unless saving) or expansion still in progress
		if (status != PlaylistStatus.SAVING && loader != null
				&& ((loader.state == Playlist.Loader.LoadState.PENDING)
					|| (loader.state == Playlist.Loader.LoadState.RUNNING))) {
			// A loader that is saving is not cancelled, so a save is never cut short here.
			loader.state = Playlist.Loader.LoadState.CANCELLED;
		}

		// The expander is cancelled whatever the status is, but only while it is pending or
		// running.
		if (expander != null &&
				((expander.state == Playlist.Expander.ExpandState.PENDING)
					|| (expander.state == Playlist.Expander.ExpandState.RUNNING))) {
			expander.cancel();
		}

		// Called last, after the cancel flags are set; the IntentService base then quits its
		// worker looper.
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets it cancel the load or
		// expansion in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) == true) {
			// Nothing in this class clears the flag, so it stays set for the rest of this
			// instance's life; a new instance starts with false.
			cancelled = true;
			if (loader != null) {
				// Changes the same Loader object that loadPlaylist or savePlaylist holds in its
				// local variable.
				loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping runs onDestroy, which repeats the cancellation for pending or running work.
			stopSelf();
		}

		// The base call queues the cancel intent as well, where onHandleIntent returns at once.
		return super.onStartCommand(intent, flags, startId);
	}
}
