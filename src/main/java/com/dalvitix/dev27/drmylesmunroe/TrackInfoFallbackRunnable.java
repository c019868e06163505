/*
 * Shows track info built only from the AudioItem's title and description, after clearing artist,
 * album, year and shoutcast fields, in place of dialog 3.
 */
package com.dalvitix.dev27.drmylesmunroe;

final class TrackInfoFallbackRunnable implements Runnable {

	TrackInfoFallbackRunnable(Audio523053 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.loadShoutcastMetadata();
		outer.startToastTimer();
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		// All trackInfo fields are set before setTrackInfoMessage, which builds the message shown
		// in dialog 2.
		outer.setTrackInfoMessage();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final Audio523053 outer;
	private final AudioItem audioItem;
}
