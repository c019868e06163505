package com.dalvitix.dev27.drmylesmunroe;

import android.os.AsyncTask;

/** SKELETON: to be written for real. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	public FileDeleteTask(DeleteCallback callback) {
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return Boolean.FALSE;
	}
}
