/*
 * Drives PlaylistManager through save, load, expand and cancel intents, checking the status it
 * reports, files in app storage, the static current playlist and the local broadcasts it sends.
 * Every test starts from a reset LocalBroadcastManager, a Recorder for all five manager broadcasts
 * and no current playlist. Most requests go through Services.run, which waits for the work and its
 * broadcasts, so the status can be read straight after.
 */
package com.dalrerix.songoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final Class<PlaylistManager> MANAGER =
			PlaylistManager.class;

	private Application app;
	private Services.Recorder recorder;

	@Before
	public void setUp() {
		Services.reset();
		app = RuntimeEnvironment.getApplication();
		recorder = new Services.Recorder(MANAGER_BROADCASTS);
		// The current playlist is static, so one left by another test would change what save and
		// expand do.
		PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Tests address these by index: 0 loaded, 1 not loaded, 2 expanded, 3 saved, 4 error, so the
	 * order matters.
	 */
	private static final String[] MANAGER_BROADCASTS = {
			PlaylistManager.BROADCAST_PLAYLIST_LOADED,
			PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
			PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
			PlaylistManager.BROADCAST_PLAYLIST_SAVED,
			PlaylistManager.BROADCAST_ERROR};

	private Intent intent(String action, String filename) {
		// The explicit component lets Services.run find the service class.
		return new Intent(action, null, app, MANAGER)
				.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
	}

	private PlaylistStatus status() {
		return PlaylistManager.getStatus(app);
	}

	/**
	 * Saves a playlist of two tracks through the manager, and leaves no current playlist.
	 */
	private void save(String filename) {
		// One entry per track in each array; the load test reads back the file from the first
		// array and the type from the last.
		Playlist playlist = new Playlist.Expander("id1", "Mix").setTracks(new String[] {"a.mp3", "b.mp3"},
				new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"0", "1"}).build();
		// Set after building, the folder must survive a save and load.
		playlist.folder = "songs";
		PlaylistManager.setCurrentPlaylist(playlist);
		Services.run(intent(PlaylistManager.ACTION_SAVE, filename));
		PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void saveWritesCurrentPlaylist() {
		save("p");
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath("p").exists());
		assertEquals("p", recorder.last(MANAGER_BROADCASTS[3])
				.getStringExtra(PlaylistManager.EXTRA_FILENAME));

		// With no current playlist left, a second save fails, sends the error as the second
		// broadcast and writes no file.
		Services.run(intent(PlaylistManager.ACTION_SAVE, "q"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(MANAGER_BROADCASTS[4], recorder.intents.get(1).getAction());
		assertFalse(app.getFileStreamPath("q").exists());
	}

	@Test
	public void loadReadsSavedPlaylist() throws Exception {
		save("p");
		Services.run(PlaylistManager.createLoadIntent(app, "p"));
		assertEquals(PlaylistStatus.FRESH, status());
		Intent loaded = recorder.last(MANAGER_BROADCASTS[0]);
		assertEquals("p", loaded.getStringExtra(PlaylistManager.EXTRA_FILENAME));
		assertEquals("id1", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist current = PlaylistManager.getCurrentPlaylist();
		assertEquals("songs", current.folder);
		assertEquals("b.mp3", current.tracks.get(1).file);
		assertEquals("1", current.tracks.get(1).type);
		// Loading also hands the same playlist object to AudioService.
		assertSame(current, AudioService.getPlaylist());

		Services.run(PlaylistManager.createLoadIntent(app, "missing"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals("NOT_FOUND", recorder.last(MANAGER_BROADCASTS[1])
				.getStringExtra(PlaylistManager.EXTRA_STATUS));

		// A file that does not parse as a playlist gives ERROR_LOADING, not NOT_FOUND.
		try (FileOutputStream out = app.openFileOutput("bad", 0)) {
			out.write("tracks=x\n".getBytes());
		}
		Services.run(PlaylistManager.createLoadIntent(app, "bad"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		// Sleeping 5 ms makes the saved file older than the 1 ms max age, so the load reports
		// STALE.
		Thread.sleep(5);
		Services.run(intent(PlaylistManager.ACTION_LOAD, "p")
				.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals(PlaylistStatus.STALE, status());

		// An empty filename is an error with its own broadcast, not NOT_FOUND.
		Services.run(intent(PlaylistManager.ACTION_LOAD, ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals(MANAGER_BROADCASTS[4], recorder.intents.get(recorder.intents.size() - 1).getAction());
	}

	@Test
	public void expandBuildsTracksFromArrays() {
		// Four framework string arrays supply files, titles, descriptions and track types; the
		// same intent object is reused below.
		Intent expand = intent(PlaylistManager.ACTION_EXPAND, "x")
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
				.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		Services.run(expand);
		// Expanding needs a current playlist, so with none it fails.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

		save("p");
		Services.run(PlaylistManager.createLoadIntent(app, "p"));
		Services.run(expand);
		// Saving after expanding leaves SAVED as the final status and writes x; the expanded
		// playlist keeps id, name and folder from p while its tracks come from the arrays.
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals("id1", recorder.last(MANAGER_BROADCASTS[2])
				.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist current = PlaylistManager.getCurrentPlaylist();
		String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		assertEquals(files.length, current.tracks.size());
		assertEquals(files[1], current.tracks.get(1).file);
		assertEquals(app.getResources().getStringArray(android.R.array.postalAddressTypes)[1], current.tracks.get(1).title);
		assertEquals("Mix", current.name);
		assertEquals("songs", current.folder);
		assertTrue(app.getFileStreamPath("x").exists());

		// putExtra changes the shared intent, swapping in a different titles array that is
		// expected to make expanding fail.
		Services.run(expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.phoneTypes));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void cancelStopsRunningLoad() throws Exception {
		File pipe = app.getFileStreamPath("pipe");
		pipe.getParentFile().mkdirs();
		// Opening a named pipe for reading blocks until a writer opens it, keeping the manager in
		// LOADING; this needs mkfifo on the host.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		ServiceController<PlaylistManager> manager = Robolectric.buildService(MANAGER,
				PlaylistManager.createLoadIntent(app, "pipe")).create().startCommand(0, 1);
		// the load waits for the pipe to be written
		Services.await(() -> PlaylistManager.isLoadingOrExpanding(app));
		assertEquals(PlaylistStatus.LOADING, status());
		assertFalse(PlaylistManager.isSavingOrExpanding(app));
		// The cancel arrives while the load is blocked; opening and closing the pipe then lets the
		// read end so the load can finish as cancelled.
		manager.withIntent(new Intent(PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
		new FileOutputStream(pipe).close();
		Services.await(() -> recorder.last(MANAGER_BROADCASTS[4]) != null);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertFalse(PlaylistManager.isLoadingOrExpanding(app));

		// an expand that reaches the queue after the cancel ends cancelled, with one error broadcast
		PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id1", "Mix")
				.setTracks(new String[0], new String[0], new String[0], new String[0]).build());
		recorder.intents.clear();
		manager.withIntent(intent(PlaylistManager.ACTION_EXPAND, "x")).startCommand(0, 3);
		// finish idles the service's own looper, where the queued expand runs.
		Services.finish(manager.get());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(1, recorder.intents.size());
	}
}
