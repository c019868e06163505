package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;

import java.io.IOException;

/** SKELETON: to be written for real. */
public class Playlist {

	public enum AdvanceMode { AUTOMATIC, MANUAL }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum Trigger { MANUAL, AUTOMATIC }

	public String id;
	public String title;
	public String description;
	public String image;
	public String creator;
	public String info;
	public String assetFolder;
	public String ownerClassName;
	public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;

	public static boolean isExpandable(Context context, int typesResId, int filesResId) { return false; }

	public static void beginSync() { }

	public AudioItem getItem(int index) { return null; }

	public int size() { return 0; }

	public int getCurrentIndex() { return -1; }

	public void setCurrentIndex(int index) { }

	public AudioItem getCurrentItem() { return null; }

	public boolean isValidIndex(int index) { return false; }

	public boolean isCurrentIndex(int index) { return false; }

	public boolean isSamePlaylist(Playlist other) { return false; }

	public boolean isSameInstance(Object other) { return this == other; }

	public int indexOf(AudioItem item) { return -1; }

	public int indexOfUri(String uri) { return -1; }

	public String getUri(int index) { return null; }

	public AudioItem next(Trigger trigger) { return null; }

	public AudioItem previous() { return null; }

	public static class Builder {
		public String id;
		public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		public Builder(Context context) { }

		public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { return this; }

		public Playlist build() { return new Playlist(); }
	}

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
