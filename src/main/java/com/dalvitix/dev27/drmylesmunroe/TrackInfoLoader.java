package com.dalvitix.dev27.drmylesmunroe;

import android.os.AsyncTask;

/** SKELETON: to be written for real. */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, Void> {

	public interface Listener {
		void onTrackInfoLoaded(String title, String album, String artist, String year);
	}
}
