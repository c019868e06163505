/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.dalvitix.dev27.drmylesmunroe;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {

	TrackInfoUnavailableRunnable(Audio523053 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio523053 outer;
}
