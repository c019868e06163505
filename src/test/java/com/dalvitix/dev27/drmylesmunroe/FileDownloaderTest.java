/*
 * Runs FileDownloader and AudioCacheService against a local HttpServer whose /slow paths stop
 * halfway through the body until the test releases a latch, so a cancel can arrive while a
 * download is in flight. listen collects the downloader's broadcasts, and outcome reduces them to
 * the names of their end results as a space-separated string that each case compares. The second
 * test checks that AudioCacheService records a finished download in the cache file that was
 * current when the download began. It also checks that the service fires the given PendingIntent
 * once and reports a failure with the downloader's message and the URL.
 */
package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.PendingIntent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Prefix of the app's action and extra names, used to build the downloader's broadcast, action
	 * and extra strings.
	 */
	static final String X = "com.dalvitix.dev27.drmylesmunroe.";
	/**
	 * 20000 zero bytes served as every response body. The first half is sent at once and the
	 * second half after any /slow wait.
	 */
	final byte[] body = new byte[20000];
	/**
	 * Counts the requests that reach the server, so a case can show that no request was made.
	 */
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * Each slow case sets fresh latches before its download: started opens once the server has
	 * sent the first half, and release lets it send the rest. They are volatile because the
	 * server's threads read them.
	 */
	volatile CountDownLatch started, release;
	HttpServer server;
	final List<Intent> heard = new ArrayList<>();
	final Context app = RuntimeEnvironment.getApplication();

	/** A server on 127.0.0.1: /page is HTML, /slow* holds half its body until released, any other path is audio. */
	String serve() throws Exception {
		// Port 0 lets the system choose a free port, which the returned base URL carries.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a new request be served while a /slow handler is still blocked on
		// release.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
			// The full length is declared up front, so a download broken off after the first half
			// is short of it.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, body.length / 2);
			out.flush();
			// release.await has no timeout, which is why stop() counts release down to free any
			// handler still waiting.
			if (path.startsWith("/slow")) {
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			out.write(body, body.length / 2, body.length / 2);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		if (server != null) {
			release.countDown();
			// Counting release down first keeps handler threads from staying blocked. stop(0) then
			// closes the server without delay.
			server.stop(0);
		}
	}

	void listen() {
		IntentFilter filter = new IntentFilter();
		// The filter carries CATEGORY_DEFAULT so that broadcasts carrying that category still
		// match it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "CANCELLED", "PROGRESS"}) {
			filter.addAction(X + "FileDownloader.broadcast." + a);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/**
	 * Starts one download with overwrite off, the given timestamp and text/html listed as
	 * unacceptable, so the /page response is refused.
	 */
	Intent download(String url, File to, long timestamp) {
		Intent intent = new Intent(app, FileDownloader.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, to.getPath())
				.putExtra(AudioCacheService.EXTRA_OVERWRITE, false)
				.putExtra(X + "extra.TIMESTAMP", timestamp);
		ArrayList<String> html = new ArrayList<>();
		html.add("text/html");
		intent.putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES", html);
		app.startService(intent);
		return intent;
	}

	/**
	 * The cases show that a cancel stamped earlier than the running download (150 against 200) is
	 * ignored, while an equal stamp (300 against 300) stops it.
	 */
	void cancel(String url, long timestamp) {
		app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url).putExtra(X + "extra.TIMESTAMP", timestamp));
	}

	/** Waits for a broadcast that ends a download, then names all those heard (DOWNLOADING/PROGRESS left out). */
	String outcome() {
		// Waits up to 10 s for the first end result, then settles 300 ms so a later result, such
		// as an error after a cancel, is also caught. It then clears the list for the next case.
		AppHost.runUntil(() -> !ends().isEmpty(), 10000);
		AppHost.settle(300);
		String result = ends();
		heard.clear();
		return result;
	}

	/**
	 * Keeps the last dotted part of each action, drops DOWNLOADING and PROGRESS, and joins the
	 * rest with single spaces, for example "CANCELLED DOWNLOADED".
	 */
	String ends() {
		StringBuilder s = new StringBuilder();
		for (Intent i : heard) {
			String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
			if (!a.equals("DOWNLOADING") && !a.equals("PROGRESS")) {
				s.append(s.length() > 0 ? " " : "").append(a);
			}
		}
		return s.toString();
	}

	@Test
	public void followsItsRules() throws Exception {
		AppHost.install();
		String base = serve();
		listen();
		File dir = Files.createTempDirectory("dl").toFile();

		// An existing file without overwrite is answered as downloaded, with no request made.
		File existing = new File(dir, "old.wav");
		// Three bytes stand for an old file, so a length still at 3 shows it was not rewritten.
		Files.write(existing.toPath(), new byte[] {1, 2, 3});
		download(base + "/a.wav", existing, 0);
		assertEquals("DOWNLOADED", outcome());
		assertEquals(0, hits.get());
		assertEquals(3, existing.length());

		// An unacceptable content type is an error and leaves no file.
		File page = new File(dir, "page.wav");
		download(base + "/page", page, 0);
		assertEquals("ERROR", outcome());
		assertFalse(page.exists());

		// A cancel stamped before the running download is ignored: it completes, with no error
		// after.
		started = new CountDownLatch(1);
		release = new CountDownLatch(1);
		File slow = new File(dir, "slow.wav");
		download(base + "/slow.wav", slow, 200);
		// Waits until the server has sent half of slow.wav, so the cancel arrives while the
		// download runs.
		AppHost.runUntil(() -> started.getCount() == 0, 10000);
		cancel(base + "/slow.wav", 150);
		// One step lets the service handle the cancel before the server is released.
		AppHost.step();
		release.countDown();
		assertEquals("DOWNLOADED", outcome());
		assertEquals(body.length, slow.length());

		// A current cancel stops it, once, and deletes the partial file; the download queued
		// behind it still runs.
		started = new CountDownLatch(1);
		release = new CountDownLatch(1);
		File slow2 = new File(dir, "slow2.wav"), queued = new File(dir, "queued.wav");
		download(base + "/slow.wav", slow2, 300);
		AppHost.runUntil(() -> started.getCount() == 0, 10000);
		download(base + "/b.wav", queued, 0);
		cancel(base + "/slow.wav", 300);
		AppHost.step();
		release.countDown();
		// Waits for both end results, the cancel and the queued download. outcome alone would
		// return after the first one.
		AppHost.runUntil(() -> ends().split(" ").length == 2, 10000);
		assertEquals("CANCELLED DOWNLOADED", outcome());
		assertFalse(slow2.exists());
		assertEquals(body.length, queued.length());

		// A folder target gets the URL's file name.
		download(base + "/a.wav", dir, 0);
		assertEquals("DOWNLOADED", outcome());
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.wav").toPath()));
	}

	@Test
	public void cacheServiceRecordsADownloadInTheCacheFileItStartedFrom() throws Exception {
		AppHost.install();
		String base = serve(), url = base + "/slow.wav";
		started = new CountDownLatch(1);
		release = new CountDownLatch(1);
		AudioCacheService svc = AppHost.service(AudioCacheService.class);
		List<Intent> played = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				played.add(intent);
			}
		}, new IntentFilter("test.PLAY"));
		// The cache file current when the download begins. Switching to d.dat while it runs checks
		// that the record still goes to c.dat.
		svc.setCurrentCache("c.dat");
		// The PendingIntent broadcasts test.PLAY, which played counts. The test expects it fired
		// exactly once after the download.
		svc.downloadFile(url, false, true, PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
		AppHost.runUntil(() -> started.getCount() == 0, 10000);
		svc.setCurrentCache("d.dat");
		AppHost.settle(200);
		release.countDown();
		// Waits for the service to leave the foreground, taken as the end of its work, then
		// settles 200 ms before reading c.dat.
		AppHost.runUntil(() -> shadowOf(svc).isForegroundStopped(), 10000);
		AppHost.settle(200);
		AudioCacheMap c = AudioCacheLoader.read(app, "c.dat");
		assertTrue(c.isDownloaded(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, c.getState(url));
		assertEquals(body.length, new File(c.getPath(url)).length());
		// d.dat is now the current cache, and it does not hold the URL.
		assertFalse(svc.isCached(url));
		assertEquals(1, played.size());

		// A failed download is reported with the downloader's message and the track's key.
		List<Intent> errors = new ArrayList<>();
		IntentFilter error = new IntentFilter(AudioCacheService.ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, error);
		// /page is served as HTML, so this download is expected to fail with the unacceptable
		// content-type message.
		svc.downloadFile(base + "/page", false, false, null);
		AppHost.runUntil(() -> !errors.isEmpty(), 10000);
		assertEquals("Unacceptable content-type.|" + base + "/page", errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)
				+ "|" + errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
	}
}
