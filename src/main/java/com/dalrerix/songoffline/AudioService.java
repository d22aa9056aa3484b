/*
 * Holds the last playlist passed to onPlaylistLoaded or onPlaylistExpanded, either of which
 * replaces it; getPlaylist returns it, or null before the first call.
 */
package com.dalrerix.songoffline;

/**
 * The part of the audio service that the playlist manager tells of new playlists: it keeps the
 * playlist that playback uses. The player itself is not part of this code.
 */
public class AudioService {
	/**
	 * volatile, so a playlist set on one thread is seen by getPlaylist on another.
	 */
	private static volatile Playlist playlist;

	/**
	 * Called when a playlist has been loaded.
	 * @param loaded is the loaded playlist.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Called when a playlist has been expanded.
	 * @param expanded is the playlist.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * Gets the playlist that playback uses.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
}
