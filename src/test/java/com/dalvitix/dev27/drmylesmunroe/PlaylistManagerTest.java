/*
 * Tests the two playlist manager services, Radio184720_PlaylistManager and
 * Audio523053_PlaylistManager, by starting their actions or the Radio184720 screen and recording
 * the local broadcasts they send. record registers a receiver for one manager's names, and await
 * waits for a number of records, then returns them and clears the list. The cases cover loading a
 * fresh saved JSON file or expanding the resource tracks when none is fresh, and cancelling an
 * expansion held up by a slow proxy. They also cover the audio manager's load, save and expand
 * actions, its age limit, and how each manager passes its expanded playlist to AudioService.
 */
package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Both playlist managers' actions, as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The two managers use different prefixes for their action and extra names, so each gets its
	 * own constants.
	 */
	static final String RADIO = "com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.";
	static final String AUDIO = "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.";
	static final String RADIO_EXTRA = "com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.";
	static final String AUDIO_EXTRA = "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.";
	static final String JSON = "Radio184720_playlist.json";

	final Application app = RuntimeEnvironment.getApplication();
	final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set as the audio manager's current playlist before each expand and before the load in the
	 * third test.
	 */
	final Playlist list = new Playlist();

	/** Records the manager's broadcasts as "NAME" or "NAME:STATUS". */
	void record(String prefix, String extra) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// STATUS is read under the manager's own extra prefix, so a failed load is
				// recorded as PLAYLIST_NOT_LOADED:NOT_FOUND or :STALE.
				String status = intent.getStringExtra(extra + "STATUS");
				seen.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	/**
	 * Waits up to 10 s for at least count records, then settles 200 ms so any extra broadcast also
	 * shows up in the comparison. It returns a copy and empties the shared list.
	 */
	List<String> await(int count) {
		AppHost.runUntil(() -> seen.size() >= count, 10000);
		AppHost.settle(200);
		List<String> copy = new ArrayList<>(seen);
		seen.clear();
		return copy;
	}

	/**
	 * Reads the screen's RecyclerView rows as title|uri|description, so playlists can be compared
	 * as shown.
	 */
	static List<String> items(Radio184720 radio) {
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			AudioItem item = adapter.getItem(i);
			items.add(item.title + "|" + item.uri + "|" + item.description);
		}
		return items;
	}

	@Test
	public void radioStartLoadsOrExpandsAndSaves() throws Exception {
		AppHost.install();
		// Serves the stream and sample tracks that the Radio184720 resources point to.
		station.StationServer.ensureRunning();
		record(RADIO, RADIO_EXTRA);
		ActivityController<Radio184720> first = Robolectric.buildActivity(Radio184720.class).setup();
		// On the first start no file exists, so loading fails with NOT_FOUND, and the resource
		// tracks are expanded and saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), await(3));
		List<String> expanded = items(first.get());
		// The .pls track is replaced in place by its one entry, which keeps the track's description.
		assertEquals(4, expanded.size());
		assertEquals("Station One|http://localhost:18472/stream|The stations of a playlist file", expanded.get(1));
		first.pause().stop().destroy();
		// Closing the screen brings one more broadcast, which is taken and dropped so the next
		// start begins with an empty list.
		await(1);

		// A fresh file is loaded as it is, then saved again.
		File file = app.getFileStreamPath(JSON);
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Seeing "Edited" on screen afterwards proves the second start read the file instead of
		// expanding again.
		Files.write(file.toPath(), json.replace("Sample Track", "Edited").getBytes(StandardCharsets.UTF_8));
		ActivityController<Radio184720> second = Robolectric.buildActivity(Radio184720.class).setup();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), await(2));
		assertEquals("Edited|http://localhost:18472/sample.wav|A track to download", items(second.get()).get(2));
		second.pause().stop().destroy();
		await(1);

		// A file older than Radio's one day is stale and expanded again.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
		ActivityController<Radio184720> third = Robolectric.buildActivity(Radio184720.class).setup();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), await(3));
		// The new expansion matches the first one, so the edit is gone.
		assertEquals(expanded, items(third.get()));
		third.pause().stop().destroy();
	}

	/**
	 * Builds an Audio523053 manager action with the FILENAME extra, which stays null when null is
	 * passed.
	 */
	Intent audio(String action, String filename) {
		Intent intent = new Intent(AUDIO + "action." + action, null, app, Audio523053_PlaylistManager.class);
		return intent.putExtra(AUDIO_EXTRA + "FILENAME", filename);
	}

	/**
	 * Sets list as the manager's current playlist, then builds an EXPAND of the given resource
	 * arrays into Audio523053_playlist.json. SAVE_AFTER_EXPANDING is on, which is why
	 * PLAYLIST_SAVED follows.
	 */
	Intent expand(int files, int titles, int descriptions, int types) {
		Audio523053_PlaylistManager.setCurrentPlaylist(list);
		return audio("EXPAND", "Audio523053_playlist.json").putExtra(AUDIO_EXTRA + "FILES_RES_ID", files)
			.putExtra(AUDIO_EXTRA + "TITLES_RES_ID", titles).putExtra(AUDIO_EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
			.putExtra(AUDIO_EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(AUDIO_EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	List<String> run(Intent intent, int count) {
		app.startService(intent);
		return await(count);
	}

	@Test
	public void cancelBreaksOffARunningExpansion() throws Exception {
		AppHost.install();
		// Playlist files come through a proxy that answers after 5 s.
		Semaphore asked = new Semaphore(0);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.createContext("/", exchange -> {
			asked.release();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("[playlist]\nFile1=http://localhost:18472/stream\n".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		slow.start();
		ProxySelector proxies = ProxySelector.getDefault();
		// Routes every URI through the slow server as an HTTP proxy, so any playlist file fetched
		// during expansion waits there. The finally block restores the previous selector.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, slow.getAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			record(AUDIO, AUDIO_EXTRA);
			app.startService(expand(R.array.Radio184720_track_files, R.array.Radio184720_track_titles,
				R.array.Radio184720_track_descriptions, R.array.Radio184720_track_types));
			// The cancel is sent only once the expansion is known to be waiting on the proxy.
			AppHost.runUntil(asked::tryAcquire, 10000);
			assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(audio("CANCEL", null), 1));

			record(RADIO, RADIO_EXTRA);
			ActivityController<Radio184720> radio = Robolectric.buildActivity(Radio184720.class).setup();
			AppHost.runUntil(asked::tryAcquire, 10000);
			// The cancel must end the expansion in under 3 s, before the proxy's 5 s wait runs
			// out, so it has to break off the running fetch.
			long start = System.currentTimeMillis();
			app.startService(new Intent(RADIO + "action.CANCEL", null, app, Radio184720_PlaylistManager.class));
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_EXPANDING"), await(2));
			assertTrue(System.currentTimeMillis() - start < 3000);
			// A cancelled expansion leaves no saved JSON file.
			assertFalse(app.getFileStreamPath(JSON).exists());
			radio.pause().stop().destroy();
		} finally {
			ProxySelector.setDefault(proxies);
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void audioManagerActionsAndTheAgeCheck() {
		AppHost.install();
		record(AUDIO, AUDIO_EXTRA);
		list.title = "Audio";
		// Each manager hands AudioService, whose queue is the playlist it expands, the expanded one.
		list.id = "Audio";
		AudioService audio = AppHost.service(AudioService.class);
		// The service holds list, so the expanded three-track playlist is expected to reach it.
		audio.setPlaylist(list);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(R.array.Audio523053_track_files,
			R.array.Audio523053_track_titles, R.array.Audio523053_track_descriptions, R.array.Audio523053_track_types), 2));
		assertEquals(3, audio.getPlaylist().size());
		// The service and the radio manager now share a playlist with id "Radio". Expanding the
		// Audio523053 arrays through the radio manager without SAVE_AFTER_EXPANDING gives
		// PLAYLIST_EXPANDED only, and the service again holds 3 tracks.
		Playlist radioList = new Playlist();
		radioList.id = "Radio";
		audio.setPlaylist(radioList);
		Radio184720_PlaylistManager.setCurrentPlaylist(radioList);
		record(RADIO, RADIO_EXTRA);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(new Intent(RADIO + "action.EXPAND", null, app, Radio184720_PlaylistManager.class)
			.putExtra(RADIO_EXTRA + "FILES_RES_ID", R.array.Audio523053_track_files).putExtra(RADIO_EXTRA + "TITLES_RES_ID", R.array.Audio523053_track_titles)
			.putExtra(RADIO_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio523053_track_descriptions)
			.putExtra(RADIO_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio523053_track_types), 1));
		assertEquals(3, audio.getPlaylist().size());
		Audio523053_PlaylistManager.setCurrentPlaylist(list);
		// Loading the saved file replaces the manager's current playlist: title "Audio", 3 tracks,
		// and "sample.wav" at index 1.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(audio("LOAD", "Audio523053_playlist.json"), 1));
		Playlist loaded = Audio523053_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio 3 sample.wav", loaded.title + " " + loaded.size() + " " + loaded.getUri(1));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(audio("SAVE", "copy.json"), 1));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(audio("LOAD", "none.json"), 1));

		// The age check: fresh up to the limit, stale past it or in the future; 0 is no limit.
		File file = app.getFileStreamPath("copy.json");
		long hour = 3600 * 1000L;
		// Each pair is {file time offset from now, MAX_AGE_MILLISECS}. A file one minute inside an
		// hour is fresh, one minute past an hour is stale, and one minute in the future is stale.
		// A file 100 hours old loads with a limit of 0.
		long[][] cases = { { -hour + 60000, hour }, { -hour - 60000, hour }, { 60000, hour }, { -100 * hour, 0 } };
		List<String> results = new ArrayList<>();
		for (long[] c : cases) {
			assertTrue(file.setLastModified(System.currentTimeMillis() + c[0]));
			results.addAll(run(audio("LOAD", "copy.json").putExtra(AUDIO_EXTRA + "MAX_AGE_MILLISECS", c[1]), 1));
		}
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE",
			"PLAYLIST_LOADED"), results);
	}
}
