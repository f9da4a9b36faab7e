/*
 * Holds the cache entries of one cache file, in a concurrent map from key to CacheItem. Setters go
 * through item(), which adds a missing entry, while getters go through getItem(), which returns
 * CacheItem.empty() without adding one, so reading never grows the map. File paths are built from
 * getPath() and the stored file name, and getFilename derives that name from the URI. setStatus
 * also notifies statusListener.
 */
package com.mivorio.dev710560.app829175;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.mivorio.dev710560.app829175.CacheItem.CacheStatus;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the URI each audio file was downloaded from. The
 * files themselves lie in getPath(); an entry keeps only the file's name.
 */
public class AudioCacheMap {

    public interface MapChangeListener {
        /**
         * isDeleted reports whether the file at path was actually removed for key.
         */
        void onDelete(String key, String path, boolean isDeleted);
    }

    /** Shared placeholder; AudioCacheService never attaches listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Concurrent, since AudioCacheSaver and AudioCacheUpdater work on it from their threads. */
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    /**
     * Given in the constructor; AudioCacheLoader.read and EMPTY pass null.
     */
    public MapChangeListener changeListener;
    /** Told of every setStatus. */
    public StatusListener statusListener;

    public AudioCacheMap(MapChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    // The app's cache directory on external storage
    public String getPath() {
        // Rebuilt on every call from the external storage directory rather than cached.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev710560.app829175/cache/audio").getAbsolutePath();
    }

    /**
     * A file name of its own for each URI (a name-based UUID of it), keeping the URI's extension:
     * "http://host/a.mp3" gives "<uuid>.mp3".
     */
    public String getFilename(String uri) {
        // nameUUIDFromBytes is deterministic, so the same URI always yields the same name.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return ((extension != null) && (extension.length() > 0)) ? name + "." + extension : name;
    }

    public void setFile(String key, String filename) {
        item(key).file = filename;
    }

    // The full path of the entry's file, or "" when the key has no file
    public String getFilePath(String key) {
        String file = getItem(key).file;
        // Relies on the entry's file being non-null, since length() is called on it.
        return (file.length() > 0) ? new File(getPath(), file).getAbsolutePath() : "";
    }

    // The key has an entry, whatever its state
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    // The key's file has been downloaded
    public boolean isInCache(String key) {
        return getItem(key).isDownloaded;
    }

    public void setItemFlag(String key, boolean isDownloaded) {
        item(key).isDownloaded = isDownloaded;
    }

    /**
     * Creates the entry if missing, then tells the listener on the calling thread.
     */
    public void setStatus(String key, CacheStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChange(key, status);
        }
    }

    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    // The key's entry, or CacheItem.empty() (not added to the map) when there is none
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key returns a standalone item, so changes made to it never reach the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public void updateProgress(String key, int progressPercent) {
        item(key).progress = progressPercent;
    }

    // Copies the other map's entries into this one; where both have a key, the other's entry wins
    public void merge(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects and a
        // change made through one is seen through the other.
        items.putAll(other.items);
    }

    // The key's entry, added when missing
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // putIfAbsent then get means two threads adding the same key both end up with the
            // single CacheItem that won.
            items.putIfAbsent(key, new CacheItem());
            item = items.get(key);
        }
        return item;
    }
}
