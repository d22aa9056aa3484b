/*
 * Drives AudioCacheService under Robolectric through its start intent, a bound LocalBinder client,
 * delete intents and direct calls, then checks the map and the status-change and deleted
 * broadcasts. setUp calls Services.reset before building and starting the service, then records
 * both broadcast actions. Broadcasts and deletes finish after the calls that cause them, so each
 * test runs Services.idleMain or waits with Services.await before reading the recorder.
 */
package com.dalrerix.songoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Status broadcasts carry EXTRA_STATUS and EXTRA_FILE, as the tests below check.
	 */
	static final String STATUS_CHANGE = "com.dalrerix.songoffline.AudioCache.broadcast.STATUS_CHANGE";

	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private Services.Recorder recorder;

	@Before
	public void setUp() {
		Services.reset();
		controller = Robolectric.buildService(AudioCacheService.class,
				new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
		service = controller.get();
		recorder = new Services.Recorder(STATUS_CHANGE, AudioCacheService.BROADCAST_DELETED);
	}

	/**
	 * Creates an empty file under the cache directory and records it as uri's persisted path,
	 * which makes isCached report the item as cached.
	 */
	private File cachedFile(String uri, String name) throws IOException {
		File file = new File(service.getCacheDirectory(), name);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		service.cacheMap.setPath(uri, file.getPath());
		service.setPersisted(uri, true);
		return file;
	}

	@Test
	public void startCreatesChannelAndBroadcastsStatusChanges() {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel("audio_cache"));
		service.setStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
		// The broadcast is in the recorder only after the main looper has run.
		Services.idleMain();
		Intent intent = recorder.last(STATUS_CHANGE);
		assertEquals("QUEUED", intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals("http://h/a.mp3", intent.getStringExtra(AudioCacheService.EXTRA_FILE));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientSetsAndReadsItems() {
		AudioCacheApi api = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
		String a = "http://h/a.mp3", b = "http://h/b.mp3";
		api.setProgressWithStatus(a, 40, CacheItem.Status.DOWNLOADING);
		api.setStatus(b, CacheItem.Status.DOWNLOADED);
		api.setProgress(b, 100);
		api.setPersisted(b, true);
		service.cacheMap.setPath(b, api.getCacheDirectory() + "/b.mp3");
		assertEquals(40, api.getItem(a).progress);
		assertEquals(CacheItem.Status.DOWNLOADING, api.getItem(a).status);
		// An item with progress but no persisted file is tracked but not cached.
		assertTrue(api.isTracked(a) && !api.isCached(a));
		assertTrue(api.isCached(b));
		assertEquals(100, api.getItem(b).progress);
		assertEquals(new File(api.getCacheDirectory(), "b.mp3").getPath(), api.getPath(b));
		assertEquals("b.mp3", api.getFileName(b));
		assertFalse(api.isTracked("http://h/c.mp3"));
		// An unknown URI gives an empty path, not null.
		assertEquals("", api.getPath("http://h/c.mp3"));
		Services.idleMain();
		// Only two status changes were broadcast, from setProgressWithStatus for a and setStatus
		// for b; setProgress, setPersisted and setPath added none.
		assertEquals(2, recorder.intents.size());
		assertEquals(b, recorder.intents.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals("DOWNLOADED", recorder.intents.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
	}

	@Test
	public void deleteRemovesCachedFileOnly() throws Exception {
		String uri = "http://h/song.mp3";
		File file = cachedFile(uri, "song.mp3");
		// Start ids go on from setUp's id 1.
		service.onStartCommand(new Intent("com.dalrerix.songoffline.AudioCache.action.DELETE")
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
		Services.await(() -> recorder.last(AudioCacheService.BROADCAST_DELETED) != null);
		assertFalse(file.exists());
		// Deleting removes the file and the cached state but keeps the item, now READY.
		assertTrue(service.isTracked(uri));
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		Intent deleted = recorder.last(AudioCacheService.BROADCAST_DELETED);
		assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		recorder.intents.clear();
		// Deleting an untracked URI returns false and broadcasts nothing.
		assertFalse(service.delete("http://h/other.mp3"));
		Services.idleMain();
		assertTrue(recorder.intents.isEmpty());

		// a delete that ends after the service is destroyed still updates the map
		File again = cachedFile(uri, "again.mp3");
		AudioCacheMap map = service.cacheMap;
		assertTrue(service.delete(uri));
		// The service is destroyed right after delete returns, yet the same map object still loses
		// the cached state.
		controller.destroy();
		Services.await(() -> !again.exists() && !map.isCached(uri));
	}

	@Test
	public void pastCapacityDropsLeastRecentlyUsed() throws Exception {
		File oldest = cachedFile("http://h/0.mp3", "0.mp3");
		File kept = cachedFile("http://h/1.mp3", "1.mp3");
		// Fills the map up to the default capacity: two cached items, the rest with progress 0.
		for (int i = 2; i < AudioCacheService.getDefaultCapacity(); i++) {
			service.setProgress("http://h/" + i + ".mp3", 0);
		}
		// Reading 0.mp3 makes it recently used, leaving 1.mp3 as the least recently used item.
		service.isCached("http://h/0.mp3");
		// One item past capacity evicts 1.mp3, which has its file deleted and stops being tracked.
		service.setProgress("http://h/more.mp3", 0);
		Services.await(() -> recorder.last(AudioCacheService.BROADCAST_DELETED) != null);
		assertEquals("http://h/1.mp3", recorder.last(AudioCacheService.BROADCAST_DELETED)
				.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(kept.exists());
		assertTrue(oldest.exists());
		assertFalse(service.isTracked("http://h/1.mp3"));
		assertTrue(service.isTracked("http://h/0.mp3"));
	}
}
