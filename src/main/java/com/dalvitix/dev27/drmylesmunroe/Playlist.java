package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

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
		return path.endsWith(".pls") || path.endsWith(".m3u") || path.endsWith(".m3u8");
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

	/** SKELETON: to be written for real. */
	public static class PlaylistBuilder {
		public String description;
		public String image;
		public String creator;
		public String info;

		public PlaylistBuilder(String id, String title) { }

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }

		public Playlist build() { return null; }

		public void cancel() { }

		public boolean isCancelled() { return false; }

		public boolean isRunning() { return false; }

		public boolean isPending() { return false; }
	}

	/** SKELETON: to be written for real. */
	public static class PlaylistFile {
		public enum CancelState { NONE, CANCELLED }

		public volatile CancelState cancelState = CancelState.NONE;
		public long timestamp;

		public PlaylistFile() { }

		public PlaylistFile(Playlist playlist) { }

		public void load(Context context, String filename) throws IOException { }

		public void save(Context context, String filename) throws IOException { }

		public Playlist buildPlaylist(Context context) { return null; }

		public boolean isCancelled() { return cancelState == CancelState.CANCELLED; }

		public boolean isLoading() { return false; }

		public boolean isSaving() { return false; }

		public boolean hasError() { return false; }
	}
}
