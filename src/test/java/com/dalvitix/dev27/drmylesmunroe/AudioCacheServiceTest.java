/*
 * Checks how AudioCacheService keeps one cache map per file name. The test covers entries made
 * before a file is chosen, saving through ACTION_SAVE_CACHE, switching files, and reloading a map
 * from its file once registerMap(name, null) drops the copy in memory. It also checks merging and
 * deleting another file, and a removal that ends after its service is destroyed. The save runs as
 * a started service, so the test waits through AppHost for the files to appear or disappear.
 */
package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import com.dalvitix.dev27.drmylesmunroe.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	@Test
	public void cacheIsSavedLoadedBackAndMerged() throws Exception {
		AppHost.install();
		Context app = RuntimeEnvironment.getApplication();
		AudioCacheService svc = AppHost.service(AudioCacheService.class);
		File a = app.getFileStreamPath("a.dat"), b = app.getFileStreamPath("b.dat");

		// Tracked before any cache file is chosen: the first file keeps it.
		svc.setState("u0", CacheState.QUEUED);
		// u0, tracked before any file was chosen, stays with a.dat, as the QUEUED check further
		// down confirms.
		svc.setCurrentCache("a.dat");
		svc.setDownloaded("u1", true);
		svc.setState("u1", CacheState.DOWNLOADED);
		svc.setProgress("u1", 42);
		app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
		AppHost.runUntil(a::exists, 5000);

		svc.setCurrentCache("b.dat");
		AppHost.settle(200);
		// b.dat starts as its own map, without a.dat's entries.
		assertFalse(svc.isCached("u1"));
		svc.setState("u2", CacheState.ERROR);

		// Back to a.dat, known only from its file now: loaded back.
		AudioCacheService.registerMap("a.dat", null);
		svc.setCurrentCache("a.dat");
		// Leaving b.dat writes it out, which is why its file must exist.
		AppHost.runUntil(() -> svc.isCached("u1") && b.exists(), 5000);
		CacheItem item = svc.getCacheItem("u1");
		assertTrue(item.downloaded);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertEquals(42, item.progress);
		assertEquals(CacheState.QUEUED, svc.getCacheItem("u0").state);
		// u2 was tracked under b.dat, so it is not in a.dat.
		assertFalse(svc.isCached("u2"));

		// b.dat merged in from its file, which is then deleted and never asked for again.
		AudioCacheService.registerMap("b.dat", null);
		// Merging brings u2 into the current map, deletes b.dat and records notfound_b.dat so that
		// file is not looked for again.
		svc.mergeCache("b.dat");
		AppHost.runUntil(() -> svc.isCached("u2") && !b.exists(), 5000);
		assertEquals(CacheState.ERROR, svc.getCacheItem("u2").state);
		assertTrue(svc.isInCache("u1"));
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_b.dat", false));

		// Destroyed while a download is being deleted: the late result still reaches its map.
		ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
		other.get().setCurrentCache("e.dat");
		File track = app.getFileStreamPath("track.wav");
		Files.write(track.toPath(), new byte[] {1});
		other.get().setDownloaded("u3", true);
		other.get().cache.setPath("u3", track.getPath());
		assertTrue(other.get().removeFromCache("u3"));
		// Destroyed right after the deletion was started, so the deletion's result arrives after
		// the service is gone.
		other.destroy();
		AppHost.runUntil(() -> !track.exists(), 5000);
		AppHost.settle(200);
		assertFalse(AudioCacheService.getMap("e.dat").isDownloaded("u3"));
	}
}
