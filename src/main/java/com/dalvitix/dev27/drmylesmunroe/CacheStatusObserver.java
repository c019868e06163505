package com.dalvitix.dev27.drmylesmunroe;

/** Something that follows the download states of cached items. */
public interface CacheStatusObserver {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
