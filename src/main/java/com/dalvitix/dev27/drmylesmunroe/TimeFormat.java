package com.dalvitix.dev27.drmylesmunroe;

import java.util.Locale;

/** Shows a playing time: "m:ss", and "h:mm:ss" from an hour on. */
public final class TimeFormat {

	private TimeFormat() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
