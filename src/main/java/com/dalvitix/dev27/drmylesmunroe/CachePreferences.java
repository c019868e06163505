package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public final class CachePreferences {

	private CachePreferences() {
	}

	public static boolean isCacheAvailable() {
		return false;
	}

	public static boolean isAutoCacheEnabled() {
		return false;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
