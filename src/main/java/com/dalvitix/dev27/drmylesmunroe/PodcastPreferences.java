package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;
import android.preference.PreferenceManager;

/** The playback settings, kept in the app's default shared preferences. */
public final class PodcastPreferences {

	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The stored player type, by its name; STREAM until one is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
		return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
	}
}
