/*
 * Tests how AudioCacheService saves its map to a file, loads a saved map when the cache is
 * switched, and merges an old file into the current map. AudioCacheSaver.writeMap and
 * AudioCacheLoader.readMap write and read files directly, so each test can prepare input and check
 * output without the service. Services.runStarted and Services.run run the work the service
 * starts, after which the saved, loaded and error broadcasts are in the recorder.
 */
package com.dalrerix.songoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
	/**
	 * The loaded broadcast's filename extra names the file that was read.
	 */
	private static final String LOADED = "com.dalrerix.songoffline.AudioCache.broadcast.LOADED";

	private AudioCacheService service;
	private Services.Recorder recorder;

	@Before
	public void setUp() {
		Services.reset();
		service = Robolectric.buildService(AudioCacheService.class,
				new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1).get();
		recorder = new Services.Recorder(AudioCacheService.BROADCAST_SAVED, LOADED, AudioCacheService.BROADCAST_ERROR,
				AudioCacheLoader.BROADCAST_ERROR);
	}

	/**
	 * Writes a cache map file holding two downloaded songs.
	 */
	private void writeFile(String filename, String... uris) throws Exception {
		// Each URI maps to /music/ followed by its hash code, so tests can predict the path.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		for (String uri : uris) {
			map.setPath(uri, "/music/" + uri.hashCode());
			map.setPersisted(uri, true);
		}
		AudioCacheSaver.writeMap(service, filename, map);
	}

	@Test
	public void saveWritesCurrentMapOnlyIfChanged() throws Exception {
		service.switchCache("a", false);
		Services.runStarted();
		service.setStatus("http://h/1.mp3", CacheItem.Status.DOWNLOADED);
		service.setPersisted("http://h/2.mp3", true);
		// SAVE_CACHE writes the current map under the name given to switchCache, here a.
		service.onStartCommand(new Intent("com.dalrerix.songoffline.AudioCache.action.SAVE_CACHE"), 0, 2);
		Services.runStarted();
		assertEquals("a", recorder.last(AudioCacheService.BROADCAST_SAVED)
				.getStringExtra("com.dalrerix.songoffline.extra.FILENAME"));
		AudioCacheMap saved = AudioCacheLoader.readMap(service, "a");
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem("http://h/1.mp3").status);
		assertTrue(saved.isCached("http://h/2.mp3"));

		// Nothing changed since the save above, so ONLY_IF_CHANGED starts no further work.
		service.onStartCommand(new Intent("com.dalrerix.songoffline.AudioCache.action.SAVE_CACHE")
				.putExtra("com.dalrerix.songoffline.extra.ONLY_IF_CHANGED", true), 0, 3);
		assertNull(shadowOf(service.getApplication()).getNextStartedService());
	}

	@Test
	public void loadSwitchesToSavedMap() throws Exception {
		writeFile("b", "http://h/1.mp3", "http://h/2.mp3");
		service.switchCache("b", false);
		// Set before runStarted, and the assertions below expect this item to be still tracked
		// after the saved map is loaded.
		service.setStatus("http://h/new.mp3", CacheItem.Status.QUEUED);
		Services.runStarted();
		assertEquals("b", recorder.last(LOADED).getStringExtra("com.dalrerix.songoffline.extra.FILENAME"));
		assertTrue(service.isCached("http://h/1.mp3"));
		assertEquals("/music/" + "http://h/2.mp3".hashCode(), service.getPath("http://h/2.mp3"));
		assertTrue(service.isTracked("http://h/new.mp3"));

		recorder.intents.clear();
		// A LOAD_CACHE intent with no extras also ends in a loaded broadcast.
		service.onStartCommand(new Intent("com.dalrerix.songoffline.AudioCache.action.LOAD_CACHE"), 0, 2);
		Services.runStarted();
		assertEquals(LOADED, recorder.intents.get(0).getAction());

		// A file that was never written leads to the service's own error broadcast.
		service.switchCache("none", false);
		Services.runStarted();
		assertEquals(AudioCacheService.BROADCAST_ERROR, recorder.intents.get(1).getAction());

		// A one-byte file is not a readable map, so the error comes from AudioCacheLoader and
		// names the file.
		try (OutputStream out = service.openFileOutput("bad", 0)) {
			out.write(1);
		}
		service.switchCache("bad", false);
		Services.runStarted();
		assertEquals("bad", recorder.last(AudioCacheLoader.BROADCAST_ERROR)
				.getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
	}

	@Test
	public void mergeAndDeleteJoinsOldFile() throws Exception {
		writeFile("old", "http://h/old.mp3");
		service.switchCache("current", false);
		Services.runStarted();
		service.setPersisted("http://h/current.mp3", true);
		// EXTRA_MERGE_AND_DELETE adds the old file's items to the current map and then deletes the
		// file.
		Services.run(new Intent(service, AudioCacheLoader.class)
				.putExtra(AudioCacheLoader.EXTRA_FILENAME, "old")
				.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
		File oldFile = service.getFileStreamPath("old");
		Services.await(() -> !oldFile.exists());
		assertTrue(service.isCached("http://h/old.mp3"));
		assertTrue(service.isCached("http://h/current.mp3"));
		assertEquals("old", recorder.last(LOADED).getStringExtra("com.dalrerix.songoffline.extra.FILENAME"));
		// The current map object stays registered under current, and no map is registered under
		// old.
		assertSame(service.cacheMap, AudioCacheService.getMap("current"));
		assertNull(AudioCacheService.getMap("old"));
	}
}
