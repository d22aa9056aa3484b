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
	private static final Class<Audioplayer_1592055551_aa20ad0480_PlaylistManager> MANAGER =
			Audioplayer_1592055551_aa20ad0480_PlaylistManager.class;

	private Application app;
	private Services.Recorder recorder;

	@Before
	public void setUp() {
		Services.reset();
		app = RuntimeEnvironment.getApplication();
		recorder = new Services.Recorder(MANAGER_BROADCASTS);
		Audioplayer_1592055551_aa20ad0480_PlaylistManager.setCurrentPlaylist(null);
	}

	private static final String[] MANAGER_BROADCASTS = {
			Audioplayer_1592055551_aa20ad0480_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
			Audioplayer_1592055551_aa20ad0480_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
			Audioplayer_1592055551_aa20ad0480_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
			Audioplayer_1592055551_aa20ad0480_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
			Audioplayer_1592055551_aa20ad0480_PlaylistManager.BROADCAST_ERROR};

	private Intent intent(String action, String filename) {
		return new Intent(action, null, app, MANAGER)
				.putExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_FILENAME, filename);
	}

	private PlaylistStatus status() {
		return Audioplayer_1592055551_aa20ad0480_PlaylistManager.getStatus(app);
	}

	/**
	 * Saves a playlist of two tracks through the manager, and leaves no current playlist.
	 */
	private void save(String filename) {
		Playlist playlist = new Playlist.Expander("id1", "Mix").setTracks(new String[] {"a.mp3", "b.mp3"},
				new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"0", "1"}).build();
		playlist.folder = "songs";
		Audioplayer_1592055551_aa20ad0480_PlaylistManager.setCurrentPlaylist(playlist);
		Services.run(intent(Audioplayer_1592055551_aa20ad0480_PlaylistManager.ACTION_SAVE, filename));
		Audioplayer_1592055551_aa20ad0480_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void saveWritesCurrentPlaylist() {
		save("p");
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath("p").exists());
		assertEquals("p", recorder.last(MANAGER_BROADCASTS[3])
				.getStringExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_FILENAME));

		Services.run(intent(Audioplayer_1592055551_aa20ad0480_PlaylistManager.ACTION_SAVE, "q"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(MANAGER_BROADCASTS[4], recorder.intents.get(1).getAction());
		assertFalse(app.getFileStreamPath("q").exists());
	}

	@Test
	public void loadReadsSavedPlaylist() throws Exception {
		save("p");
		Services.run(Audioplayer_1592055551_aa20ad0480_PlaylistManager.createLoadIntent(app, "p"));
		assertEquals(PlaylistStatus.FRESH, status());
		Intent loaded = recorder.last(MANAGER_BROADCASTS[0]);
		assertEquals("p", loaded.getStringExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_FILENAME));
		assertEquals("id1", loaded.getStringExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist current = Audioplayer_1592055551_aa20ad0480_PlaylistManager.getCurrentPlaylist();
		assertEquals("songs", current.folder);
		assertEquals("b.mp3", current.tracks.get(1).file);
		assertEquals("1", current.tracks.get(1).type);
		assertSame(current, AudioService.getPlaylist());

		Services.run(Audioplayer_1592055551_aa20ad0480_PlaylistManager.createLoadIntent(app, "missing"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals("NOT_FOUND", recorder.last(MANAGER_BROADCASTS[1])
				.getStringExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_STATUS));

		try (FileOutputStream out = app.openFileOutput("bad", 0)) {
			out.write("tracks=x\n".getBytes());
		}
		Services.run(Audioplayer_1592055551_aa20ad0480_PlaylistManager.createLoadIntent(app, "bad"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		Thread.sleep(5);
		Services.run(intent(Audioplayer_1592055551_aa20ad0480_PlaylistManager.ACTION_LOAD, "p")
				.putExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals(PlaylistStatus.STALE, status());

		Services.run(intent(Audioplayer_1592055551_aa20ad0480_PlaylistManager.ACTION_LOAD, ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals(MANAGER_BROADCASTS[4], recorder.intents.get(recorder.intents.size() - 1).getAction());
	}

	@Test
	public void expandBuildsTracksFromArrays() {
		Intent expand = intent(Audioplayer_1592055551_aa20ad0480_PlaylistManager.ACTION_EXPAND, "x")
				.putExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
				.putExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
				.putExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		Services.run(expand);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

		save("p");
		Services.run(Audioplayer_1592055551_aa20ad0480_PlaylistManager.createLoadIntent(app, "p"));
		Services.run(expand);
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals("id1", recorder.last(MANAGER_BROADCASTS[2])
				.getStringExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist current = Audioplayer_1592055551_aa20ad0480_PlaylistManager.getCurrentPlaylist();
		String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		assertEquals(files.length, current.tracks.size());
		assertEquals(files[1], current.tracks.get(1).file);
		assertEquals(app.getResources().getStringArray(android.R.array.postalAddressTypes)[1], current.tracks.get(1).title);
		assertEquals("Mix", current.name);
		assertEquals("songs", current.folder);
		assertTrue(app.getFileStreamPath("x").exists());

		Services.run(expand.putExtra(Audioplayer_1592055551_aa20ad0480_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.phoneTypes));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void cancelStopsRunningLoad() throws Exception {
		File pipe = app.getFileStreamPath("pipe");
		pipe.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		ServiceController<Audioplayer_1592055551_aa20ad0480_PlaylistManager> manager = Robolectric.buildService(MANAGER,
				Audioplayer_1592055551_aa20ad0480_PlaylistManager.createLoadIntent(app, "pipe")).create().startCommand(0, 1);
		// the load waits for the pipe to be written
		Services.await(() -> Audioplayer_1592055551_aa20ad0480_PlaylistManager.isLoadingOrExpanding(app));
		assertEquals(PlaylistStatus.LOADING, status());
		assertFalse(Audioplayer_1592055551_aa20ad0480_PlaylistManager.isSavingOrExpanding(app));
		manager.withIntent(new Intent(Audioplayer_1592055551_aa20ad0480_PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
		new FileOutputStream(pipe).close();
		Services.await(() -> recorder.last(MANAGER_BROADCASTS[4]) != null);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertFalse(Audioplayer_1592055551_aa20ad0480_PlaylistManager.isLoadingOrExpanding(app));

		// an expand that reaches the queue after the cancel ends cancelled, with one error broadcast
		Audioplayer_1592055551_aa20ad0480_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id1", "Mix")
				.setTracks(new String[0], new String[0], new String[0], new String[0]).build());
		recorder.intents.clear();
		manager.withIntent(intent(Audioplayer_1592055551_aa20ad0480_PlaylistManager.ACTION_EXPAND, "x")).startCommand(0, 3);
		Services.finish(manager.get());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(1, recorder.intents.size());
	}
}
