/*
 * Declares the cache operations AudioCacheService offers its bound components: looking up, adding
 * and deleting entries by key or URI, setting an entry's status, downloaded flag and progress, and
 * starting, queueing, cancelling or preloading downloads. Callers get the implementation through
 * ServiceBinder.
 */
package com.mivorio.dev710560.app829175;

import android.app.PendingIntent;

import com.mivorio.dev710560.app829175.CacheItem.CacheStatus;

/**
 * What AudioCacheService offers to the components bound to it through ServiceBinder.
 */
public interface AudioCacheApi {
    String getFilePath(String key);

    void setStatus(String fromUri, CacheStatus status);

    void setItemFlag(String fromUri, boolean isDownloaded);

    void updateProgress(String fromUri, int progressPercent);

    void cancelDownload(String key);

    void switchTo(String filename);

    boolean download(String fromUri, boolean overwrite, boolean doAutoplay, PendingIntent pendingIntent);

    void preload(String filename);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    boolean isInCache(String key);

    boolean enqueueDownload(String fromUri);

    boolean delete(String key);
}
