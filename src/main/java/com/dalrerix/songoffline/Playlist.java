/*
 * Holds a playlist's identity, optional details and ordered tracks. Loader writes them to a
 * private properties file, with a tracks count and each track under keys track.<i>.file, .title,
 * .description and .type. It reads them back into a new Playlist, which the public constructor
 * then copies out of a finished loader. Expander instead zips four parallel arrays into tracks.
 * Both keep a volatile state that they check before each track, so another thread can cancel them.
 */
package com.dalrerix.songoffline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its details and its tracks. A {@link Loader} reads it from and writes it to the
 * app's private file of a name, and an {@link Expander} builds it from arrays of track details.
 */
public class Playlist {
	/**
	 * One track of a playlist.
	 */
	public static class Track {
		/**
		 * Any of these may be null: save leaves null values out, and load gives null for a missing
		 * key.
		 */
		public final String file, title, description, type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id, name;
	public String folder, coverArt, artist, genre;
	public final List<Track> tracks = new ArrayList<>();

	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Makes a playlist of what a loader read.
	 * @param loader is the loader that has loaded the playlist.
	 * @param context is the context the playlist was loaded in.
	 * @param kind is the kind of playlist.
	 */
	public Playlist(Loader loader, Context context, byte kind) {
		// Needs a loader whose load has finished; otherwise loader.playlist is null and this
		// throws NullPointerException. The track list is copied, but the Track objects, whose
		// fields are final, are shared.
		this(loader.playlist.id, loader.playlist.name);
		folder = loader.playlist.folder;
		coverArt = loader.playlist.coverArt;
		artist = loader.playlist.artist;
		genre = loader.playlist.genre;
		tracks.addAll(loader.playlist.tracks);
	}

	/**
	 * Loads a playlist from a file, or saves one to it. The file holds the details, the tracks
	 * and the time of saving as properties.
	 */
	public static class Loader {
		public enum LoadState { PENDING, RUNNING, LOADED, SAVED, CANCELLED, FAILED }

		/**
		 * Setting it to CANCELLED stops a load.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * The time the loaded playlist was saved, in milliseconds since the epoch.
		 */
		public long timestamp;
		/**
		 * Set by the saving constructor or by a load that completes; the public Playlist
		 * constructor reads it.
		 */
		private Playlist playlist;

		public Loader() {
		}

		/**
		 * @param playlist is the playlist to save.
		 */
		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Loads the playlist held in the app's private file of a name.
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when the file can't be read.
		 */
		public void load(Context context, String filename) throws IOException {
			// RUNNING is set before any I/O, so a CANCELLED set before the call is overwritten and
			// does not stop this load.
			state = LoadState.RUNNING;
			try {
				Properties properties = new Properties();
				try (InputStream in = context.openFileInput(filename)) {
					properties.load(in);
				}
				// A missing key gives null, and parseLong(null) throws NumberFormatException,
				// which the RuntimeException catch below turns into an IOException.
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				Playlist loaded = new Playlist(properties.getProperty("id"), properties.getProperty("name"));
				loaded.folder = properties.getProperty("folder");
				loaded.coverArt = properties.getProperty("coverArt");
				loaded.artist = properties.getProperty("artist");
				loaded.genre = properties.getProperty("genre");
				// The same holds for the track count; a negative count adds no tracks.
				int count = Integer.parseInt(properties.getProperty("tracks"));
				for (int i = 0; i < count; i++) {
					// Returning here leaves state as CANCELLED and playlist unchanged, so a
					// cancelled load never publishes a partial list.
					if (isCancelled()) {
						return;
					}
					// Example: the third track's keys begin with track.2., matching the indexes
					// that save writes.
					String prefix = "track." + i + ".";
					loaded.tracks.add(new Track(properties.getProperty(prefix + "file"),
							properties.getProperty(prefix + "title"),
							properties.getProperty(prefix + "description"),
							properties.getProperty(prefix + "type")));
				}
				// Published only after every track has been read, and before state becomes LOADED.
				playlist = loaded;
				state = LoadState.LOADED;
			} catch (IOException ex) {
				state = LoadState.FAILED;
				throw ex;
			} catch (RuntimeException ex) {
				// malformed content
				state = LoadState.FAILED;
				// Wrapped so callers handle parse errors the same way as read errors;
				// FileNotFoundException passes through the first catch unchanged.
				throw new IOException(ex);
			}
		}

		/**
		 * Saves the playlist to the app's private file of a name, with the time of saving.
		 * @throws IOException when the file can't be written.
		 */
		public void save(Context context, String filename) throws IOException {
			// Needs a playlist, either from the saving constructor or from an earlier load.
			state = LoadState.RUNNING;
			// Taken before the file is written, so the timestamp records when saving began.
			timestamp = System.currentTimeMillis();
			Properties properties = new Properties();
			put(properties, "timestamp", Long.toString(timestamp));
			put(properties, "id", playlist.id);
			put(properties, "name", playlist.name);
			put(properties, "folder", playlist.folder);
			put(properties, "coverArt", playlist.coverArt);
			put(properties, "artist", playlist.artist);
			put(properties, "genre", playlist.genre);
			put(properties, "tracks", Integer.toString(playlist.tracks.size()));
			for (int i = 0; i < playlist.tracks.size(); i++) {
				Track track = playlist.tracks.get(i);
				String prefix = "track." + i + ".";
				put(properties, prefix + "file", track.file);
				put(properties, prefix + "title", track.title);
				put(properties, prefix + "description", track.description);
				put(properties, prefix + "type", track.type);
			}
			// Properties.store escapes keys and values, so any text survives a round trip through
			// load.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				properties.store(out, null);
			} catch (IOException ex) {
				state = LoadState.FAILED;
				throw ex;
			}
			state = LoadState.SAVED;
		}

		/**
		 * Puts a property, leaving out a value that is not set.
		 */
		private static void put(Properties properties, String key, String value) {
			// A null detail is left out rather than written, so load reads it back as null.
			if (value != null) {
				properties.setProperty(key, value);
			}
		}
	}

	/**
	 * Builds a playlist of given details and arrays of track details.
	 */
	public static class Expander {
		public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED, FAILED }

		/**
		 * volatile, so a cancel on one thread is seen by the build loop on another.
		 */
		public volatile ExpandState state = ExpandState.PENDING;
		public String folder, coverArt, artist, genre;
		private final String id, name;
		/**
		 * Held as given, not copied: changing an array after setTracks changes what build
		 * produces.
		 */
		private String[] files, titles, descriptions, trackTypes;

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Sets the tracks: the i-th track has the i-th element of each array.
		 * @return the returned value is this expander.
		 */
		public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Builds the playlist.
		 * @return the returned value is the playlist, or {@code null} when the arrays don't line
		 * up or the expander was cancelled.
		 */
		public Playlist build() {
			// Unlike Loader.load, a cancel made before the call is honoured: build returns null
			// and state stays CANCELLED.
			if (isCancelled()) {
				return null;
			}
			state = ExpandState.RUNNING;
			// Any null array or length mismatch fails; for example, 3 files with 2 titles gives
			// FAILED and null. Empty arrays of equal length give a playlist with no tracks.
			if (files == null || titles == null || descriptions == null || trackTypes == null
					|| titles.length != files.length || descriptions.length != files.length
					|| trackTypes.length != files.length) {
				state = ExpandState.FAILED;
				return null;
			}
			Playlist playlist = new Playlist(id, name);
			playlist.folder = folder;
			playlist.coverArt = coverArt;
			playlist.artist = artist;
			playlist.genre = genre;
			for (int i = 0; i < files.length; i++) {
				// Checked before each track, so a cancel from another thread stops the loop within
				// one track and the partly built playlist is dropped.
				if (isCancelled()) {
					return null;
				}
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			state = ExpandState.EXPANDED;
			return playlist;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
