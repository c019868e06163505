package com.dalvitix.dev27.drmylesmunroe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files, registers the map with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

	static final String BROADCAST_LOADED = "com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_ERROR = "com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		if (filename == null || filename.length() == 0) {
			return;
		}
		String action;
		try {
			AudioCacheService.registerMap(filename, read(this, filename));
			action = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		AudioCacheSaver.reply(this, action, intent);
	}

	/** The map saved in the named file; FileNotFoundException when there is none. */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		FileInputStream in = new FileInputStream(context.getFileStreamPath(filename));
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				data.write(buffer, 0, count);
			}
			return AudioCacheMap.fromJson(data.toString("UTF-8"));
		} finally {
			in.close();
		}
	}
}
