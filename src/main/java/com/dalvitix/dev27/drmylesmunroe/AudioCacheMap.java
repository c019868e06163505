package com.dalvitix.dev27.drmylesmunroe;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: a CacheItem per track URL. Its methods lock the map, so the service's
 * receivers, the cache files' threads and Radio's sync task may share it; getItem hands out the
 * live item, so a caller sees later changes to it. Every state change is reported to
 * statusListener (outside the lock). It is written to and read from JSON by the saver, loader and
 * updater.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CacheStatusObserver.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes in the other map's items; for a key in both, the other's item wins unless only this
	 * one is downloaded. When both are downloaded to different files, this one's file is deleted
	 * and the deletion reported to deleteListener.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		Map<String, String> dropped = new LinkedHashMap<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem item = entry.getValue();
				if (mine != null && mine.downloaded && !item.downloaded) {
					continue;
				}
				if (mine != null && mine.downloaded && !mine.fileName.equals(item.fileName)) {
					dropped.put(entry.getKey(), mine.fileName);
				}
				items.put(entry.getKey(), copy(item));
			}
		}
		for (Map.Entry<String, String> entry : dropped.entrySet()) {
			File file = new File(entry.getValue());
			boolean success = !file.exists() || file.delete();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onFileDeleted(entry.getKey(), entry.getValue(), success);
			}
		}
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.downloaded;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** Tracks the key if it is new; the listener hears of the state only when it changes. */
	public void setState(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			changed = item.state != state;
			item.state = state;
		}
		CacheStatusObserver.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized String getPath(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.fileName : "";
	}

	public synchronized void setPath(String key, String path) {
		item(key).fileName = path != null ? path : "";
	}

	/**
	 * A path in getDirectory() named after the key's file name, numbered ("name-2.ext") when
	 * another key already uses that path.
	 */
	public synchronized String createPath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String path = new File(getDirectory(), name).getPath();
		for (int i = 2; isPathOfOtherKey(path, key); i++) {
			path = new File(getDirectory(), base + "-" + i + extension).getPath();
		}
		return path;
	}

	/** Downloads go to the shared Podcasts folder of external storage. */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
	}

	/** Sets the saved progress of a tracked key; an untracked key has none to set. */
	public synchronized void setProgress(String key, int progress) {
		CacheItem item = key != null ? items.get(key) : null;
		if (item != null) {
			item.progress = progress;
		}
	}

	/** The map as JSON: {"items": {key: {"state", "downloaded", "fileName", "progress"}}}. */
	synchronized String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject value = new JSONObject();
			value.put("state", item.state.name());
			value.put("downloaded", item.downloaded);
			value.put("fileName", item.fileName);
			value.put("progress", item.progress);
			json.put(entry.getKey(), value);
		}
		return new JSONObject().put("items", json).toString();
	}

	/** Reads a map written by toJson; its listeners are left unset. */
	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(null);
		JSONObject json = new JSONObject(text).getJSONObject("items");
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject value = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.state = CacheItem.CacheState.valueOf(value.getString("state"));
			item.downloaded = value.getBoolean("downloaded");
			item.fileName = value.getString("fileName");
			item.progress = value.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private boolean isPathOfOtherKey(String path, String key) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.downloaded = item.downloaded;
		copy.fileName = item.fileName;
		copy.progress = item.progress;
		return copy;
	}
}
