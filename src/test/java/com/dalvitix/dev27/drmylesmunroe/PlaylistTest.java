package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist's rules: moving between tracks, its JSON file and expanding playlist files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final Application app = RuntimeEnvironment.getApplication();

	static Playlist three() {
		Playlist p = new Playlist();
		p.items.addAll(Playlist.tracks(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" }, new String[0], new String[0]));
		return p;
	}

	@Test
	public void nextAndPreviousFollowTheModes() {
		Playlist p = three();
		assertEquals("a", p.next(Playlist.Trigger.MANUAL).uri);
		p.setCurrentIndex(2);
		assertNull(p.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		assertEquals("b", p.previous().uri);
		p.setCurrentIndex(0);
		assertEquals("a", p.previous().uri);

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals("c", p.previous().uri);
		assertEquals("a", p.next(Playlist.Trigger.AUTOMATIC).uri);

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals("a", p.next(Playlist.Trigger.AUTOMATIC).uri);
		assertEquals("b", p.next(Playlist.Trigger.MANUAL).uri);
		p.advanceMode = Playlist.AdvanceMode.MANUAL;
		assertNull(p.next(Playlist.Trigger.AUTOMATIC));

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<String> picked = new HashSet<>();
		for (int i = 0; i < 100; i++) {
			p.setCurrentIndex(1);
			picked.add(p.next(Playlist.Trigger.MANUAL).uri);
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList("a", "c")), picked);
	}

	@Test
	public void fileKeepsEveryFieldAsJson() throws Exception {
		Playlist p = three();
		p.id = "id";
		p.title = "T";
		p.description = "D";
		p.creator = "C";
		p.info = "I";
		p.assetFolder = "audio";
		p.ownerClassName = "O";
		p.advanceMode = Playlist.AdvanceMode.MANUAL;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		AudioItem b = p.getItem(1);
		b.album = "Al";
		b.artist = "Ar";
		b.year = "1999";
		b.type = AudioItem.Type.STREAM;
		new Playlist.PlaylistFile(p).save(app, "p.json");
		java.io.File file = app.getFileStreamPath("p.json");
		assertEquals(3, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
			.getJSONArray("items").length());

		Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
		loader.load(app, "p.json");
		assertFalse(loader.hasError());
		assertEquals(file.lastModified(), loader.timestamp);
		Playlist q = loader.buildPlaylist(app);
		assertArrayEquals(new Object[] { "id", "T", "D", null, "C", "I", "audio", "O", Playlist.AdvanceMode.MANUAL,
			Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, 3, 1 },
			new Object[] { q.id, q.title, q.description, q.image, q.creator, q.info, q.assetFolder, q.ownerClassName,
				q.advanceMode, q.shuffleMode, q.repeatMode, q.size(), q.getCurrentIndex() });
		AudioItem c = q.getItem(1);
		assertArrayEquals(new Object[] { "b", "B", "", "Al", "Ar", "1999", AudioItem.Type.STREAM },
			new Object[] { c.uri, c.title, c.description, c.album, c.artist, c.year, c.type });

		// Failures: a missing file, a file that is no playlist, a cancelled load and save.
		Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
		assertThrows(FileNotFoundException.class, () -> missing.load(app, "none.json"));
		assertTrue(missing.hasError());
		Files.write(file.toPath(), "{\"id\":1}".getBytes(StandardCharsets.UTF_8));
		IOException bad = assertThrows(IOException.class, () -> new Playlist.PlaylistFile().load(app, "p.json"));
		assertFalse(bad instanceof FileNotFoundException);
		Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile(p);
		cancelled.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		assertThrows(IOException.class, () -> cancelled.save(app, "p.json"));
		assertFalse(cancelled.hasError());
		assertEquals("{\"id\":1}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void builderReplacesPlaylistFilesByTheirEntries() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = path.equals("/a.pls") ? "[playlist]\r\nFile2=http://x/2\r\nTitle1=One\r\nFile1=http://x/1\r\nNumberOfEntries=2\r\n"
				: path.equals("/b.m3u") ? "#EXTM3U\n#EXTINF:-1,Bee\nhttp://x/b1\n\nhttp://x/b2\n" : null;
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "T");
			builder.creator = "C";
			builder.addTracks(new String[] { base + "/a.pls", base + "/gone.pls", base + "/b.m3u", "c.pls" },
				new String[] { "A", "G", "B", "Asset" }, new String[] { "dA", "dG", "dB", "dC" },
				new String[] { "stream", "stream", "file", "asset" });
			assertTrue(builder.isPending());
			Playlist p = builder.build();
			assertFalse(builder.isPending() || builder.isRunning());
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < p.size(); i++) {
				AudioItem item = p.getItem(i);
				items.append(item.uri + " " + item.title + " " + item.description + " " + item.type + ";");
			}
			assertEquals("http://x/1 One dA STREAM;http://x/2 A dA STREAM;http://x/b1 Bee dB FILE;http://x/b2 B dB FILE;"
				+ "c.pls Asset dC ASSET;", items.toString());
			assertEquals("T C", p.title + " " + p.creator);

			// Nothing left to play, or cancelled: no playlist.
			assertNull(new Playlist.PlaylistBuilder("id", "T").addTracks(new String[] { base + "/gone.m3u" },
				new String[] { "G" }, new String[0], new String[0]).build());
			Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "T")
				.addTracks(new String[] { "a" }, new String[] { "A" }, new String[0], new String[0]);
			cancelled.cancel();
			assertNull(cancelled.build());
			assertTrue(cancelled.isCancelled());
		} finally {
			server.stop(0);
		}
	}
}
