package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public class TrackInfoTask extends TrackInfoLoader<String> {

	public TrackInfoTask(TrackInfoLoader.Listener listener) {
	}

	@Override
	protected Void doInBackground(String... uris) {
		return null;
	}
}
