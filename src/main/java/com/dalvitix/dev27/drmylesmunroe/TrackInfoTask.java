package com.dalvitix.dev27.drmylesmunroe;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at an http(s) URL or a file path (see TrackInfoLoader.readTags). */
public class TrackInfoTask extends TrackInfoLoader<String> {

	private final TrackInfoLoader.Listener listener;

	public TrackInfoTask(TrackInfoLoader.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... uris) {
		final String uri = uris[0];
		readTags(listener, new Source() {
			@Override
			public void setTo(MediaMetadataRetriever retriever) {
				if (uri.startsWith("http://") || uri.startsWith("https://")) {
					retriever.setDataSource(uri, new HashMap<String, String>());
				} else {
					retriever.setDataSource(uri);
				}
			}
		});
		return null;
	}
}
