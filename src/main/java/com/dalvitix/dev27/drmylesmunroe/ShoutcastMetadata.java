package com.dalvitix.dev27.drmylesmunroe;

import java.util.Locale;

/**
 * A Shoutcast station's status as its /7.html page gives it: listener counts, stream status
 * (non-zero = online), bitrate in kbps and the current song title.
 */
public class ShoutcastMetadata {

	/** The load error of a page that came but has no parsable body. */
	static final int MALFORMED = -1;
	/** The load error of a page with too few fields. */
	static final int SHORT = -3;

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

	/** The shared "no metadata" value, compared by reference. */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	/**
	 * Parses a /7.html page, whose body is "current listeners,stream status,peak listeners,max
	 * listeners,unique listeners,bitrate,song title"; the title keeps any commas of its own.
	 */
	static ShoutcastMetadata parse(String html) throws BadPageException {
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			throw new BadPageException(MALFORMED);
		}
		String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
		if (fields.length < 7) {
			throw new BadPageException(SHORT);
		}
		ShoutcastMetadata metadata = new ShoutcastMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.streamStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			throw new BadPageException(MALFORMED);
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}

	/** A /7.html page that parse can't read; code is MALFORMED or SHORT. */
	static final class BadPageException extends Exception {

		final int code;

		BadPageException(int code) {
			super("unreadable 7.html (" + code + ")");
			this.code = code;
		}
	}
}
