/*
 * Checks AudioCacheMap by itself, with no service: how allocatePath picks a free file name in the
 * map's directory, and how a map survives writeTo and readFrom and combines with another map
 * through mergeFrom.
 */
package com.dalrerix.songoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void allocatePathAvoidsFilesAndOtherItems() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		File dir = new File(map.getDirectory());
		dir.mkdirs();
		// The name is the URI's last path segment with the query dropped, placed in the map's
		// directory.
		assertEquals(new File(dir, "song.mp3").getPath(), map.allocatePath("http://h/x/song.mp3?q=1"));
		assertTrue(new File(dir, "song.mp3").createNewFile());
		map.setPath("http://h/other.mp3", new File(dir, "song-1.mp3").getPath());
		// song.mp3 exists on disk and song-1.mp3 belongs to another item, so the next free name is
		// song-2.mp3.
		assertEquals(new File(dir, "song-2.mp3").getPath(), map.allocatePath("http://h/y/song.mp3"));
		// an item's own path does not count against it
		map.setPath("http://h/z/track", new File(dir, "track").getPath());
		assertEquals(new File(dir, "track").getPath(), map.allocatePath("http://h/z/track"));
	}

	@Test
	public void mapSurvivesStreamAndMerge() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setProgressWithStatus("a", 50, CacheItem.Status.DOWNLOADING);
		map.setPath("b", "/m/b.mp3");
		map.setPersisted("b", true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.writeTo(out);
		AudioCacheMap read = new AudioCacheMap(10, null);
		read.setPath("b", "/old/b.mp3");
		// The stream wins over what the map held before: /old/b.mp3 gives way to /m/b.mp3.
		read.readFrom(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(50, read.getItem("a").progress);
		assertEquals(CacheItem.Status.DOWNLOADING, read.getItem("a").status);
		assertEquals("/m/b.mp3", read.getPath("b"));
		assertTrue(read.isCached("b"));

		AudioCacheMap merged = new AudioCacheMap(10, null);
		merged.setPath("b", "/old/b.mp3");
		merged.setPath("c", "/m/c.mp3");
		// Merging keeps c, which only the target had, takes b's path from the incoming map and
		// adds a with its progress.
		merged.mergeFrom(map);
		assertEquals("/m/b.mp3", merged.getPath("b"));
		assertEquals("/m/c.mp3", merged.getPath("c"));
		assertEquals(50, merged.getItem("a").progress);

		try {
			new AudioCacheMap(10, null).readFrom(new ByteArrayInputStream(new byte[] {0, 0, 0, 1, 0, 1, 'a'}));
			fail("a short stream was read");
		} catch (IOException expected) {
			// the map ends before its item
		}
	}
}
