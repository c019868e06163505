package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and the modes that decide which track comes
 * next. PlaylistBuilder makes one from the playlist arrays, fetching playlist files, and
 * PlaylistFile keeps one as JSON in the app's files.
 */
public class Playlist {

	/** Whether the end of a track moves on by itself. */
	public enum AdvanceMode { AUTOMATIC, MANUAL }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** What asks for the next track: the end of a track, or the listener. */
	public enum Trigger { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

	public String id;
	public String title;
	public String description;
	public String image;
	public String creator;
	public String info;
	/** The assets folder that asset tracks are named in; empty for the top folder. */
	public String assetFolder = "";
	public String ownerClassName;
	public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;

	final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	/** True when a track of the arrays is a playlist file (.pls, .m3u) to fetch and expand. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			String type = i < types.length ? types[i] : null;
			if (AudioItem.Type.fromName(type) != AudioItem.Type.ASSET && isPlaylistFile(files[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean isPlaylistFile(String uri) {
		String path = Uri.parse(uri).getPath();
		path = path == null ? "" : path.toLowerCase(Locale.US);
		return path.endsWith(".pls") || path.endsWith(".m3u");
	}

	/**
	 * Marks the start of a queue sync. A playlist keeps nothing between syncs, so there is
	 * nothing to prepare.
	 */
	public static void beginSync() {
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	/** The same playlist, perhaps another copy of it: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves to the next track by the modes and returns it, or returns null and stays where it is
	 * when there is none: at the end with repeat off, or when the end of a track is not to
	 * advance. The end of a track repeats it when repeating one track; shuffle picks another
	 * track at random.
	 */
	public AudioItem next(Trigger trigger) {
		if (items.isEmpty()) {
			return null;
		}
		if (trigger == Trigger.AUTOMATIC) {
			if (advanceMode == AdvanceMode.MANUAL) {
				return null;
			}
			if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
				return getCurrentItem();
			}
		}
		int index;
		if (shuffleMode == ShuffleMode.SHUFFLE && !isValidIndex(currentIndex)) {
			index = random.nextInt(items.size());
		} else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			// Any track but the current one.
			index = random.nextInt(items.size() - 1);
			if (index >= currentIndex) {
				index++;
			}
		} else if (currentIndex + 1 < items.size()) {
			index = currentIndex + 1;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			index = 0;
		} else {
			return null;
		}
		currentIndex = index;
		return getCurrentItem();
	}

	/** Moves to the previous track; from the first one to the last when repeating all. */
	public AudioItem previous() {
		if (items.isEmpty()) {
			return null;
		}
		if (currentIndex > 0) {
			currentIndex = Math.min(currentIndex, items.size()) - 1;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
		return getCurrentItem();
	}

	static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> tracks = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
				i < descriptions.length ? descriptions[i] : "",
				AudioItem.Type.fromName(i < types.length ? types[i] : null)));
		}
		return tracks;
	}

	/** Builds a playlist straight from the playlist arrays, with no fetching. */
	public static class Builder {
		public String id;
		public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private final List<AudioItem> tracks = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			tracks.addAll(tracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)));
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.advanceMode = advanceMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.items.addAll(tracks);
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the playlist arrays, replacing each track that is a playlist file
	 * (.pls, .m3u, not an asset) by the entries fetched from it. An entry keeps the track's
	 * description and type, and its title unless the file names one. A fetch that fails leaves
	 * nothing of its track; build() gives null when no track is left or when cancelled, which the
	 * managers report as ERROR_EXPANDING or CANCELLED_EXPANDING. cancel() may come from any thread.
	 */
	public static class PlaylistBuilder {
		private static final int TIMEOUT_MILLIS = 15000;
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

		public String description;
		public String image;
		public String creator;
		public String info;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			tracks.addAll(tracks(files, titles, descriptions, types));
			return this;
		}

		public Playlist build() {
			pending = false;
			running = true;
			try {
				Playlist playlist = new Playlist();
				playlist.id = id;
				playlist.title = title;
				playlist.description = description;
				playlist.image = image;
				playlist.creator = creator;
				playlist.info = info;
				for (AudioItem track : tracks) {
					if (cancelled) {
						return null;
					}
					if (track.isAsset() || !isPlaylistFile(track.uri)) {
						playlist.items.add(track);
						continue;
					}
					try {
						for (String[] entry : parse(fetch(track.uri))) {
							String name = entry[1] != null && !entry[1].isEmpty() ? entry[1] : track.title;
							playlist.items.add(new AudioItem(entry[0], name, track.description, track.type));
						}
					} catch (IOException e) {
						// The track is left out.
					}
				}
				return cancelled || playlist.items.isEmpty() ? null : playlist;
			} finally {
				running = false;
			}
		}

		private String fetch(String uri) throws IOException {
			HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
			connection = http;
			try {
				if (cancelled) {
					throw new IOException("cancelled");
				}
				http.setConnectTimeout(TIMEOUT_MILLIS);
				http.setReadTimeout(TIMEOUT_MILLIS);
				return read(http.getInputStream());
			} finally {
				connection = null;
				http.disconnect();
			}
		}

		/** The entries of a PLS (FileN/TitleN) or M3U (lines, #EXTINF titles) file: uri, title or null. */
		private static List<String[]> parse(String text) {
			List<String[]> entries = new ArrayList<>();
			String[] lines = text.split("\\r?\\n");
			if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
				TreeMap<Integer, String[]> numbered = new TreeMap<>();
				for (String line : lines) {
					Matcher m = PLS_LINE.matcher(line.trim());
					if (m.matches()) {
						Integer number = Integer.valueOf(m.group(2));
						String[] entry = numbered.get(number);
						if (entry == null) {
							entry = new String[2];
							numbered.put(number, entry);
						}
						entry[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
					}
				}
				for (String[] entry : numbered.values()) {
					if (entry[0] != null) {
						entries.add(entry);
					}
				}
				return entries;
			}
			String title = null;
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					title = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					entries.add(new String[] { line, title });
					title = null;
				}
			}
			return entries;
		}

		/** Stops build() from another thread, breaking off a fetch under way. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection http = connection;
			if (http != null) {
				http.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** True while build() works. */
		public boolean isRunning() {
			return running;
		}

		/** True until build() starts. */
		public boolean isPending() {
			return pending;
		}
	}

	private static String read(InputStream in) throws IOException {
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) != -1; ) {
				text.append(buffer, 0, n);
			}
			return text.toString();
		}
	}

	/**
	 * Keeps a playlist as JSON in the app's files. load() reads one (a missing file throws
	 * FileNotFoundException, any other failure IOException) and sets timestamp to the file's
	 * last-modified time; save() writes one. Every failure is thrown, and hasError() then tells
	 * that the last load or save failed. cancelState may be set from another thread: a cancelled
	 * load stops and returns with isCancelled(); a cancelled save writes nothing and throws, so a
	 * manager does not report it as saved.
	 */
	public static class PlaylistFile {
		public enum CancelState { NONE, CANCELLED }

		public volatile CancelState cancelState = CancelState.NONE;
		public long timestamp;
		private Playlist playlist;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean error;

		public PlaylistFile() { }

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			loading = true;
			try {
				timestamp = context.getFileStreamPath(filename).lastModified();
				String text = read(context.openFileInput(filename));
				if (!isCancelled()) {
					playlist = fromJson(new JSONObject(text));
				}
			} catch (JSONException | IllegalArgumentException e) {
				error = true;
				throw new IOException("not a playlist: " + filename, e);
			} catch (IOException e) {
				error = true;
				throw e;
			} finally {
				loading = false;
			}
		}

		public void save(Context context, String filename) throws IOException {
			saving = true;
			try {
				String text = toJson(playlist).toString();
				if (isCancelled()) {
					throw new IOException("cancelled");
				}
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(text.getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException e) {
				error = true;
				throw new IOException(e);
			} catch (IOException e) {
				error = !isCancelled();
				throw e;
			} finally {
				saving = false;
			}
		}

		/** The playlist that load() read. */
		public Playlist buildPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() { return cancelState == CancelState.CANCELLED; }

		public boolean isLoading() { return loading; }

		public boolean isSaving() { return saving; }

		public boolean hasError() { return error; }

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("album", item.album)
					.put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
				.put("description", playlist.description).put("image", playlist.image)
				.put("creator", playlist.creator).put("info", playlist.info)
				.put("assetFolder", playlist.assetFolder).put("ownerClassName", playlist.ownerClassName)
				.put("advanceMode", playlist.advanceMode.name()).put("shuffleMode", playlist.shuffleMode.name())
				.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
				.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = string(json, "id");
			playlist.title = string(json, "title");
			playlist.description = string(json, "description");
			playlist.image = string(json, "image");
			playlist.creator = string(json, "creator");
			playlist.info = string(json, "info");
			playlist.assetFolder = string(json, "assetFolder");
			playlist.ownerClassName = string(json, "ownerClassName");
			playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
					AudioItem.Type.valueOf(o.getString("type")));
				item.album = string(o, "album");
				item.artist = string(o, "artist");
				item.year = string(o, "year");
				playlist.items.add(item);
			}
			playlist.currentIndex = json.getInt("currentIndex");
			return playlist;
		}

		/** A value that was null when saved is missing, and comes back null. */
		private static String string(JSONObject json, String name) throws JSONException {
			return json.isNull(name) ? null : json.getString(name);
		}
	}
}
