package com.dalvitix.dev27.drmylesmunroe;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under EXTRA_FILENAME to that file in the app's
 * files, as JSON, and answers SAVED, CANCELLED (no map registered) or ERROR with the request's
 * extras. Started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

	static final String BROADCAST_SAVED = "com.dalvitix.dev27.drmylesmunroe.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_CANCELLED = "com.dalvitix.dev27.drmylesmunroe.AudioCacheSaver.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.dalvitix.dev27.drmylesmunroe.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String action = BROADCAST_CANCELLED;
		if (map != null) {
			try {
				write(this, filename, map);
				action = BROADCAST_SAVED;
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				action = BROADCAST_ERROR;
			}
		}
		reply(this, action, intent);
	}

	/** Puts the service in the foreground with a notification on AudioCacheService's channel. */
	static void startForeground(Service service) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager.getNotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL) == null) {
				manager.createNotificationChannel(new NotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL,
						service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
		}
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL)
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setOngoing(true)
						.build());
	}

	/** Writes the map to a temporary file first, so a failed write leaves the old file whole. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		File temp = new File(file.getPath() + ".tmp");
		byte[] data = map.toJson().getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(temp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file);
		}
	}

	/** Sends the local broadcast with all of the request's extras. */
	static void reply(Context context, String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
