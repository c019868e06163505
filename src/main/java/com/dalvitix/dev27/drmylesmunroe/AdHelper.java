package com.dalvitix.dev27.drmylesmunroe;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded, so the ad layout
 * stays empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadBanner(Activity activity, LinearLayout adLayout) {
	}

	public static void reset() {
	}
}
