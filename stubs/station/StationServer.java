package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the radio stations' Shoutcast server: a small working server for the tests and the
 * app's start, on 127.0.0.1 only. {@code /stream} streams a PCM WAV file (looped, at its own rate)
 * to every listener until it disconnects, {@code /7.html} is the Shoutcast status page built from
 * the live listener counts, the file's bitrate and the current song title, and any other path is
 * a file from its folders (the playlist station.pls, sample.wav).
 * Run alone: {@code java -cp target/test-classes station.StationServer [song title]}.
 */
public final class StationServer {

	public static final int PORT = 18472;
	/** Where the running server is kept for a StationServer loaded by another class loader. */
	private static final String KEY = "station.StationServer.running";
	private static StationServer running;

	private final HttpServer server;
	private final byte[] audio;
	private final int dataStart;
	private final int byteRate;
	private final Path[] folders;
	private final Set<String> addresses = ConcurrentHashMap.newKeySet();
	private int listeners;
	private int peak;
	private final int maxListeners = 32;
	private volatile String songTitle;

	public StationServer(int port, File audioFile, File... folders) throws IOException {
		audio = Files.readAllBytes(audioFile.toPath());
		int rate = 0;
		int start = audio.length;
		for (int i = 12; i + 8 <= audio.length; i += 8 + le(i + 4) + (le(i + 4) & 1)) {
			String id = new String(audio, i, 4, StandardCharsets.US_ASCII);
			if (id.equals("fmt ")) {
				rate = le(i + 16);
			} else if (id.equals("data")) {
				start = i + 8;
				break;
			}
		}
		if (rate <= 0 || start >= audio.length) {
			throw new IOException("not a PCM WAV file: " + audioFile);
		}
		byteRate = rate;
		dataStart = start;
		String name = audioFile.getName();
		songTitle = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		this.folders = new Path[folders.length];
		for (int i = 0; i < folders.length; i++) {
			this.folders[i] = folders[i].toPath().toAbsolutePath().normalize();
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "station-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
	}

	/** Starts one server with the defaults on 127.0.0.1:18472 (once per JVM and class loader). */
	public static synchronized StationServer ensureRunning() {
		if (running == null || System.getProperties().get(KEY) != running.server) {
			Object other = System.getProperties().get(KEY);
			if (other instanceof HttpServer) {
				((HttpServer) other).stop(0);
			}
			running = startDefault(System.currentTimeMillis() + 180000);
			System.getProperties().put(KEY, running.server);
		}
		return running;
	}

	/** Another JVM on this machine (a test run in another checkout) may hold the port a while. */
	private static StationServer startDefault(long deadline) {
		while (true) {
			try {
				return new StationServer(PORT, new File("src/main/assets/sample.wav"),
					new File("stubs/station"), new File("src/main/assets")).start();
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw new IllegalStateException(e);
				}
				try {
					Thread.sleep(250);
				} catch (InterruptedException i) {
					throw new IllegalStateException(i);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public StationServer start() {
		server.start();
		return this;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	private int getBitrate() {
		return byteRate * 8 / 1000;
	}

	private synchronized String statusLine() {
		return listeners + ",1," + peak + "," + maxListeners + ","
			+ addresses.size() + "," + getBitrate() + "," + songTitle;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				for (Path folder : folders) {
					Path file = folder.resolve(path.substring(1)).normalize();
					if (file.startsWith(folder) && Files.isRegularFile(file)) {
						send(exchange, type(file.toString()), Files.readAllBytes(file));
						return;
					}
				}
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (listeners >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			listeners++;
			peak = Math.max(peak, listeners);
			addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(getBitrate()));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(audio, 0, dataStart);
			int chunk = Math.max(1, byteRate / 10);
			for (int at = dataStart; ; at = at >= audio.length ? dataStart : at) {
				int n = Math.min(chunk, audio.length - at);
				out.write(audio, at, n);
				out.flush();
				at += n;
				Thread.sleep(100L * n / chunk);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String type(String name) {
		return name.endsWith(".pls") ? "audio/x-scpls" : name.endsWith(".wav") ? "audio/x-wav"
			: name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
	}

	private int le(int at) {
		return (audio[at] & 0xff) | (audio[at + 1] & 0xff) << 8 | (audio[at + 2] & 0xff) << 16 | (audio[at + 3] & 0xff) << 24;
	}

	public static void main(String[] args) {
		StationServer station = ensureRunning();
		if (args.length > 0) {
			station.setSongTitle(String.join(" ", args));
		}
		System.out.println("Station server on http://localhost:" + PORT + "/ (stream, 7.html, station.pls, sample.wav)");
	}
}
