package com.dalvitix.dev27.drmylesmunroe;

/** Receives a track's tags once they are read. */
public interface MetadataListener {

	void onMediaMetadataLoaded(MediaMetadata metadata);
}
