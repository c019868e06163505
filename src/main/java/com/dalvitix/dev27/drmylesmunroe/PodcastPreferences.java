package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;

/** SKELETON: to be written for real. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
