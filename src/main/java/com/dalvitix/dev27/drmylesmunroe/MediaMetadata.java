package com.dalvitix.dev27.drmylesmunroe;

/** A track's tags, as TrackInfoMetadataListener shows them. */
public class MediaMetadata {

	public final String artist;
	public final String album;
	public final String year;

	public MediaMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
