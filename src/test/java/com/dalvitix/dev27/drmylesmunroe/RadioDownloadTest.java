package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalvitix.dev27.drmylesmunroe.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/** The download cache through the Radio screen's row menu, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class RadioDownloadTest {
	static final String SAMPLE = "http://localhost:18472/sample.wav";
	Radio184720 radio;

	/** The entries of a row's own context menu, as a long press opens it. */
	List<MenuItem> menu(int row) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		RecyclerView list = radio.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i));
		}
		return items;
	}

	List<String> titles(int row) {
		List<String> titles = new ArrayList<>();
		for (MenuItem item : menu(row)) {
			titles.add(item.getTitle().toString());
		}
		return titles;
	}

	void select(int row, String title) {
		for (MenuItem item : menu(row)) {
			if (title.contentEquals(item.getTitle())) {
				assertTrue(radio.onContextItemSelected(item));
				return;
			}
		}
		fail(title + " not in " + titles(row));
	}

	@Test
	public void rowMenuDownloadsPlaysCancelsAndDeletes() throws Exception {
		AppHost.install();
		StationServer.ensureRunning();
		ActivityController<Radio184720> controller = Robolectric.buildActivity(Radio184720.class).setup();
		radio = controller.get();
		AppHost.runUntil(() -> ReflectionHelpers.getField(radio, "currentPlaylist") != null
				&& (boolean) ReflectionHelpers.getField(radio, "cacheBound"), 20000);
		int row = ((Playlist) ReflectionHelpers.getField(radio, "currentPlaylist")).indexOfUri(SAMPLE);
		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		AudioService audio = AppHost.service(AudioService.class);
		Context app = radio.getApplicationContext();

		// A live stream has no cache entry; a web file offers both downloads.
		assertEquals(List.of("Track info", "Share"), titles(0));
		assertEquals(List.of("Track info", "Share", "Download and play", "Download"), titles(row));

		// Download: the server's bytes in the cache folder, and the cache saved to its own file.
		select(row, "Download");
		AppHost.runUntil(() -> cache.getCacheItem(SAMPLE).state == CacheState.DOWNLOADED, 10000);
		File file = new File(cache.getPath(SAMPLE));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/sample.wav")), Files.readAllBytes(file.toPath()));
		AppHost.runUntil(() -> app.getFileStreamPath("audio_cache.dat").exists(), 5000);
		assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(SAMPLE));
		assertEquals(List.of("Track info", "Share", "Delete download"), titles(row));
		// Asked by intent again, it is answered from the cache, out of the foreground.
		app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, SAMPLE));
		AppHost.step();
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Back on screen, the cache sync keeps a download whose file is there.
		controller.pause().stop().restart().start().resume();
		AppHost.settle(500);
		assertTrue(cache.isInCache(SAMPLE));

		// Delete download.
		select(row, "Delete download");
		AppHost.runUntil(() -> !file.exists() && cache.getCacheItem(SAMPLE).state == CacheState.READY, 5000);
		assertFalse(cache.isInCache(SAMPLE));

		// Download and play: the service plays the downloaded file, not the web one.
		select(row, "Download and play");
		AppHost.runUntil(() -> cache.isInCache(SAMPLE) && audio.isPlaying(), 10000);
		assertEquals(SAMPLE, audio.getCurrentItem().uri);
		MediaPlayer player = ReflectionHelpers.getField(audio, "player");
		assertEquals(DataSource.toDataSource(cache.getPath(SAMPLE)), shadowOf(player).getDataSource());

		// Cancel download of a download under way.
		FileDownloaderTest slow = new FileDownloaderTest();
		slow.started = new java.util.concurrent.CountDownLatch(1);
		slow.release = new java.util.concurrent.CountDownLatch(1);
		String url = slow.serve() + "/slow.wav";
		((Playlist) ReflectionHelpers.getField(radio, "currentPlaylist")).getItem(row).uri = url;
		select(row, "Download");
		AppHost.runUntil(() -> slow.started.getCount() == 0, 10000);
		select(row, "Cancel download");
		AppHost.step();
		slow.release.countDown();
		AppHost.runUntil(() -> cache.getCacheItem(url).state == CacheState.CANCELLED, 10000);
		AppHost.settle(300);
		assertFalse(new File(cache.getPath(url)).exists());
		assertFalse(cache.isInCache(url));
		slow.stop();
	}
}
