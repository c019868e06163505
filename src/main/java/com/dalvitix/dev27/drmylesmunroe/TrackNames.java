package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;

/** The names that the share text falls back to. */
public final class TrackNames {

	private TrackNames() {
	}

	/** The track's title from the Radio screen's list, or the screen's title for no track. */
	public static String getTitle(Context context, int trackIndex) {
		String[] titles = context.getResources().getStringArray(R.array.Radio184720_track_titles);
		if (trackIndex >= 0 && trackIndex < titles.length) {
			return titles[trackIndex];
		}
		return context.getString(R.string.Radio184720_activity_title);
	}
}
