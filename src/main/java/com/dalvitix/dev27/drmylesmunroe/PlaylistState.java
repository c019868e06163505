package com.dalvitix.dev27.drmylesmunroe;

/**
 * The loading, expanding and saving states of a playlist manager. They are stored and broadcast
 * by name.
 */
public enum PlaylistState {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
