package com.dalvitix.dev27.drmylesmunroe;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: to be written for real. */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
