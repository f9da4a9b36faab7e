/*
 * Saves one registered cache map to private storage on a background worker thread, as a foreground
 * service. onStartCommand calls startForeground on the main thread for each start, then
 * onHandleIntent looks up the map, writes it with write unless the service was stopped, and always
 * broadcasts one result. write produces the line format that AudioCacheLoader.read parses, so the
 * two must change together.
 */
package com.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name, then broadcasts SAVED, CANCELLED (when the service was stopped meanwhile) or ERROR
 * (no map registered, or the write failed) with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start comes from startForegroundService, which requires startForeground.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        // The intent is queued for onHandleIntent only after the foreground notification is up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
        // Null when no map is registered under the name, which ends as ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default and is replaced only by cancellation or a successful write.
        String action = "com.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.ERROR";
        // Cancellation is checked before anything is written, so a stopped service leaves the file
        // alone.
        if (cancelled) {
            action = "com.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                action = "com.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // A failed write is only printed; the broadcast still goes out as ERROR.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app829175.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The format AudioCacheLoader.read reads: "1" or "0" (downloaded) TAB file name TAB key, a line each
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // The whole text is built before the file is opened, so no file is touched until every
        // line is ready.
        StringBuilder text = new StringBuilder();
        // Iterating a ConcurrentHashMap does not throw while other threads change it; an entry
        // changed meanwhile may or may not be written.
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            text.append(item.isDownloaded ? "1" : "0").append('\t').append(item.file).append('\t').append(entry.getKey()).append('\n');
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            // Encoded as UTF-8 to match the reader AudioCacheLoader.read opens.
            out.write(text.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The foreground notification of AudioCacheSaver and AudioCacheUpdater, in the "audio_cache"
     * channel that AudioCacheService (which starts them) creates.
     */
    static Notification notification(Context context) {
        // Ongoing and without a timestamp, so the user cannot swipe it away while work runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
