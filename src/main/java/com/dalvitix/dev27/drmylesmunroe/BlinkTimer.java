package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public class BlinkTimer {

	public BlinkTimer(Runnable blink) {
	}

	public void start() {
	}

	public void stop() {
	}
}
