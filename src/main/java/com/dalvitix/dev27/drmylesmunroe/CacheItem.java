package com.dalvitix.dev27.drmylesmunroe;

/**
 * What the cache knows of one track: its state, whether its download is complete, the local file
 * it was downloaded to (fileName holds that file's full path) and the saved playback progress.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String fileName = "";
	public int progress;

	/** A fresh item for a key the cache does not track. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
