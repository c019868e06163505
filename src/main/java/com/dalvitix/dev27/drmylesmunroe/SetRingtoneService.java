package com.dalvitix.dev27.drmylesmunroe;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: to be written for real. */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
