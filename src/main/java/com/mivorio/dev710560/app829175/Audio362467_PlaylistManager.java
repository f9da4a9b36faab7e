/*
 * Runs as a background service that loads, expands and saves one playlist on its worker thread,
 * handling one request intent at a time and reporting each outcome as a local broadcast.
 * onHandleIntent sends LOAD to loadPlaylist, builds an expander from resource arrays for EXPAND,
 * and hands SAVE, or EXPAND with saving requested, to savePlaylist. Progress is kept twice: in the
 * volatile status field, which error broadcasts report, and in shared preferences, which the
 * static getStatus queries read from any component. The result of a load or expand is held in the
 * static loadedPlaylist, so EXPAND and SAVE act on whatever the last successful load or expand
 * left there. A CANCEL intent is caught in onStartCommand on the main thread and flags any running
 * loader or expander.
 */
package com.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio362467_PlaylistManager extends IntentService {

    /**
     * Also used as the name of the shared-preferences file that holds the persisted status.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager";

    /**
     * Request actions: onHandleIntent acts on LOAD, EXPAND and SAVE, while CANCEL is acted on in
     * onStartCommand.
     */
    static final String ACTION_LOAD = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager.action.CANCEL";

    /**
     * Result actions, all sent through the local broadcaster, so only this process receives them.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev710560.app829175.Audio362467.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name, and EXTRA_PLAYLIST_ID carries the playlist's id
     * rather than the playlist itself.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String TAG_STATUS = "STATUS";

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, which is why they are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that it outlives each service instance and other components can read it after a
     * LOADED or EXPANDED broadcast, which carries only the id.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Every ACTION_ constant in this class begins with the returned string, but the EXTRA_
     * constants do not.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX + ".";
    }

    public Audio362467_PlaylistManager() {
        super("Audio362467_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio362467_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so an interrupted destroy does not
        // mark the save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These queries read the persisted status, not the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        // With no stored status the result is UNKNOWN.
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(TAG_STATUS)) {
            String statusName = settings.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            retVal = PlaylistStatus.valueOf(statusName);
        }
        return retVal;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio362467_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Saves the given playlist to a file, then broadcasts
     * ACTION_PLAYLIST_SAVED when done.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Starts true so that a null playlist or a null or empty file name falls straight through
        // to the error branch.
        boolean failure = true;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            failure = false;
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that CANCEL and onDestroy can reach it while the save runs.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
                failure = true;
            }
        }
        if (failure) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Called before each broadcast, because broadcastError and the NOT_LOADED intent read the
     * field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(TAG_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                settingsEditor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread even while onHandleIntent is busy, so
            // cancellation reaches the current job instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, but onHandleIntent has no branch for it and ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Loads the playlist file and broadcast the result.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 86400000 ms, that is 24 hours, while
                // createLoadIntent passes 0 for no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // A cancel flag from the service, the loader or a leftover expander outranks a
                // loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    // Triggered when the playlist has been loaded
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Save a reference to the loaded playlist
                    loadedPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is FRESH-less: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader reported itself cancelled.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the loaded playlist from resource arrays and broadcasts the result once finished.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist skeletonPlaylist = getLoadedPlaylist();
                if (skeletonPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = skeletonPlaylist.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test when the flag is set, but savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpansion = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancelled flag is checked once, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(skeletonPlaylist.id, skeletonPlaylist.title);
                            if (expander != null) {
                                String[] localizedFiles =  res.getStringArray(filesId);
                                String[] localizedTitles = res.getStringArray(titlesId);
                                String[] localizedDescriptions = res.getStringArray(descriptionsId);
                                String[] localizedTypes = res.getStringArray(trackTypesId);

                                // Copy track data from skeletonPlaylist
                                expander.files = skeletonPlaylist.files;
                                expander.titles = skeletonPlaylist.titles;
                                expander.descriptions = skeletonPlaylist.descriptions;
                                expander.trackTypes = skeletonPlaylist.trackTypes;

                                // build() turns the expanded data into a new Playlist that
                                // replaces the skeleton.
                                playlist = expander.expand(localizedFiles, localizedTitles, localizedDescriptions, localizedTypes).build();
                            }
                        }
                    }
                    // If Resources was null, playlist stays null and the ERROR_EXPANDING branch
                    // runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before any receiver hears of the expansion.
                        AudioService.onPlaylistExpanded(playlist);

                        // Triggered when the playlist has been expanded
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save a reference to the loaded playlist
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);

                        // Saving happens after the EXPANDED broadcast, so the status goes
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND needs an earlier successful load, or expand, to have set
                    // loadedPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds, expanded or as loaded, and a null playlist
                // ends in ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist retVal = null;
        // Each load replaces the field, so a later cancel flags only the newest loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            boolean failure = true;
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // When only cancelled, failure becomes false and the status stays LOADING, and
                // onHandleIntent turns the null result into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    failure = loader.isFailed();	// Cancelled is not an error, failed is
                } else {
                    long age = now - loader.timestamp;
                    // With maxAge 1000 and a timestamp 1500 ms old, the age exceeds the limit, so
                    // the result is STALE and null, while a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        failure = false;
                        retVal = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retVal);
                    } else {
                        failure = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first, and a
                // missing file counts as NOT_FOUND rather than an error.
                failure = false;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                failure = true;
            }
            if (failure)
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return retVal;
    }
}
