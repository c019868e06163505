package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public class ShoutcastMetadata {

	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

	public int currentListeners;
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	public String getSongTitle() {
		return songTitle;
	}

	public static ShoutcastMetadata empty() {
		return EMPTY;
	}
}
