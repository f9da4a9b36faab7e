/*
 * Runs an Android service that holds the current audio cache map, switches between map files and
 * drives four helper services through local broadcasts. AudioCacheLoader reads map files,
 * AudioCacheSaver writes them, FileDownloader fetches audio, and AudioCacheUpdater records
 * downloads meant for a map file that is not current. The replies from each helper reach one inner
 * receiver, which updates cacheMap, the static cacheMaps registry or the loadingFile and
 * savingFile markers, then re-announces the result as an AudioCache broadcast. activeDownloads and
 * queuedUrls track downloads, and the service stays in the foreground until the count returns to
 * zero, when unsaved changes are written.
 */
package com.mivorio.dev710560.app829175;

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

import com.mivorio.dev710560.app829175.AudioCacheMap.MapChangeListener;
import com.mivorio.dev710560.app829175.CacheItem.CacheStatus;
import com.mivorio.dev710560.app829175.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi on the service object itself, so bound clients and intents handled by
 * onStartCommand end up in the same methods and act on the same cacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles AudioCacheLoader results. Two kinds of load share this receiver. A preload started
     * by preload() carries MERGE_AND_DELETE=true and folds another map file into the current map.
     * An ordinary load started by loadFile() carries no such flag and matters only when it is for
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
                // With a missing or empty filename nothing can be matched against currentFile or
                // the registry, so the broadcast is ignored.
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean doBroadcast = false;
                        // Загрузили не пустой файл
                        if ((filename.length() > 0) && (!filename.equals(currentFile))) {
                            // Only a map already registered under filename is merged. If none is
                            // registered at this point, the whole branch is skipped, no broadcast
                            // is sent and the preloaded file stays on disk.
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if (newCacheMap != null) {
                                newCacheMap.changeListener = mapListener;
                                newCacheMap.statusListener = statusListener;
                                // The direction matters: the preloaded map absorbs the current one
                                // and then replaces it, so the object that becomes cacheMap holds
                                // the entries of both. The identity check keeps a map from merging
                                // into itself.
                                if ((newCacheMap != cacheMap) && (cacheMap != null)) newCacheMap.merge(cacheMap);
                                cacheMap = newCacheMap;

                                // Сохраняем его
                                registerCacheMap(currentFile,cacheMap);

                                // The absorbed map file in app-private storage (getFileStreamPath)
                                // is removed by a background FileDeleteTask, and the outcome of
                                // the delete is not used.
                                File cacheFile = getFileStreamPath(filename);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean result) {
                                            // Неважно, какой результат
                                        }
                                    });
                                    task.execute(cachePath);
                                }
                                // Flagging the name as not found makes later preload() calls for
                                // it return early. Dropping it from the registry means
                                // getCacheMap(filename) stops returning the map that has just been
                                // absorbed.
                                setNotFound(AudioCacheService.this,filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                doBroadcast = true;
                            }
                        }

                        // Stamping lastChangeTime makes hasChanged() true, so the merged map is
                        // written by the next saveIfChanged.
                        if (doBroadcast) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With mergeCurrent true, setCurrentCache takes the map now registered for
                        // filename. If that is a different object from cacheMap, it first absorbs
                        // cacheMap, so entries set while the load ran are kept. If the registry
                        // still holds cacheMap itself, nothing is merged.
                        setCurrentCache(filename,true);
                        if (filename.equals(nextFile)) nextFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFile lets a later loadFile() of the same name start
                        // again, because loadFile skips any name equal to loadingFile.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.MERGE_AND_DELETE",false);
                // A preload that finds no file only sets the not-found flag, so preload() will not
                // try that name again, and no error is broadcast.
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this,filename);
                } else if ((filename != null) && (filename.equals(loadingFile))) {
                    // Only the load this service is waiting for is reported. A missing file and a
                    // read error both produce the same ERROR broadcast with an empty FILE extra.
                    broadcastEmptyError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.MERGE_AND_DELETE",false);
                // Errors from preloads are silent. An error for the file in loadingFile is
                // broadcast and clears loadingFile, so a retry through loadFile is not blocked.
                if ( (!mergeAndDelete) && (filename != null) && (filename.equals(loadingFile))) {
                    broadcastEmptyError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results. Each outcome that matches savingFile (saved, cancelled or
     * failed) clears savingFile, so startSave accepts that name again, and then starts the load
     * held in nextFile, if any. Replies for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    // Only a completed save advances lastSaveTime. hasChanged() compares it with
                    // lastChangeTime, so every change stamped before this moment now counts as
                    // saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev710560.app829175.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFile = "";
                    // When loadFile gets a name equal to loadingFile, it does nothing and leaves
                    // nextFile set. The explicit reset after the call therefore clears nextFile in
                    // every case.
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastEmptyError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader events. An event is applied to cacheMap when it belongs to the
     * current map file or when its key already exists in cacheMap. isCurrent is true when the
     * AUDIO_CACHE_FILENAME set by download() matches currentFile. The actions are tested with
     * separate ifs, but an intent has one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME");
            // currentFile is read when the event arrives, not when the download started. After a
            // switchTo, a download started for the old file counts as foreign unless its key also
            // exists in the new map.
            boolean isCurrent = (cacheFilename != null) && (cacheFilename.equals(currentFile));
            
            if ("com.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FROM_URI");

                // Закачка для текущей карты кеша или для ключа, который в ней уже есть
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || (cacheMap.hasItem(fromUri)))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.TO_PATH");
                    // Re-adding a key that download() already queued is harmless because the set
                    // ignores duplicates. Adding it here also makes a download for this map that
                    // was queued by other means count as queued when it finishes.
                    cacheMap.setStatus(fromUri,CacheStatus.DOWNLOADING);
                    addQueued(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev710560.app829175.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            // Two independent steps run for a finished download. The first updates cacheMap and
            // the download counter when the event concerns this map. The second forwards the event
            // to AudioCacheUpdater when the map file is not current. For a foreign map file whose
            // key also exists in cacheMap, both steps run.
            if ("com.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrent) || (cacheMap.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.TO_PATH");
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setStatus(fromUri,CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent travels with the request made by download().
                        // It fires only when AUTOPLAY is true, and a cancelled PendingIntent is
                        // skipped without error.
                        if (intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Если скачивали для текущей карты кеша или из списка закачек, то надо уменьшить счетчик
                        boolean wasQueued = (isCurrent) || (isQueued(fromUri));
                        // wasQueued has to be read above, before the key is removed here. Reading
                        // it afterwards would give false for every non-current download, and the
                        // counter would never drop for those.
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            // queuedUrls goes back to null when it empties, matching its lazy
                            // creation in addQueued. isQueued treats null as an empty set.
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasQueued) {
                            activeDownloads--;
                            // Clamping at zero absorbs extra releases, such as a current-map
                            // download that finishes without having been counted. The release that
                            // reaches zero saves the map if it changed and leaves the foreground,
                            // removing the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download whose map file is not current, the whole original intent,
                    // including any autoplay extras, is handed to AudioCacheUpdater together with
                    // the target map name, key and path. Its reply arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.TO_PATH");
                        // Обновляем кеш, для которого скачали
                        if ( (cacheFilename != null) && (cacheFilename.length()>0) && (fromUri != null) && (fromUri.length()>0) && (toPath != null) && (toPath.length()>0) ) {
                            Intent i = new Intent("com.mivorio.dev710560.app829175.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME",cacheFilename);
                            i.putExtra("com.mivorio.dev710560.app829175.extra.KEY", fromUri);
                            i.putExtra("com.mivorio.dev710560.app829175.extra.PATH", toPath);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // API 26 and later, and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this,i);
                        }
                    }
                }
            }
            if ("com.mivorio.dev710560.app829175.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || (cacheMap.hasItem(fromUri)))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev710560.app829175.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev710560.app829175.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.TO_PATH");
                    if (path == null) path = "";
                    else {
                        // The notification shows only the file name: the text after the last '/'
                        // or, failing that, after the last backslash. Example:
                        // "/storage/cache/track.mp3" becomes "track.mp3", and a path with neither
                        // separator is shown whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) slash = path.lastIndexOf('\\');
                        if (slash >= 0) {
                            path = path.substring(slash+1);
                        }
                    }
                    // Progress reuses the single builder from getNotificationBuilder and the same
                    // notification id as startForeground, so each update overwrites one
                    // notification. Both byte counts are cast to int, and with the extras missing
                    // both default to 0.
                    Notification notification = getNotificationBuilder().setContentText(path).setProgress((int)total,(int)progressBytes,false).build();
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }
            // A cancelled download moves the key to CANCELLED and, when it was current or queued,
            // gives back its count by the same steps as releaseDownload.
            if ("com.mivorio.dev710560.app829175.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || (cacheMap.hasItem(fromUri)))) {
                    cacheMap.setStatus(fromUri,CacheStatus.CANCELLED);

                    if ((isCurrent) || (isQueued(fromUri))) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The downloader's error text is re-sent in the FILE extra of the ERROR broadcast.
            // Without a message, broadcastEmptyError sends one with an empty FILE instead. The
            // count is released as for a cancellation.
            if ("com.mivorio.dev710560.app829175.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || (cacheMap.hasItem(fromUri)))) {
                    cacheMap.setStatus(fromUri,CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev710560.app829175.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastEmptyError();
                    }
                    if ((isCurrent) || (isQueued(fromUri))) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater replies for downloads written into a map file that is not current.
     * Only keys still in queuedUrls release the download count. A reply for a key never queued
     * here, or already released, leaves activeDownloads unchanged.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String newPath = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.PATH");

                    // Autoplay fires from this reply when it carries AUTOPLAY and a PendingIntent.
                    // A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    boolean wasQueued = false;
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        wasQueued = true;
                    }
                    // DOWNLOADED is re-broadcast with the path reported by the updater, so clients
                    // get the same event whether the download was for the current map or another
                    // one.
                    broadcastDownloaded(key, newPath);
                    if (wasQueued) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            } else if ("com.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies only give back the download count. They produce no
                // status change and no broadcast.
                String key = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Set in onCreate. Every send and receiver registration in this class goes through this
     * process-local LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The map that API calls and receivers act on. It is created in the constructor, replaced by
     * setCurrentCache and by the preload merge, and set to null in onDestroy. Most callers check
     * it for null.
     */
    AudioCacheMap cacheMap;

    /**
     * currentFile names the map file that cacheMap belongs to, and an empty string means no file
     * yet; switchTo then merges the current map into the first file chosen. nextFile holds a file
     * to load once the running save ends.
     */
    private String currentFile = "";
    private String nextFile = "";
    /**
     * loadingFile and savingFile name the load and the save in flight, or are empty when idle.
     * They start as null and are set to empty in onCreate. Replies from the helpers are accepted
     * only when their FILENAME matches.
     */
    private String loadingFile;
    private String savingFile;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Millisecond timestamps from System.currentTimeMillis. hasChanged() is true while
     * lastChangeTime is later than lastSaveTime. Both start at 0, so a fresh service reports no
     * changes until something is stamped.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Extra observer. statusListener forwards each status change to it when it is non-null.
     */
    private StatusListener listener;

    /**
     * activeDownloads counts downloads holding the foreground notification. queuedUrls holds their
     * keys and is null, not empty, when none are pending.
     */
    private int activeDownloads;
    private Set<String> queuedUrls;

    /**
     * Registry of maps by file name, reached through the public static registerCacheMap and
     * getCacheMap and shared by every instance of the service. Because it is static, it outlives
     * onDestroy for as long as the process lives. It is a ConcurrentHashMap, so reads from other
     * threads see consistent entries.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Set as each map's changeListener. It turns the result of a delete in the map into a DELETED
     * broadcast or an ERROR broadcast carrying the unable_to_delete_file message.
     */
    private MapChangeListener mapListener = new MapChangeListener() {
        @Override
        public void onDelete(String key, String path, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * Set as each map's statusListener. Each status change stamps lastChangeTime, which makes
     * hasChanged() true and lets saveIfChanged write the map. It then broadcasts STATUS_CHANGE
     * with the status name and the key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChange(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev710560.app829175.extra.STATUS",status.name());
            intent.putExtra("com.mivorio.dev710560.app829175.extra.FILE",key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChange(key,status);
            }
        }
    };

    /**
     * Field initializers run before this body, so mapListener is already set when the first map is
     * built. statusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Saves only to currentFile and only while hasChanged() is true. With an empty currentFile,
     * startSave does nothing, so changes to an unnamed map stay in memory.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile,cacheMap);
        }
    }

    /**
     * Gives back one download counted in activeDownloads. The counter never goes below zero.
     * Reaching zero saves pending changes and removes the foreground notification.
     */
    private void releaseDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Registers map under filename, records filename as savingFile and starts AudioCacheSaver as a
     * foreground service. A second request for the name being saved is dropped until the saver's
     * reply clears savingFile. A null map or an empty name does nothing.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if ( (filename != null) && (filename.length()>0) && (map != null) ) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename,map);
                intent.putExtra("com.mivorio.dev710560.app829175.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this,intent);
            }
        }
    }

    /**
     * Saves the current map under whatever name is given, not only currentFile.
     */
    private void saveFile(String filename) {
        startSave(filename,cacheMap);
    }

    /**
     * Example: a status change at 5000 ms after a save completed at 4000 ms gives true. The SAVED
     * reply at 6000 ms makes it false again.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Starts AudioCacheLoader with plain startService and no MERGE_AND_DELETE, so its LOADED reply
     * takes the ordinary branch in AudioCacheLoaderReceiver. A name equal to loadingFile is not
     * restarted. A pending nextFile with the same name is cleared because that load is now under
     * way.
     */
    final void loadFile(String filename) {
        if ( (filename != null) && (filename.length()>0) ) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev710560.app829175.extra.FILENAME", filename);
                loadingFile = filename;
                this.startService(intent);

                if (filename.equals(nextFile)) nextFile = "";
            }
        }
    }

    /**
     * The set is created on first use as an ArraySet, which stays compact for small counts. Adding
     * a duplicate key changes nothing.
     */
    private void addQueued(String key) {
        if (queuedUrls == null) queuedUrls = new ArraySet<String>();
        queuedUrls.add(key);
    }

    /**
     * Returns false for a null key or a null set.
     */
    final boolean isQueued(String key) {
        return ( (queuedUrls != null) && (key != null) && (queuedUrls.contains(key)) );
    }

    /**
     * Built once with channel id "audio_cache", which onCreate creates on API 26 and later. The
     * builder is shared and changed in place: download() clears its text and PROGRESS events set
     * text and bar. Each build therefore reflects the last caller.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // AudioCacheApi implementation
    public final boolean download(String fromUri, boolean overwrite, boolean doAutoplay, PendingIntent pendingIntent) {
        // A key already in queuedUrls is reported as accepted without being counted again, so a
        // repeated request neither raises activeDownloads twice nor starts a second download.
        if (isQueued(fromUri)) {
            return true;
        }
        // The counter goes up and the service enters the foreground before fromUri or storage are
        // checked. A call that queues no download (already in cache, or false) gives it back.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The notification comes from the shared builder with its text cleared. Calling
        // startForeground with the same id on later calls only refreshes that notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);

        if ( (cacheMap != null) && (fromUri != null) && (fromUri.length()>0) ) {
            // Проверяем, может файл уже и так скачался?
            if ( (!overwrite) && (cacheMap.isInCache(fromUri)) ) {
                // A cached entry counts only if its file still exists. If the file was removed
                // from disk, the request falls through and downloads it again. On a hit, the
                // status becomes READY, ALREADY_IN_CACHE is broadcast and the count is given back.
                String filePath = cacheMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(fromUri, CacheStatus.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev710560.app829175.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcast);
                    releaseDownload();
                    return true;
                }
            }
            // Nothing is queued when external storage is not writable. The method then falls
            // through, releases the count and returns false.
            if (StorageUtils.isExternalStorageWritable()) {
                cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
                // The target directory is created first. getFilename picks the file name for the
                // key and setFile stores it, so getFilePath then gives the full path sent as
                // TO_PATH.
                String cacheDirPath = cacheMap.getPath();
                File cacheDir = new File(cacheDirPath);
                cacheDir.mkdirs();
                String filename = cacheMap.getFilename(fromUri);
                cacheMap.setFile(fromUri, filename);
                String saveToPath = cacheMap.getFilePath(fromUri);

                // Поставка файла на закачку
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev710560.app829175.extra.TO_PATH", saveToPath);
                intent.putExtra("com.mivorio.dev710560.app829175.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev710560.app829175.extra.AUTOPLAY",doAutoplay);
                // AUDIO_CACHE_FILENAME records which map file the download was started for.
                // FileDownloaderReceiver compares it with currentFile to choose between updating
                // cacheMap and forwarding to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME",currentFile);

                intent.putExtra("com.mivorio.dev710560.app829175.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) intent.putExtra("com.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT",pendingIntent);
                intent.putExtra("com.mivorio.dev710560.app829175.extra.OVERWRITE",overwrite);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev710560.app829175.extra.UNACCEPTABLE_MIME_TYPES",badMimeTypes);
                this.startService(intent);
                // The key is queued only after the downloader has been started. The count taken
                // above stays held until a DOWNLOADED, CANCELLED or ERROR event for this key
                // releases it.
                addQueued(fromUri);
                return true;
            }
        }
        releaseDownload();
        return false;
    }

    /**
     * Writes a "notfound_" + filename flag into the "AudioCacheService" preferences, and preload()
     * reads that flag. apply() writes asynchronously. Example: "old" stores notfound_old = true.
     * Nothing in this class clears the flag.
     */
    private static void setNotFound(Context context, String filename) {
        if ( (filename != null) && (filename.length() > 0) ) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * If no map is registered for filename, a fresh one is registered and a load is started.
     * Otherwise the registered map becomes current and, when mergeCurrent is true, first absorbs
     * the current map.
     */
    private void setCurrentCache(String filename, boolean mergeCurrent) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            // The fresh map is registered before the load starts, so getCacheMap(filename) already
            // returns it while the load runs.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            // When the load succeeds, its LOADED reply calls setCurrentCache(filename, true)
            // again, and that call takes the else branch because the name is now registered.
            loadFile(filename);
        } else {
            // The static registry outlives the service, and onDestroy clears a map's listeners, so
            // a registered map may have none. They are set again before it becomes current.
            newCacheMap.changeListener = mapListener;
            newCacheMap.statusListener = statusListener;
            if (mergeCurrent && (cacheMap != null) && (newCacheMap != cacheMap)) newCacheMap.merge(cacheMap);
            cacheMap = newCacheMap;
        }
        currentFile = filename;
    }

    /**
     * Sends ERROR with the message and with the key in FILE, as used for failed deletions.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, as used for load, save and download failures
     * that carry no key or text.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, and DELETED below, carry the key as FROM_URI and the local path as TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app829175.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored. Entries are keyed by
     * the exact filename string.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ( (filename != null) && (filename.length()>0) ) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under filename.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if ( (filename != null) && (filename.length()>0) ) {
            if (cacheMaps != null)
                result = cacheMaps.get(filename);
        }
        return result;
    }

    // AudioCacheApi implementation
    public final void preload(String filename) {
        // Starts a merge-and-delete load of another map file. It is skipped for the current file
        // and for any name flagged by setNotFound, so a file is preloaded until it is absorbed or
        // found missing. A successful reply merges the current map into it and deletes that file.
        boolean doPreload = (filename.length()>0);
        if (doPreload) {
            boolean alreadyFailed = false;
            if (filename.length()>0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    alreadyFailed = preferences.getBoolean("notfound_"+filename, false);
                }
            }
            boolean isCurrent = filename.equals(currentFile);
            doPreload = ( (!alreadyFailed) && (!isCurrent) );
        }

        if (doPreload) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev710560.app829175.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev710560.app829175.extra.MERGE_AND_DELETE",true);
            this.startService(intent);
        }
    }

    // AudioCacheApi implementation
    public final boolean hasItem(String key) {
        return  (cacheMap != null) && (cacheMap.hasItem(key));
    }

    // AudioCacheApi implementation
    public final CacheItem getItem(String key) {
        // Without a map, returns CacheItem.empty() instead of null.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    // AudioCacheApi implementation
    public final boolean isInCache(String key) {
        return (cacheMap != null) && (cacheMap.isInCache(key));
    }

    /**
     * A plain download request: it keeps an existing cached file and uses no autoplay and no
     * PendingIntent.
     */
    @Override
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri,false,false,null);
    }

    // AudioCacheApi implementation
    public final boolean delete(final String key) {
        // true means the delete was accepted: the key was in cache and storage was writable. File
        // removal is asynchronous, so true does not mean the file is gone, and a failure arrives
        // later as an ERROR broadcast. An empty stored path also returns true without changing
        // anything.
        boolean result = (cacheMap != null) && (key != null) && (key.length() > 0) && (StorageUtils.isExternalStorageWritable()) &&  (cacheMap.isInCache(key));
        if (result) {
            final String path = cacheMap.getFilePath(key);
            if ((path != null) && (path.length()>0)) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback reads the cacheMap field when it runs, so it acts on whichever
                    // map is current at that moment.
                    DeleteCallback callback = new DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean isComplete) {
                            if (isComplete) {
                                // Удаляем из кеша
                                cacheMap.setItemFlag(key, false);
                                // Делаем, чтобы статус был готов к следующей скачке
                                cacheMap.setStatus(key, CacheStatus.READY);
                                // Шлем широковещательное сообщение
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(path);
                }
                else {
                    // A file already missing from disk needs no task. The entry is reset at once,
                    // and no DELETED broadcast is sent.
                    cacheMap.setItemFlag(key, false);
                    // Делаем, чтобы статус был готов к следующей скачке
                    cacheMap.setStatus(key, CacheStatus.READY);
                }
            }
        }
        return result;
    }

    // AudioCacheApi implementation
    public final String getFilePath(String key) {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        // These setters do nothing when cacheMap is null, as it is after onDestroy.
        if (cacheMap != null) cacheMap.setStatus(fromUri,status);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean isDownloaded) {
        if (cacheMap != null) cacheMap.setItemFlag(fromUri,isDownloaded);
    }

    @Override
    public final void updateProgress(String fromUri, int progressPercent) {
        if (cacheMap != null) cacheMap.updateProgress(fromUri,progressPercent);
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled, and other statuses are left alone. Like
        // download(), the request carries currentFile as AUDIO_CACHE_FILENAME.
        if ( (cacheMap != null) && (key != null) && (key.length() > 0) ) {
            CacheStatus status = cacheMap.getStatus(key);
            final boolean isQueued = status == CacheStatus.QUEUED;
            final boolean isDownloading = status == CacheStatus.DOWNLOADING;
            if ( (isQueued) || (isDownloading) ) {
                // Перевод статуса в CANCELLED происходит при получении броадкаста FileDownloader

                Intent intent = new Intent("com.mivorio.dev710560.app829175.FileDownloader.action.CANCEL", null,getApplicationContext(),FileDownloader.class);
                intent.putExtra("com.mivorio.dev710560.app829175.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev710560.app829175.extra.TIMESTAMP",System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev710560.app829175.extra.AUDIO_CACHE_FILENAME",currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final void switchTo(String filename) {
        // An empty name does nothing, and so does switching to the current file.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;
                // Если файл, из которого мы переключаемся, пустой, то объединяем текущую карту с новой
                if ( (currentFile == null) || (currentFile.length() <= 0) ) {
                    setCurrentCache(filename, true);
                    return;
                }
                // Сначала сохраним все в прежний файл
                registerCacheMap(currentFile,cacheMap);
                // The old map is registered and saved under its own name before cacheMap is
                // replaced, so the old file keeps its entries even though the new map starts
                // without them.
                saveFile(currentFile);
            }
            // mergeCurrent is false here, so the new file gets its registered map, or a fresh map
            // that is then loaded, without the old file's entries. With cacheMap null, nothing is
            // saved first.
            setCurrentCache(filename, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, and clients reach the
        // AudioCacheApi methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the one in getNotificationBuilder, and channels
        // exist only from API 26. Low importance, no lights, no vibration, no badge and hiding on
        // the lock screen keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel  = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // A map built by the constructor is kept, and a missing or EMPTY map is replaced.
        // Attaching statusListener here is what makes status changes start stamping
        // lastChangeTime.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once, guarded by its field. loadingFile and savingFile
        // are reset to empty alongside, so helper replies are compared against empty rather than
        // null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev710560.app829175.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev710560.app829175.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app829175.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver,intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app829175.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver,intentFilter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app829175.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver,intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app829175.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver,intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Once the receivers are unregistered, helper replies arriving after this point are no
        // longer handled, and the markers are reset along with them.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save starts AudioCacheSaver if there are unsaved changes. Its reply will not be
        // received, because the saver receiver is already gone.
        saveIfChanged();

        // The map object stays in the static registry, so its listeners are cleared here, dropping
        // their references to this service. setCurrentCache attaches them again when the map is
        // reused.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.changeListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each intent here needs an action. START only starts the service and SET_ITEM does
        // nothing, while the other actions map to the API methods.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev710560.app829175.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev710560.app829175.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, saveFile and
            // loadFile ignore the request.
            if ( ((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0) ) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED true, the save runs only while hasChanged() is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.ONLY_IF_CHANGED",false);
            if ( (!onlyIfChanged) || (hasChanged()) ) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev710560.app829175.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FILENAME");
            if ( ((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0) ) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev710560.app829175.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FROM_URI"),intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.OVERWRITE",false),intent.getBooleanExtra("com.mivorio.dev710560.app829175.extra.AUTOPLAY",false),intent.getParcelableExtra("com.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev710560.app829175.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev710560.app829175.extra.FROM_URI"));
        }
        // START_NOT_STICKY means Android does not recreate the service after its process is
        // killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
