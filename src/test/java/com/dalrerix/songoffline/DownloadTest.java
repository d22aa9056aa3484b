/*
 * Runs AudioCacheService against a local HTTP server that serves a fixed body, and checks item
 * status, files written and local broadcasts for successful, failing, cancelled and cross-cache
 * downloads. Each test gets a fresh service after Services.reset, plus a Recorder for the
 * service's downloaded, already-in-cache and error broadcasts. Robolectric only records the
 * downloader services that the cache service starts, so tests run them through Services.runStarted
 * or build them by hand.
 */
package com.dalrerix.songoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final byte[] SONG = new byte[20000];

	private HttpServer server;
	private String base;
	private AudioCacheService service;
	private Services.Recorder recorder;

	@Before
	public void setUp() throws Exception {
		Services.reset();
		// One nonzero byte makes the expected content differ from a zero-filled file of the same
		// length.
		SONG[7] = 42;
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool serves each request on its own thread, so a slow response does not hold up
		// others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The path picks the response: /slow sends the body 500 times with 20 ms pauses, at
			// least 10 seconds and 10,000,000 bytes; /page is labelled text/html; /missing gets
			// status 404, still with a body.
			int chunks = (path.startsWith("/slow") ? 500 : 1);
			boolean html = path.startsWith("/page");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, (long) chunks * SONG.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < chunks; i++) {
					out.write(SONG);
					out.flush();
					if (chunks > 1) {
						Thread.sleep(20);
					}
				}
			} catch (Exception ex) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		service = Robolectric.buildService(AudioCacheService.class,
				new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1).get();
		recorder = new Services.Recorder(AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Intent downloadIntent(String uri) {
		return new Intent("com.dalrerix.songoffline.AudioCache.action.DOWNLOAD")
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void downloadsSongsIntoCache() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Integer> progress = new ArrayList<>();
		// Each progress broadcast records the download notification's progress at that moment, so
		// the last entry shows where the notification ended.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}, new IntentFilter(FileDownloader.BROADCAST_PROGRESS) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		String a = base + "/a.mp3", b = base + "/b.mp3";
		// One song comes through a start command with autoplay, the other through the bound
		// service, and both downloads are left for runStarted.
		service.onStartCommand(downloadIntent(a).putExtra("com.dalrerix.songoffline.extra.AUTOPLAY", true)
				.putExtra("com.dalrerix.songoffline.extra.AUTOPLAY_INTENT", play), 0, 2);
		LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent());
		assertTrue(binder.getService().downloadFile(b));
		Services.runStarted();

		for (String uri : new String[] {a, b}) {
			assertTrue(service.isCached(uri));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
			assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
		}
		assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getPath(a));
		// Only two broadcasts are recorded across the three actions, the first being a's download.
		Intent downloaded = recorder.intents.get(0);
		assertEquals(a, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(service.getPath(a), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(2, recorder.intents.size());
		// The autoplay PendingIntent fires as an ordinary broadcast, which Robolectric records on
		// the application.
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The last progress equals SONG.length, 20000, the whole body.
		assertEquals(Integer.valueOf(SONG.length), progress.get(progress.size() - 1));

		// Asking again for a cached song sends already-in-cache instead of downloading, moves the
		// item to READY and ends foreground.
		service.onStartCommand(downloadIntent(a), 0, 3);
		Services.idleMain();
		assertEquals(a, recorder.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
				.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(CacheItem.Status.READY, service.getItem(a).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void errorsLeaveNoFile() throws Exception {
		// A 404 and an HTML page both count as failures; clearing the recorder makes last find
		// this URI's error.
		for (String uri : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
			recorder.intents.clear();
			service.onStartCommand(downloadIntent(uri), 0, 2);
			Services.runStarted();
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			Intent error = recorder.last(AudioCacheService.BROADCAST_ERROR);
			assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
			assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
			assertFalse(new File(service.getPath(uri)).exists());
		}

		// With a file already at the target path, the downloader, run directly without the cache
		// service, reports an error on its own broadcast and leaves the one byte untouched.
		File kept = new File(service.getCacheDirectory(), "kept.mp3");
		Files.write(kept.toPath(), new byte[] {1});
		Services.Recorder downloader = new Services.Recorder(FileDownloader.BROADCAST_ERROR);
		Services.run(new Intent(service, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/a.mp3")
				.putExtra(AudioCacheService.EXTRA_TO_PATH, kept.getPath()));
		assertNotNull(downloader.intents.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertEquals(1, kept.length());
	}

	@Test
	public void stoppingDownloaderCancels() throws Exception {
		String uri = base + "/slow.mp3";
		service.onStartCommand(downloadIntent(uri), 0, 2);
		// Built by hand instead of through Services.run, so the test can destroy it while the slow
		// body is still arriving.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, start).create().startCommand(0, 1);
		File file = new File(service.getPath(uri));
		// Bytes on disk show the transfer is under way; the slow body outlasts await's five-second
		// limit, so it cannot finish first.
		Services.await(() -> file.length() > 0);
		downloader.destroy();
		Services.await(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(file.exists());
	}

	@Test
	public void downloadForEarlierCacheFileUpdatesItsMap() throws Exception {
		String uri = base + "/a.mp3";
		// The download is queued while cache A is active but runs after switching to B; its result
		// must land in A's saved map and not be tracked by B.
		service.switchCache("A", false);
		service.onStartCommand(downloadIntent(uri), 0, 2);
		service.switchCache("B", false);
		Services.runStarted();
		AudioCacheMap saved = AudioCacheLoader.readMap(service, "A");
		assertTrue(saved.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
		assertEquals(uri, recorder.last(AudioCacheService.BROADCAST_DOWNLOADED)
				.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(service.isTracked(uri));
	}
}
