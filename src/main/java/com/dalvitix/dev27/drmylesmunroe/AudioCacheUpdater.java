package com.dalvitix.dev27.drmylesmunroe;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being current: marks KEY
 * downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the one registered with
 * AudioCacheService, else the one in the file), writes the file and answers SAVED, CANCELLED (no
 * such cache) or ERROR with the request's extras, the autoplay ones among them. Started with
 * startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

	static final String BROADCAST_SAVED = "com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.broadcast.SAVED";
	static final String BROADCAST_CANCELLED = "com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dalvitix.dev27.drmylesmunroe.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dalvitix.dev27.drmylesmunroe.extra.KEY");
		String path = intent.getStringExtra("com.dalvitix.dev27.drmylesmunroe.extra.PATH");
		String action = BROADCAST_CANCELLED;
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null && filename != null && getFileStreamPath(filename).exists()) {
				map = AudioCacheLoader.read(this, filename);
			}
			if (map != null && key != null) {
				map.setPath(key, path);
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, filename, map);
				action = BROADCAST_SAVED;
			}
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		AudioCacheSaver.reply(this, action, intent);
	}
}
