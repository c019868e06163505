package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;

import com.dalvitix.dev27.drmylesmunroe.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/** The download cache through the Radio screen's row handlers, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class RadioDownloadTest {
	static final String SAMPLE = "http://localhost:18472/sample.wav";
	Radio184720 radio;
	int row;

	void select(int group) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		assertTrue(radio.onContextItemSelected(item));
	}

	@Test
	public void rowMenuDownloadsPlaysCancelsAndDeletes() throws Exception {
		AppHost.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StationServer.ensureRunning();
		ActivityController<Radio184720> controller = Robolectric.buildActivity(Radio184720.class).setup();
		radio = controller.get();
		AppHost.runUntil(() -> ReflectionHelpers.getField(radio, "currentPlaylist") != null
				&& (boolean) ReflectionHelpers.getField(radio, "cacheBound"), 20000);
		Playlist playlist = ReflectionHelpers.getField(radio, "currentPlaylist");
		row = playlist.indexOfUri(SAMPLE);
		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		AudioService audio = AppHost.service(AudioService.class);
		Context app = radio.getApplicationContext();

		// Download (12): DOWNLOADED, the file on disk, and the cache saved to its own file.
		select(12);
		AppHost.runUntil(() -> cache.getCacheItem(SAMPLE).state == CacheState.DOWNLOADED, 10000);
		File file = new File(cache.getPath(SAMPLE));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/sample.wav")), Files.readAllBytes(file.toPath()));
		AppHost.runUntil(() -> app.getFileStreamPath("audio_cache.dat").exists(), 5000);
		assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(SAMPLE));

		// Back on screen, the cache sync keeps a download whose file is there.
		controller.pause().stop().restart().start().resume();
		AppHost.settle(500);
		assertTrue(cache.isInCache(SAMPLE));

		// Delete (19).
		select(19);
		AppHost.runUntil(() -> !file.exists() && cache.getCacheItem(SAMPLE).state == CacheState.READY, 5000);
		assertFalse(cache.isInCache(SAMPLE));

		// Download and play (11); asked again once cached, it plays again with no download, and
		// the cache service stays out of the foreground.
		select(11);
		AppHost.runUntil(() -> cache.isInCache(SAMPLE) && audio.isPlaying(), 10000);
		assertEquals(SAMPLE, audio.getCurrentItem().uri);
		radio.startService(new android.content.Intent(audio.getStopAction(), null, radio, AudioService.class));
		AppHost.runUntil(() -> !audio.isPlaying(), 5000);
		select(11);
		AppHost.runUntil(audio::isPlaying, 5000);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Cancel (13) of a download (12) under way.
		FileDownloaderTest slow = new FileDownloaderTest();
		slow.started = new java.util.concurrent.CountDownLatch(1);
		slow.release = new java.util.concurrent.CountDownLatch(1);
		String url = slow.serve() + "/slow.wav";
		((Playlist) ReflectionHelpers.getField(radio, "currentPlaylist")).getItem(row).uri = url;
		select(12);
		AppHost.runUntil(() -> slow.started.getCount() == 0, 10000);
		select(13);
		AppHost.step();
		slow.release.countDown();
		AppHost.runUntil(() -> cache.getCacheItem(url).state == CacheState.CANCELLED, 10000);
		AppHost.settle(300);
		assertFalse(new File(cache.getPath(url)).exists());
		assertFalse(cache.isInCache(url));
		slow.stop();
	}
}
