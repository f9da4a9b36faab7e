/*
 * Restores one cache file into memory on a background worker thread and reports the outcome by
 * local broadcast. onHandleIntent calls read, checks whether the service was stopped meanwhile,
 * registers the map with AudioCacheService on success, then always broadcasts one result action.
 * read is the inverse of AudioCacheSaver.write, so the line format both use must stay in step.
 */
package com.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache file named by FILENAME from the app's private files, registers the map with
 * AudioCacheService.registerCacheMap under that name, then broadcasts LOADED, FILE_NOT_FOUND,
 * ERROR or CANCELLED (when the service was stopped meanwhile) with FILENAME and MERGE_AND_DELETE
 * echoed back.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = read(this, filename);
            // Checked after reading, so a load whose service was stopped meanwhile registers
            // nothing.
            if (cancelled) {
                action = "com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                // Registered before the LOADED broadcast goes out, so a receiver can fetch the map
                // at once.
                AudioCacheService.registerCacheMap(filename, map);
                action = "com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first, or it
            // would be reported as ERROR.
            action = "com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.ERROR";
        }
        // Exactly one broadcast is sent for every intent, whatever the outcome.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app829175.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev710560.app829175.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a file written by AudioCacheSaver.write: one entry a line, "1" or "0" (downloaded),
     * the file name and the key, separated by tabs. A line of another form is an IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Made with no change listener; registerCacheMap receives it as read.
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", 3);
                // An empty or short line fails the whole read, so a partly bad file registers
                // nothing.
                if (fields.length != 3) {
                    throw new IOException("Bad line in " + filename + ": " + line);
                }
                map.setFile(fields[2], fields[1]);
                // Only the exact "1" counts as downloaded; anything else becomes false.
                map.setItemFlag(fields[2], "1".equals(fields[0]));
            }
        } finally {
            // Closed in finally so a bad line does not leak the stream.
            reader.close();
        }
        return map;
    }
}
