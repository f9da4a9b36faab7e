/*
 * Records a finished download in a saved audio cache file from a background worker, then reports
 * the outcome by local broadcast. onStartCommand puts the service in the foreground before
 * IntentService queues the intent. onHandleIntent then runs each SET_DOWNLOADED intent in turn on
 * one worker thread: it picks the live registered map or the file's contents, updates the entry
 * and writes the file. onDestroy sets the shared cancelled flag, which the worker checks between
 * reading and writing the map.
 */
package com.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app829175.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME and
 * saves that file. It works on the map registered under that name when there is one (so the
 * service's copy agrees), else on the file's contents (a missing file starts empty). Then it
 * broadcasts SAVED, CANCELLED (when the service was stopped meanwhile) or ERROR, carrying all the
 * extras it was started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * never reset, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start comes from startForegroundService, which requires startForeground.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast at all, so a caller waiting for SAVED,
        // CANCELLED or ERROR gets none.
        if (!"com.mivorio.dev710560.app829175.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.PATH");
        String action;
        try {
            // Using the registered map when present means the entry is updated in the same object
            // the service reads, so the file written from it matches what the service holds.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Checked after the map is read, so a stop during a slow read still avoids writing; a
            // stop after this check does not prevent the write.
            if (cancelled) {
                action = "com.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // The file lies in the map's directory, where download() put it
                map.setFile(key, new File(path).getName());
                map.setItemFlag(key, true);
                // Set directly: the status listener belongs to the service's main thread
                map.getItem(key).status = CacheStatus.DOWNLOADED;
                AudioCacheSaver.write(this, filename, map);
                action = "com.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        // IntentFilter matching requires every category of the intent to be listed in the filter,
        // so receivers must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start intent's extras lets receivers match the result to its KEY and PATH
        // and act on AUTOPLAY.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
