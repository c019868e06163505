package com.dalvitix.dev27.drmylesmunroe;

import android.os.Environment;

/**
 * The download cache's settings. There is no settings screen, so the two options are fixed:
 * auto caching is on (a finished download stays in the cache while its file exists) and auto
 * downloading is off (a track left queued is downloaded only when asked for again).
 */
public final class CachePreferences {

	private CachePreferences() {
	}

	/** Downloads go to external storage, so the cache is there only while it is mounted. */
	public static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
