package com.dalvitix.dev27.drmylesmunroe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Provides a "helper" service for downloading files.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread. The worker writes fromUri and timestamp and the main thread reads them;
     * cancelled goes the other way, and the worker clears it for each download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Action used to cancel download of the specified file.
     * <p>
     * Refer to {@link #EXTRA_TIMESTAMP} and {@link #EXTRA_FROM_URI}.
     */
    private static final String ACTION_CANCEL = "com.dalvitix.dev27.drmylesmunroe.FileDownloader.action.CANCEL";

    /**
     * Action used in broadcast when a file is downloaded.
     * <p>
     * Refer to {@link #EXTRA_FROM_URI} and {@link #EXTRA_TO_PATH} parameter values.
     */
    private static final String BROADCAST_DOWNLOADED = "com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Action used in broadcast when the operation was not completed.
     * <p>
     * Refer to {@link #EXTRA_FROM_URI} and {@link #EXTRA_ERROR_MESSAGE} parameter values.
     */
    private static final String BROADCAST_ERROR = "com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.ERROR";
    /**
     * Action used in broadcast when download is cancelled.
     * <p>
     * Refer to {@link #EXTRA_FROM_URI} parameter values.
     */
    private static final String BROADCAST_CANCELLED = "com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.CANCELLED";
    /**
     * Action used in broadcast for reporting download progress.
     * <p>
     * Refer to {@link #EXTRA_PROGRESS_BYTES} and {@link #EXTRA_TOTAL_BYTES}.
     */
    private static final String BROADCAST_PROGRESS = "com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADING = "com.dalvitix.dev27.drmylesmunroe.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Used as a {@link Intent} extra parameter.
     * Holds the file source url string.
     */
    private static final String EXTRA_FROM_URI = "com.sampledev.dev27.drmylesmunroe.extra.FROM_URI";
    /**
     * Used as a long Intent extra parameter.
     * Used to match Intent to the action being operated upon (if any) to avoid race conditions.
     */
    private static final String EXTRA_TIMESTAMP = "com.dalvitix.dev27.drmylesmunroe.extra.TIMESTAMP";
    /**
     * Used as a {@link Intent} extra parameter.
     * If {@link #EXTRA_OVERWRITE} is false and the target file exists, the operation will return
     * the target file.
     */
    private static final String EXTRA_TO_PATH = "com.dalvitix.dev27.drmylesmunroe.extra.TO_PATH";
    /**
     * Optional Intent extra 'Accept' header string
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev27.drmylesmunroe.extra.ACCEPT_HEADER";
    /**
     * Optional Intent extra String ArrayList of unacceptable MIME types
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev27.drmylesmunroe.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Optional Intent extra flag for whether to overwrite existing files or not.
     */
    private static final String EXTRA_OVERWRITE = "com.dalvitix.dev27.drmylesmunroe.extra.OVERWRITE";

    /**
     * Used as a long extra parameter in download progress broadcasts.
     * Holds the total number of bytes to download of type long.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.dalvitix.dev27.drmylesmunroe.extra.TOTAL_BYTES";
    /**
     * Used as a long extra parameter in download progress broadcasts.
     * Holds the number of bytes downloaded of type long.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev27.drmylesmunroe.extra.PROGRESS_BYTES";

    /**
     * Used as a string extra parameter in various broadcast intents.
     * Holds the error message.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev27.drmylesmunroe.extra.ERROR_MESSAGE";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still in progress see the cancel through the
        // listener's onProgress return value.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel requests are acted on here, on the main thread, because a queued intent would
            // only reach onHandleIntent after the running download finished. The worker reports
            // the cancel and goes on with the downloads still queued.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side always matches. Otherwise a cancel stamped 150
                // is ignored for a download stamped 200, while 200 or 250 cancel it, so a stale
                // cancel cannot stop a newer download of the same URI.
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running; an empty URI never matches anything.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were acted on in onStartCommand; the worker only skips them.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Kept in fields so onStartCommand can match cancel requests against the download in
        // progress. A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File remoteFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, because a cancelled download can still return a file; in
            // that case only the cancelled broadcast is sent.
            if (cancelled) {
                sendCancelled(fromUri, intent);
                return;
            }
            // A null result means the error broadcast was already sent inside downloadFile.
            if (remoteFile != null)
                sendDownloaded(fromUri, remoteFile.getAbsolutePath(), intent);
            return;
        }
        // Reached only when the source URI or the target path is missing.
        sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * Download the specified URL to the target file path and post the appropriate broadcasts.
     * The target {@link File} is returned on success, or null on failure.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            // The file name is guessed from the URL. This IllegalArgumentException is not an
            // IOException, so it is not caught below and no error broadcast is sent.
            if (toFile.isDirectory()) {    // toPath points to a directory
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null)
                    toFile = new File(toFile, filename);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            // An existing file is returned without any network access or downloading broadcast,
            // and the caller then reports it as downloaded.
            if (!overwrite && toFile.exists())
                return toFile;

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so one release frees the lock however many times it
                    // was acquired. If acquiring fails, the download still goes ahead without the
                    // lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String targetLocation = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras are copied first so receivers can correlate the broadcast.
                // The URI and the resolved path are put afterwards so they override the caller's
                // values; the path differs from the caller's when it was a directory.
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, targetLocation);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Stored in a field so cancel handling and onDestroy can flag it. The local copy
                // keeps this download bound to its own listener.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                ProgressListener listener = progressListener;
                // 30 s connect timeout, 60 s read timeout
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // Thrown as FileNotFoundException, an IOException, so it goes through the
                    // error broadcast below.
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, toFile, listener);
                }
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), intent);
            } finally {
                // Released only when held, since acquiring may have failed.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent intent_ = new Intent();
        intent_.setAction(BROADCAST_CANCELLED);
        intent_.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            intent_.putExtras(intent.getExtras());
        intent_.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent_);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent intent_ = new Intent();
        intent_.setAction(BROADCAST_ERROR);
        intent_.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            intent_.putExtras(intent.getExtras());
        intent_.putExtra(EXTRA_FROM_URI, fromUri);
        intent_.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent_);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent intent) {
        Intent intent_ = new Intent();
        intent_.setAction(BROADCAST_DOWNLOADED);
        intent_.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            intent_.putExtras(intent.getExtras());
        intent_.putExtra(EXTRA_FROM_URI, fromUri);
        intent_.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent_);
    }

    /**
     * Broadcasts progress for one download and reports the cancel flag back to the download loop.
     */
    private final class ProgressListener implements HttpUtils.DownloadListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Update every 5% of the total, but at most once every 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                Intent intent_ = new Intent();
                intent_.setAction(BROADCAST_PROGRESS);
                intent_.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    intent_.putExtras(intent.getExtras());
                intent_.putExtra(EXTRA_FROM_URI, fromUri);
                intent_.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                intent_.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent_);
            }
            return cancelled;
        }
    }
}
