package com.dalvitix.dev27.drmylesmunroe;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: events are only written to the
 * log.
 */
public final class Analytics {

	private Analytics() {
	}

	public static void trackEvent(String category, String action, String label) {
		Log.d("Analytics", category + "/" + action + "/" + label);
	}

	public static void logEvent(String category, String action, String label) {
		Log.d("Analytics", category + "/" + action + "/" + label);
	}
}
