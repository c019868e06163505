/*
 * Fills the track info fields from loaded media metadata plus the AudioItem's title and
 * description, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev27.drmylesmunroe;

final class TrackInfoMetadataListener implements MetadataListener {

	TrackInfoMetadataListener(Audio523053 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMediaMetadataLoaded(MediaMetadata metadata) {
		outer.removeDialog(3);
		outer.loadShoutcastMetadata();
		outer.trackInfoTitle = audioItem.title;
		// Null metadata gives empty artist, album and year, so values left from an earlier track
		// never show.
		if (null != metadata) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		// Every field is set before this call, which builds the message from them.
		outer.setTrackInfoMessage();
		outer.showingTrackInfo = true;
		outer.startToastTimer();
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	private final Audio523053 outer;
	private final AudioItem audioItem;
}
