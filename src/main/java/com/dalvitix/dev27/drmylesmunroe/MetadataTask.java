package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public class MetadataTask extends TrackInfoLoader<String> {

	public interface Listener {
		void onMetadataLoaded(ShoutcastMetadata metadata);
	}

	public interface LoadListener {
		void onShoutcastMetadataLoaded(ShoutcastMetadata metadata);

		void onLoadError(String html, int responseCode);
	}

	public MetadataTask(Listener listener) {
	}

	public MetadataTask(LoadListener loadListener) {
	}

	@Override
	protected Void doInBackground(String... urls) {
		return null;
	}
}
