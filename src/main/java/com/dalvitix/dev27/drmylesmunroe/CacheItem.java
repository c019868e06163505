package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
