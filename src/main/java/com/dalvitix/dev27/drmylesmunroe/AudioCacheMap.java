package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CacheStatusObserver.StatusListener statusListener;
	public DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void merge(AudioCacheMap other) { }

	public boolean contains(String key) { return false; }

	public CacheItem getItem(String key) { return CacheItem.empty(); }

	public boolean isDownloaded(String key) { return false; }

	public void setDownloaded(String key, boolean downloaded) { }

	public CacheItem.CacheState getState(String key) { return CacheItem.CacheState.NONE; }

	public void setState(String key, CacheItem.CacheState state) { }

	public String getPath(String key) { return ""; }

	public void setPath(String key, String path) { }

	public String createPath(String key) { return ""; }

	public String getDirectory() { return ""; }

	public void setProgress(String key, int progress) { }
}
