/*
 * Carries out playlist load, expand and save requests one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. onHandleIntent dispatches by action to
 * loadPlaylist, the inline expand branch or savePlaylist. Each path records progress through
 * setStatus, which also persists the status name to private SharedPreferences so that readStatus
 * and the static isX helpers can query it from other components. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests read, so a load or
 * setCurrentPlaylist call must come first. Cancel requests are intercepted in onStartCommand on
 * the main thread, where they mark the active loader and expander while the worker is still busy.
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

public class Audio362449_PlaylistManager extends IntentService {

    /**
     * Extra keys built on this prefix name values both on incoming request intents and on outgoing
     * broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app829175.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * onHandleIntent and onStartCommand compare incoming actions against these strings, and
     * getActionPrefix exposes the shared prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app829175.Audio362449.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app829175.Audio362449.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Default maximum playlist age when the load intent carries none: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * setStatus stores the status enum name under this key, and readStatus parses it back with
     * valueOf.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String PRIVATE_PREFERENCES = "com.mivorio.dev710560.app829175.Audio362449.PlaylistManager";
    /**
     * This field is static, so the playlist outlives the service instance and is what
     * setCurrentPlaylist and getCurrentPlaylist read and write.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while the worker thread assigns and uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel request sets this flag, it stays true for the rest of this instance's life, so
     * later load and expand intents in the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * This holds the in-memory copy of the last status, and broadcastError and the not-loaded
     * broadcast read its name for the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio362449_PlaylistManager() {
        // The name passed here labels the IntentService worker thread.
        super("Audio362449_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check, so a file is accepted whatever its
     * saved timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio362449_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every broadcast path dereferences
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also creates a loader, so checking for SAVING keeps destruction from marking a
        // save's loader cancelled; an active load loader and any active expander are cancelled.
        if (status != PlaylistStatus.SAVING && isLoaderPendingOrRunning())
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        if (isExpanderPendingOrRunning())
            expander.cancel();
        super.onDestroy();
    }

    /**
     * These helpers are null-safe and treat both pending and running work as active.
     */
    private boolean isExpanderPendingOrRunning() {
        return expander != null &&
                (expander.isPending() || expander.isRunning());
    }

    private boolean isLoaderPendingOrRunning() {
        return loader != null &&
                (loader.isPending() || loader.isRunning());
    }

    /**
     * This runs on the worker thread for one queued intent at a time, so a load, an expand and a
     * save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String targetFile = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the default 86400000 ms, a file saved 25 hours ago has an
                // age of 90000000 ms and is reported STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING, and when the name
                // is null the error broadcast carries no filename extra.
                if (targetFile == null || "".equals(targetFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(targetFile, null);
                    return;
                }
                Playlist playlist = loadPlaylist(targetFile, maxAge);
                // Cancellation is checked after loadPlaylist returns, so a cancel during the load
                // overrides even a loaded playlist; expander still refers to the last expand run,
                // if there was one.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(targetFile, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, targetFile);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting, so a receiver that calls
                        // getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, targetFile);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist held in currentPlaylist, and when none is held
                // it fails with ERROR_EXPANDING and a broadcast with no extras.
                Playlist incomplete = currentPlaylist;
                if (incomplete == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = incomplete.id;
                Playlist expanded = null;
                // Missing resource ids default to 0, which getStringArray cannot resolve and
                // answers with Resources.NotFoundException, so callers must supply all four ids.
                int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String newName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the flag set the save is attempted and
                // then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfter = !"".equals(newName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incomplete.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.title);
                        if (expander != null) {
                            // The four arrays come from resources, while the expander is first
                            // seeded with the lists already in the playlist; expand then takes the
                            // arrays, and build yields the new Playlist.
                            String[] files = res.getStringArray(files_id);
                            String[] titles = res.getStringArray(titles_id);
                            String[] descriptions = res.getStringArray(descriptions_id);
                            String[] trackTypes = res.getStringArray(trackTypes_id);
                            // Inject already loaded data
                            expander.files = incomplete.files;
                            expander.descriptions = incomplete.descriptions;
                            expander.titles = incomplete.titles;
                            expander.trackTypes = incomplete.trackTypes;

                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes precedence over a built result, and playlistId is
                // captured before expansion so that the error names the playlist being expanded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // The optional save runs after the EXPANDED broadcast and moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expanded, newName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This local shadows the static field and holds the playlist from the last load,
                // expand or setCurrentPlaylist call; a null value ends in ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                String targetFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, targetFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Both arguments are validated before saving, and an IOException from save is logged and falls
     * through to the failure branch because succeeded stays false.
     */
    private void savePlaylist(Playlist playlist, String targetFile) {
        if (playlist == null || targetFile == null || "".equals(targetFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is stored in the shared field so that a cancel request can mark it, although
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        boolean succeeded = false;
        try {
            loader.save(this, targetFile);
            // This flag is set only once save has returned without throwing.
            succeeded = true;
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, targetFile);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFile, null);
        }
    }

    /**
     * Returns null on every failure. Status is set on each path except a cancelled
     * loader, which leaves LOADING in place.
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus failureStatus = null;
        // The loader is published before load begins, so onStartCommand can mark it cancelled
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so age is measured from when the request
                // started, not from when the read finished.
                long now = System.currentTimeMillis();
                loader.load(this, name);
                // If loader is cancelled or failed, "playlist" will be null.
                if (loader.isFailed() || loader.isCancelled()) {
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A maxAge of 0 or less disables the freshness check entirely.
                if (maxAge > 0) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a save time in the future, is treated as
                    // stale as well.
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // Only a file that passed the age check, or skipped it, becomes a playlist, and
                // FRESH is set in both cases.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, so the not-loaded broadcast can
                // tell it apart from a read error.
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // This point is reached only through a catch block, and both catch blocks assign
            // failureStatus, so it is non-null here.
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * This reads the status persisted by setStatus and returns UNKNOWN when none is stored;
     * valueOf throws IllegalArgumentException if the stored string matches no constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final SharedPreferences preferences = context.getSharedPreferences(Audio362449_PlaylistManager
                .PRIVATE_PREFERENCES, Context.MODE_PRIVATE);
        return preferences != null && preferences.contains(STATUS_KEY) ?
                PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    /**
     * commit writes to storage before returning, which is acceptable here because setStatus is
     * called on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(Audio362449_PlaylistManager
                .PRIVATE_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the status first, and
     * null arguments simply omit their extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL marks the loader and
     * expander at once instead of waiting behind the running intent. The intent still goes to
     * super, is queued, and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The playlist set here replaces the one that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper even when the
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
