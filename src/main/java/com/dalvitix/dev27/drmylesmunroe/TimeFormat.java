package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public final class TimeFormat {

	private TimeFormat() {
	}

	public static String format(int millis) {
		return "0:00";
	}
}
