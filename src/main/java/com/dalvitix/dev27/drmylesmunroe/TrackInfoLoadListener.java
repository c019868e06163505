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
		// Only a SHORT or MALFORMED page keeps its HTML in lastBadHtml. Other errors are dropped.
		if (responseCode == ShoutcastMetadata.SHORT || responseCode == ShoutcastMetadata.MALFORMED) {
			outer.lastBadHtml = html;
		}
	}

	private final Audio523053 outer;
	private final AudioItem audioItem;
}
