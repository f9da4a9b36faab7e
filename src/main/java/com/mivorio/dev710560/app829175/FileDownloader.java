/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as local
 * broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the target file,
 * holds a WiFi lock and streams the body through HttpFetcher while ProgressListener sends progress
 * and answers whether to stop. A cancel intent is matched in onStartCommand against the fromUri
 * and timestamp of the request in progress, and it sets the cancelled flags that the worker reads;
 * onDestroy sets them too. Each broadcast carries the source intent's extras when there is one, so
 * receivers can tell requests apart.
 */
package com.mivorio.dev710560.app829175;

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
 * Handles one download intent at a time on a worker thread, while cancel requests are handled on
 * the main thread in onStartCommand. listener, fromUri, timestamp and cancelled (here and in the
 * listener) are volatile because both threads use them.
 */
public class FileDownloader extends IntentService {
    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancelled flag so that the
     * running transfer stops at its next progress callback.
     */
    volatile ProgressListener listener;
    /**
     * Together with timestamp, identifies the request now being handled, so a cancel intent can be
     * matched against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Read after downloadFile returns, so that the CANCELLED broadcast replaces the DOWNLOADED
     * one.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every fire method sends through it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file that was written, or the existing file when overwriting is off. It returns
     * null when an argument is null or an IOException occurred; in the IOException case an ERROR
     * broadcast has already been sent.
     */
    private File downloadFile(String uriStr, String pathToFile, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwriteExisting, Intent sourceIntent) {
        if (uriStr == null || pathToFile == null) {
            return null;
        }

        File downloadedFile = null;
        File targetFile = new File(pathToFile);
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uriStr, null, null);
            if (filename == null) {
                // Thrown before the try block, so it is not turned into an ERROR broadcast here
                // and leaves downloadFile.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                downloadedFile = new File(targetFile, filename);
            }
        } else {
            downloadedFile = targetFile;
        }

        // Skips the network, the WiFi lock and the DOWNLOADING broadcast entirely; the caller
        // still reports the file as downloaded.
        if (!overwriteExisting && downloadedFile.exists()) {
            return downloadedFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        try {
            // Hold the WiFi radio on while downloading
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    e.printStackTrace();
                }
            }

            String absoluteFilePath = downloadedFile.getAbsolutePath();
            // Sent before connecting, so receivers learn the resolved absolute path even if the
            // connection later fails.
            fireDownloadingEvent(uriStr, absoluteFilePath, sourceIntent);

            // Attempt to download the file.
            listener = new ProgressListener(uriStr, new Intent(sourceIntent));
            HttpURLConnection connection = HttpFetcher.openConnection(uriStr, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpFetcher.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below sends ERROR with
                    // this message and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpFetcher.downloadToFile(connection, downloadedFile, listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            fireErrorEvent(uriStr, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // Release the WifiLock
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return downloadedFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also stops a transfer that is still running, through the listener's
        // flag.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is not a download.
        if ("com.mivorio.dev710560.app829175.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FROM_URI");
        // 0 means no timestamp was given, which later lets any cancel for the same URI match this
        // request.
        timestamp = intent.getLongExtra("com.mivorio.dev710560.app829175.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypeList = intent.getStringArrayListExtra("com.mivorio.dev710560.app829175.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.OVERWRITE", true);

        // Reported as ERROR even when fromUri itself is null.
        if (fromUri == null || toPath == null) {
            fireErrorEvent(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypeList, overwriteExisting, intent);
        // Takes priority over success: a file returned after a cancel still yields CANCELLED, not
        // DOWNLOADED.
        if (cancelled) {
            fireCancelledEvent(fromUri, intent);
            return;
        }

        // A null result sends nothing more here, because downloadFile has either already reported
        // the error or received null arguments.
        if (downloadedFile != null) {
            fireDownloadedEvent(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev710560.app829175.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FROM_URI");
                long cancelTs = intent.getLongExtra("com.mivorio.dev710560.app829175.extra.TIMESTAMP", 0);
                // A cancel stops the current request only if it is not older; e.g. cancelTs 1000
                // against timestamp 2000 gives false, while 0 on either side always gives true.
                boolean isNewer = cancelTs == 0 || timestamp == 0 || cancelTs >= timestamp;
                // A null URI cancels whatever is running; an empty string never matches; otherwise
                // the URI must equal the current fromUri.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isNewer)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    fireCancelledEvent(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel is handled here, before the intent queue, so it takes effect while a download
        // is still running; onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpFetcher's transfer callbacks to PROGRESS broadcasts and passes the cancel flag
     * back to the transfer.
     */
    private final class ProgressListener implements HttpFetcher.TransferListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total with a 2 MiB floor: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 gives 500,000, which is raised to 2,097,152. A total of 0 also gets
            // the floor.
            int targetBufSizeBytes = (int) (totalBytes * .05);
            int minSizeBytes = 1024 * 1024 * 2;
            return Math.max(targetBufSizeBytes, minSizeBytes);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // No PROGRESS broadcasts are sent once the transfer is cancelled.
            if (!cancelled) {
                fireProgressEvent(fromUri, downloadedBytes, totalBytes, sourceIntent);
            }

            // Returns true once cancelled
            return cancelled;
        }
    }

    private void fireCancelledEvent(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            // The source extras are copied first, so the FROM_URI set next overrides any value
            // they carried.
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void fireDownloadingEvent(String fromUri, String pathToFile, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
        // TO_PATH is the resolved absolute path, which can differ from the requested path when
        // that path was a directory.
        intent.putExtra("com.mivorio.dev710560.app829175.extra.TO_PATH", pathToFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void fireDownloadedEvent(String fromUri, String pathToFile, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.TO_PATH", pathToFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void fireErrorEvent(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
        // The message is the exception text, or the invalid-parameters string when onHandleIntent
        // rejected the request.
        intent.putExtra("com.mivorio.dev710560.app829175.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void fireProgressEvent(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.PROGRESS_BYTES", progressBytes);
        // The total is whatever HttpFetcher passed to setTotalBytes, and 0 if it never called it.
        intent.putExtra("com.mivorio.dev710560.app829175.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
