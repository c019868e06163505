/*
 * Runs the audio cache for the current cache file. It keeps an AudioCacheMap of keys and their
 * download states, and hands the actual work to FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater by intent. Their replies arrive as local broadcasts on four inner
 * receivers, registered in onCreate and unregistered in onDestroy; these update the map and the
 * bookkeeping fields, then rebroadcast the outcome under this service's own ACTION_ constants.
 * Every map state change passes through statusListener, which stamps lastChangeTime, so
 * hasPendingChanges can compare it with lastSaveTime to tell whether a save is due. A static
 * registry maps cache file names to maps, letting a map outlive a switch of files and letting
 * getDownloadedPath look up the current file's map without an instance. Downloads started here
 * raise activeDownloads and hold the service in the foreground; the receivers lower the count and,
 * at zero, save if changed and leave the foreground.
 */
package com.dalvitix.dev27.drmylesmunroe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusObserver {

    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM only start the service
     * and do no work there.
     */
    public static final String ACTION_START = "com.dalvitix.dev27.drmylesmunroe.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.dalvitix.dev27.drmylesmunroe.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.sampledev.dev27.drmylesmunroe.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.sampledev.dev27.drmylesmunroe.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.dalvitix.dev27.drmylesmunroe.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dalvitix.dev27.drmylesmunroe.AudioCache.action.LOAD_CACHE";
    /**
     * Actions of the local broadcasts this service sends through localBroadcastManager; each is
     * sent with CATEGORY_DEFAULT added, so a listener's filter must include that category to
     * receive it.
     */
    public static final String ACTION_DOWNLOADING = "com.dalvitix.dev27.drmylesmunroe.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.dalvitix.dev27.drmylesmunroe.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.dalvitix.dev27.drmylesmunroe.AudioCache.broadcast.DELETED";
    public static final String ACTION_ERROR = "com.dalvitix.dev27.drmylesmunroe.AudioCache.broadcast.ERROR";
    public static final String ACTION_ALREADY_IN_CACHE = "com.dalvitix.dev27.drmylesmunroe.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_STATUS_CHANGE = "com.dalvitix.dev27.drmylesmunroe.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_SAVED = "com.dalvitix.dev27.drmylesmunroe.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.dalvitix.dev27.drmylesmunroe.AudioCache.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "com.dalvitix.dev27.drmylesmunroe.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared by incoming commands, outgoing broadcasts and the intents sent to the
     * worker services; the receivers read the same keys back from the workers' replies.
     */
    public static final String EXTRA_FROM_URI = "com.sampledev.dev27.drmylesmunroe.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalvitix.dev27.drmylesmunroe.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.dalvitix.dev27.drmylesmunroe.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.sampledev.dev27.drmylesmunroe.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.sampledev.dev27.drmylesmunroe.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev27.drmylesmunroe.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.dalvitix.dev27.drmylesmunroe.extra.STATUS";
    public static final String EXTRA_FILE = "com.dalvitix.dev27.drmylesmunroe.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev27.drmylesmunroe.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.dalvitix.dev27.drmylesmunroe.extra.ONLY_IF_CHANGED";

    /**
     * Channel id used both when the channel is created on Android O and later and by the download
     * notification builder, so the two must stay equal.
     */
    public static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Obtained in onCreate; every broadcast and every receiver registration in this class goes
     * through it, so nothing may send before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose downloads are followed for counting, filled by downloadFile and by DOWNLOADING
     * broadcasts; created lazily and set back to null once it empties, so null and empty both mean
     * nothing is tracked.
     */
    private Set<String> downloadingUris;
    /**
     * Downloads started by downloadFile that hold the foreground notification; each end of a
     * counted download lowers it, and it is clamped back to 0 rather than going negative.
     */
    private int activeDownloads;

    /**
     * Name of the cache file the current map belongs to; empty means no file has been chosen,
     * which setCurrentCache and the SAVE and LOAD fallbacks treat as having no file.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty; startSaver refuses a second save of the same name, and
     * saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; startLoader refuses a repeat load of the same name,
     * and the loader's CANCELLED reply and its non-merge FILE_NOT_FOUND and ERROR replies act only
     * when they match it.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoader clears it when that name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Wall-clock milliseconds of the last map change, set by statusListener and after loads and
     * merges; hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from savingTime only when a save reports SAVED, so a cancelled or failed save leaves
     * changes pending.
     */
    private long lastSaveTime;
    /**
     * When the running save began; recorded at the start so changes made while the save runs stay
     * newer than the stamp it leaves.
     */
    private long savingTime;

    /**
     * Attached to every map this service creates or adopts, it turns the map's own delete results
     * into DELETED or ERROR broadcasts; onDestroy detaches it from the current map.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFileName; switchCache and mergeAndDelete replace it, and onDestroy sets
     * it to null, which is why the accessors below check it.
     */
    AudioCacheMap cache;

    /**
     * Created on the first registerMap call; a ConcurrentHashMap takes no null keys or values, so
     * registerMap skips empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /** The current cache file's name, for AudioService to find a downloaded copy through. */
    private static volatile String playerFileName;

    /**
     * An extra observer which, when set, is told of each status change after the STATUS_CHANGE
     * broadcast goes out.
     */
    private CacheStatusObserver.StatusListener listener;

    /**
     * Builds a map before onCreate runs so cache is not null at creation; its statusListener is
     * attached only in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(deleteListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, so older systems post the notification
        // without one; the channel is quiet, with low importance, hidden on the lock screen, and
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY value, so later writes never land
        // on that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Without this link, state changes would not stamp lastChangeTime, would not count as
        // pending, and would not be broadcast.
        cache.statusListener = statusListener;

        // Each receiver is registered at most once per instance; onDestroy unregisters and nulls
        // all four, so a new instance registers fresh ones.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.ERROR");
            // An intent passes a filter only when each of its categories is in the filter, so
            // adding CATEGORY_DEFAULT admits worker broadcasts that carry it as well as ones with
            // no category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.drmylesmunroe.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also clears any in-flight save name, so
                // startSaver accepts the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise clears the in-flight load name, so the first startLoader call is
                // accepted.
                loadingFileName = "";
            }
        }

        // Receives the replies of AudioCacheUpdater, to which this service sends completed
        // downloads that belong to a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; every path returns START_NOT_STICKY, so the system does
     * not recreate the service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // onCreate has already registered the receivers and prepared the map by the time this
        // runs, so no further work is needed for a plain start.
        if (action.equals(ACTION_START)) {
            // Starting the service is all that is needed.
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no name in the intent the current file is used; when both are empty the name
            // stays empty and startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only while some change is newer than
            // the last completed save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; startLoader then ignores an empty name or a load of the
            // same file already in flight.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled here.
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // EXTRA_OVERWRITE forces a fresh download of a key already cached; the autoplay
            // PendingIntent is fired by a receiver once the file is downloaded.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(key, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            // The boolean result is unused here; when a file is actually deleted, the outcome
            // arrives as a DELETED or ERROR broadcast.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            removeFromCache(key);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Saves to the current file only when changes are pending; called when the last counted
     * download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Example: saving "a" while "a" is in flight is dropped, while saving "b" replaces
     * savingFileName, so a later SAVED for "a" no longer matches. The saver gets only the file
     * name; the map goes into the static registry under that name first. ContextCompat uses
     * startForegroundService on Android O and later and startService before.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Loads run as a plain started service and reply to AudioCacheLoaderReceiver; starting a file
     * that was waiting in pendingFileName clears it, so the saver receiver does not start it a
     * second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Registering "a" with a map replaces any earlier map for "a"; registering "a" with null
     * removes its entry; a null or empty name changes nothing.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            map = cacheRegistry.get(filename);
        }
        return map;
    }

    /**
     * Asks the loader to read another cache file with the merge-and-delete flag, whose LOADED
     * reply goes to mergeAndDelete; skipped for the current file and for any name a previous merge
     * found missing. The name must not be null.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            // Same preferences file and "notfound_" key prefix that markNotFound writes.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.dalvitix.dev27.drmylesmunroe.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With no map registered for the file, a fresh empty map becomes current, is registered, and
     * is filled by the loader. The LOADED reply then calls this again and finds the registered
     * map (when merge is set, the map in use takes the fresh map's place, keeping its items).
     * With a registered map, its listeners are pointed here so state changes and deletions
     * reach this service. When merge is set, the outgoing map is passed to its merge, and the
     * identity check skips merging a map into itself.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getMap(filename);
        if (newCache == null) {
            if (!merge || cache == null) {
                cache = new AudioCacheMap(deleteListener);
            }
            // The map in use, fresh or kept for merging, gets this service's status listener
            // before it is registered under the new name and its load is started.
            cache.statusListener = statusListener;
            AudioCacheService.registerMap(filename, cache);
            startLoader(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Both names move to the new file even while its load is still running; the static
        // playerFileName lets getDownloadedPath find the map without a service instance.
        currentFileName = filename;
        playerFileName = filename;
    }

    /**
     * The downloaded copy of the key in the map registered for the current cache file, or null
     * when that map does not hold it as downloaded or its file is gone. AudioService plays it.
     */
    static String getDownloadedPath(String key) {
        // Before any cache file is chosen playerFileName is null, getMap returns null, and the
        // result is null.
        AudioCacheMap map = getMap(playerFileName);
        if (map != null && map.isDownloaded(key) && new File(map.getPath(key)).exists()) {
            return map.getPath(key);
        }
        return null;
    }

    /**
     * Cases: with a map and the same name, nothing happens; with a map and another current name,
     * the old map is registered under its own name and saved, then the new file gets its
     * registered map or a fresh one; with a map and no current name, the map is kept and merged so
     * keys gathered before any file was chosen survive; with no map, a registered or fresh one is
     * used. The name must not be null.
     */
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    AudioCacheService.registerMap(currentFileName, cache);
                    saveCache(currentFileName);
                }
                else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Both times start at 0 and are wall-clock milliseconds, so a fresh service reports no pending
     * changes until a status change. A save counts from the time it started, and a change stamped
     * in that same millisecond does not count.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * An ArraySet holds each key once, so tracking the same key from downloadFile and again from
     * the DOWNLOADING broadcast leaves a single entry.
     */
    private void trackDownload(String key) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(key);
    }

    /**
     * False for a null key or when nothing is being tracked.
     */
    final boolean isDownloading(String key) {
        return downloadingUris != null && key != null && downloadingUris.contains(key);
    }

    /**
     * A plain download request with no overwrite and no autoplay, returning the same result as
     * downloadFile.
     */
    public final boolean enqueueDownload(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * One builder serves every download and keeps its earlier settings between builds, so PROGRESS
     * updates change the text and bar of the same notification id that startForeground posted.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true at once when the key is already downloading. When a download is started, the
     * service enters the foreground with the shared download notification and activeDownloads is
     * raised. The receivers lower the count when a counted download ends and leave the foreground
     * once it reaches zero. Returns false for a null or empty key, a null cache, or unavailable
     * cache storage.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayAction) {
        // A repeated request for a key in flight neither raises activeDownloads nor sends a second
        // request.
        if (isDownloading(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // Already downloaded with its file present: the item is set READY and ALREADY_IN_CACHE
            // is sent, without entering the foreground. When the file is missing, the request
            // proceeds as a fresh download.
            if (!overwrite && cache.isDownloaded(key)) {
                String path = cache.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setState(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // With cache storage unavailable nothing is counted or started, and the method falls
            // through to return false.
            if (CachePreferences.isCacheAvailable()) {
                Notification startedNote = getNotificationBuilder().setContentText("").build();
                // The count rises before startForeground; calling startForeground again with the
                // same id while another download runs only updates the notification.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, startedNote);
                cache.setState(key, CacheItem.CacheState.QUEUED);
                // The cache directory is made if missing before a path is created in it; the path
                // is stored in the map first and read back from it for the request.
                new File(cache.getDirectory()).mkdirs();
                String path = cache.createPath(key);
                cache.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
                // Asks the downloader for audio types and lists text/html as a type it must not
                // accept.
                intent.putExtra("com.dalvitix.dev27.drmylesmunroe.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The receivers read this name back from the downloader's broadcasts to decide
                // whether a result belongs to the current map or goes to AudioCacheUpdater for
                // another file.
                intent.putExtra("com.dalvitix.dev27.drmylesmunroe.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dalvitix.dev27.drmylesmunroe.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayAction != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayAction);
                }
                // The worker is always told not to overwrite; the caller's overwrite flag only
                // decides whether an existing download is bypassed above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptMimeTypes = new ArrayList<>();
                unacceptMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dalvitix.dev27.drmylesmunroe.extra.UNACCEPTABLE_MIME_TYPES", unacceptMimeTypes);
                startService(intent);
                // Tracking after startService means isDownloading turns true only once the request
                // has been handed off.
                trackDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; the downloader's CANCELLED broadcast
     * then sets the state and lowers the count in FileDownloaderReceiver.
     */
    public final void cancelDownload(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dalvitix.dev27.drmylesmunroe.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.dalvitix.dev27.drmylesmunroe.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalvitix.dev27.drmylesmunroe.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when the map is gone, the key is empty, storage is unavailable or the key is
     * not downloaded; otherwise true, even before an asynchronous delete finishes or when the
     * stored path is empty.
     */
    public final boolean removeFromCache(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (!CachePreferences.isCacheAvailable()) {
                return false;
            }
            if (cache.isDownloaded(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // A file already gone is just marked not downloaded and READY at once, with no
                    // DELETED broadcast.
                    if (file.exists()) {
                        // The map is held here, as onDestroy clears cache before a late result.
                        final AudioCacheMap map = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // Only a successful delete clears the downloaded flag; on
                                    // failure the item stays downloaded and an ERROR naming the
                                    // path is broadcast.
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cache.setDownloaded(key, false);
                        cache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        // After onDestroy the getters return neutral values (an empty item, false, or an empty
        // path) and the setters below do nothing.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isCached(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean isInCache(String key) {
        return cache != null ? cache.isDownloaded(key) : false;
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }



    /**
     * Receivers go first so no late worker reply reaches a dying instance. saveIfChanged must run
     * before cache is nulled, since it hands the current map to the saver. Detaching the listeners
     * keeps the map, which can stay in the static registry, from calling back into this instance.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    /**
     * Each map state change stamps lastChangeTime, making hasPendingChanges true, then broadcasts
     * STATUS_CHANGE with the state's enum name and the key before telling the optional listener.
     */
    private CacheStatusObserver.StatusListener statusListener = new CacheStatusObserver.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };



    /**
     * DOWNLOADED carries the key and the local path; sent for the current map's results and for
     * the updater's SAVED reply.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED carries only the file name and is sent after both a plain load and a merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saver and loader cancellations share this action and differ only in the file name carried.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR with an empty file extra and no message, used when a save or load fails or a
     * download error has no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR naming the key with a readable message, as for a failed delete.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }



    /**
     * Persists the not-found flag that mergeCache checks, so a merge of that file is not requested
     * again; apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }



    // Merges the loaded cache into the current one, then deletes its file and forgets it.
    private static boolean mergeAndDelete(AudioCacheService service, String filename) {
        // Trace for current "a" and loaded "b": the map registered as "b" takes in the current
        // map's items, becomes the current map and is registered as "a"; file "b" in app-private
        // storage is then deleted, flagged not found and dropped from the registry. Returns false
        // when "b" is the current file or has no registered map.
        boolean success = false;

        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFileName)) {
            AudioCacheMap otherCache = AudioCacheService.getMap(filename);
            if (otherCache != null) {
                // The adopted map reports to this service like any current map, so its changes
                // stamp lastChangeTime and its deletes are broadcast.
                otherCache.deleteListener = service.deleteListener;
                otherCache.statusListener = service.statusListener;

                if (otherCache != service.cache && service.cache != null) {
                    otherCache.merge(service.cache);
                }
                service.cache = otherCache;
                // Registering under the current name means getMap and getDownloadedPath now find
                // the merged map.
                AudioCacheService.registerMap(service.currentFileName, service.cache);
                File f = service.getFileStreamPath(filename);
                String path = f.getAbsolutePath();

                if (f.exists()) {
                    // The delete result is not acted on; the not-found flag is written either way.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {

                        }
                    });
                    task.execute(path);
                }
                AudioCacheService.markNotFound(service, filename);
                // The registry exists at this point, since getMap found an entry in it.
                cacheRegistry.remove(filename);
                success = true;
            }
        }

        return success;
    }

    /**
     * Examples: "/music/x/talk.mp3" gives "talk.mp3", "a\b.mp3" gives "b.mp3", and "talk.mp3" is
     * returned whole; a backslash is looked for only when no slash is present, and null gives an
     * empty name.
     */
    private static String getFileName(String path) {
        String filename = "";
        if (path == null) {
            return filename;
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            filename = path.substring(slash + 1);
        }
        else {
            filename = path;
        }
        return filename;
    }

    /**
     * A downloader result is applied to the current map when its cache file name is the current
     * one or the current map already holds the key; otherwise it is dropped here, except that
     * DOWNLOADED results for other files go on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.dalvitix.dev27.drmylesmunroe.extra.AUDIO_CACHE_FILENAME");
            boolean matchesCurrent = false;
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                matchesCurrent = true;
            }

            // DOWNLOADING has its own if, but the action names differ, so at most one branch below
            // runs per broadcast.
            if ("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (matchesCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The state becomes DOWNLOADING and the event is rebroadcast with the key
                        // and target path.
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        trackDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(AudioCacheService.ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                        downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (matchesCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay action fires only when the request asked for it and carried
                        // a PendingIntent; a PendingIntent that was cancelled is ignored.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A result for the current file always lowers the count; one for another
                        // file lowers it only if this service tracks the key; otherwise
                        // activeDownloads is left alone.
                        boolean worthTracking = matchesCurrent;
                        if (!worthTracking && isDownloading(key)) {
                            worthTracking = true;
                        }
                        // The key stops being tracked before DOWNLOADED goes out, so listeners
                        // already see isDownloading false.
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (worthTracking) {
                            --activeDownloads;
                            // When the last counted download ends, pending changes are saved, and
                            // the foreground state and its notification are removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!matchesCurrent) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // These checks send nothing to the updater when the file name, key or
                        // target path is missing.
                        if (cacheFileName == null || cacheFileName.isEmpty()) {
                            return;
                        }
                        if (key == null || key.isEmpty()) {
                            return;
                        }
                        if (toPath == null || toPath.isEmpty()) {
                            return;
                        }

                        Intent updaterIntent = new Intent("com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied, including the autoplay
                            // flag and PendingIntent that AudioCacheUpdaterReceiver later reads.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.dalvitix.dev27.drmylesmunroe.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updaterIntent.putExtra("com.dalvitix.dev27.drmylesmunroe.extra.KEY", key);
                        updaterIntent.putExtra("com.dalvitix.dev27.drmylesmunroe.extra.PATH", toPath);
                        // Started as a foreground service, like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else
            if ("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (matchesCurrent || cache.contains(key)) {
                        long progressBytes = intent.getLongExtra("com.dalvitix.dev27.drmylesmunroe.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dalvitix.dev27.drmylesmunroe.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification text is the last path segment of the target file.
                        String filename = path != null ? AudioCacheService.getFileName(path) : "";

                        boolean indeterminate = false;
                        // Byte counts are narrowed to int for setProgress; total 1000 with
                        // progress 250 shows a quarter-filled bar, while a total of 0 with a
                        // determinate bar shows no bar.
                        Notification inProgressNote =
                                getNotificationBuilder().setContentText(filename)
                                        .setProgress((int) totalBytes, (int) progressBytes, indeterminate).build();
                        notificationManager.notify(R.id.audio_download_notification, inProgressNote);
                    }
                }
            }
            else
            if ("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (matchesCurrent || cache.contains(key)) {
                        // The state is set for any result reaching this branch, but the count
                        // changes only for the current file or a tracked key, as in the DOWNLOADED
                        // branch.
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        if (!matchesCurrent && !isDownloading(key)) {
                            return;
                        }
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (matchesCurrent || cache.contains(key)) {
                        // A message from the downloader is passed on with the key; without one,
                        // the generic error is sent.
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (!matchesCurrent && !isDownloading(key)) {
                            return;
                        }
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded in another cache file; the current map is not
     * touched, and the count falls only for keys this service still tracks.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev27.drmylesmunroe.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.dalvitix.dev27.drmylesmunroe.extra.PATH");

                    // As with direct downloads, autoplay fires once the file has been recorded.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean worthTracking = isDownloading(key);
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key was tracked.
                    broadcastDownloaded(key, toPath);
                    if (worthTracking) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev27.drmylesmunroe.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Untracked keys were never counted, so a cancel or error for them changes
                    // nothing.
                    if (!isDownloading(key)) {
                        return;
                    }
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev27.drmylesmunroe.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (!isDownloading(key)) {
                        return;
                    }
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Replies for any name but the save in flight are dropped; each matching outcome clears
     * savingFileName so the next save may start, then starts a waiting pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping the save's start time makes hasPendingChanges false until the next
                    // status change; a change made while the save ran still counts.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes stay pending.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save reports only the generic error and, like a cancel, keeps the
                    // changes pending.
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Replies carrying MERGE_AND_DELETE come from mergeCache and are handled apart from the load
     * in flight; a plain LOADED is matched against currentFileName, the other replies against
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalvitix.dev27.drmylesmunroe.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndDelete returns false when nothing was merged, and then no LOADED
                        // is sent.
                        boolean loaded = mergeAndDelete(AudioCacheService.this, filename);
                        if (loaded) {
                            // The merged map now differs from what is saved, so this stamp makes
                            // the next save-if-changed write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A LOADED for a file that is no longer current is ignored.
                    if (filename.equals(currentFileName)) {
                        // Adopts the map registered for the file, merging the map in use into it
                        // when the two differ.
                        switchCache(filename, true);

                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Stamping after a load makes hasPendingChanges true, so the loaded and
                        // merged map will be saved.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    // A cancelled load sends CANCELLED with the file name and frees the slot for a
                    // new load.
                    loadingFileName = "";
                }
            }
            else
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvitix.dev27.drmylesmunroe.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // A merge source that does not exist is flagged, so mergeCache will not ask
                    // for it again; no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    // A missing file for the load in flight is reported as the generic error.
                    broadcastError();
                    loadingFileName = "";
                }
            }else
            if ("com.dalvitix.dev27.drmylesmunroe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvitix.dev27.drmylesmunroe.extra.MERGE_AND_DELETE", false);

                // Merge failures are silent and set no flag, so mergeCache may try the same file
                // again.
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

}
