/*
 * Mutable record of one cached file, shared between threads: its status, completion flag, file
 * name and progress.
 */
package com.mivorio.dev710560.app829175;

/**
 * One entry of an AudioCacheMap. The fields are volatile because AudioCacheUpdater marks entries
 * on its worker thread while the service reads them on the main thread.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * A new item starts READY, with isDownloaded false and an empty file name, which is the same
     * state empty() hands out.
     */
    public volatile CacheStatus status = CacheStatus.READY;
    /** True once the file has been downloaded completely. */
    public volatile boolean isDownloaded;
    /** File name inside AudioCacheMap.getPath(); empty when none was chosen yet. */
    public volatile String file = "";
    public volatile int progress;

    // A new entry that is in no map: READY, not downloaded, no file
    public static CacheItem empty() {
        return new CacheItem();
    }
}
