/*
 * Copies one track into the shared media store as a ringtone, notification or alarm sound on a
 * background worker, then makes it that default sound. The intent's extras carry the item, an
 * optional asset folder and the RingtoneManager type, all keyed under PREFIX. The result goes back
 * as a local broadcast, so only receivers registered with LocalBroadcastManager in this process
 * see it.
 */
package com.dalvitix.dev27.drmylesmunroe;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound (RingtoneManager's TYPE_ values 1, 2
 * and 4): copies it (an asset of the playlist's asset folder, a web file or a local file) through
 * the media store into the matching public folder, makes it that default sound and broadcasts
 * RINGTONE_SET, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.sampledev.dev27.drmylesmunroe.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the track is set as the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			String name = item.uri;
			// Only asset names take the folder. For example, folder "tracks" and uri "a.mp3" open
			// "tracks/a.mp3"; a null or empty folder leaves the name as it is.
			if (item.isAsset() && folder != null && !"".equals(folder)) {
				name = folder + "/" + name;
			}
			try (InputStream in = item.isAsset() ? getAssets().open(name)
					: name.startsWith("http://") || name.startsWith("https://")
					? HttpUtils.openConnection(name, "audio/*", null, 30000, 60000).getInputStream()
					: new FileInputStream(Uri.parse(name).getPath())) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(name).getName());
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				// Alarm and notification types get their own folders; any other type value lands
				// in Ringtones.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES);
				// For types 1, 2 and 4 exactly one flag is true; for any other value all three are
				// false.
				values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read returns -1.
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				}
				// This runs after the output stream has closed, so the default sound points at a
				// completely written entry.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			}
			result = new Intent(PREFIX + "RINGTONE_SET");
		} catch (Exception e) {
			// Any exception on the way, from a missing item extra to a failed copy, ends as ERROR
			// carrying e.toString().
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
