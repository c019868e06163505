package com.dalvitix.dev27.drmylesmunroe;

final class TrackInfoLoadListener implements MetadataTask.LoadListener {

	TrackInfoLoadListener(Audio523053 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onShoutcastMetadataLoaded(ShoutcastMetadata metadata) {
		outer.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onLoadError(String html, int responseCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are dropped.
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadHtml = html;
		}
	}

	private final Audio523053 outer;
	private final AudioItem audioItem;
}
