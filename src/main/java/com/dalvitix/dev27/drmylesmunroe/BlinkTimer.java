package com.dalvitix.dev27.drmylesmunroe;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second while started, to blink a view. */
public class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable blink) {
		tick = new Runnable() {
			@Override
			public void run() {
				blink.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts blinking; a timer already running starts its half second again. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
