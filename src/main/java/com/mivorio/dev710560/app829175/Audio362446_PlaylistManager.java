/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent's action. Each job records its progress through setStatus, which keeps the
 * value in a volatile field and commits it to private shared preferences so the static getStatus
 * helpers can read it from any context. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. A successful load sets the static current playlist, expand rebuilds
 * that playlist from string-array resources and can chain into a save, and save writes the current
 * playlist. A cancel intent is caught in onStartCommand before it is queued, flagging the running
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

public class Audio362446_PlaylistManager extends IntentService {

    /**
     * Action strings select the job in onHandleIntent; createLoadIntent builds intents for
     * ACTION_LOAD.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.action.CANCEL";

    /**
     * Preferences file holding the persisted status under the key STATUS, written by setStatus and
     * read by getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager";

    /**
     * Local broadcast actions sent through broadcastManager; receivers tell outcomes apart by
     * action, and failure broadcasts also carry the status name in EXTRA_PARAM_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_PARAM_FILENAME is used both in request intents and in outgoing broadcasts;
     * EXTRA_PARAM_PLAYLIST_ID and EXTRA_PARAM_STATUS appear only in broadcasts.
     */
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read by the expand job; a true value chains a save to EXTRA_PARAM_FILENAME once expansion
     * succeeds.
     */
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_STATUS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set in onCreate; every broadcast from the jobs goes through it, so broadcasts stay inside
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * it is never cleared within one instance, and onStartCommand calls stopSelf at the same time
     * it sets it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; onDestroy reads it to avoid cancelling a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit intent for this service with ACTION_LOAD; passing it to startService
     * queues a load on the worker thread.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio362446_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // max age of 0 means don't care. We load whatever is there
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Shared by the load and save jobs on the worker thread and by onStartCommand and onDestroy on
     * the main thread; savePlaylist replaces it with a loader wrapping the playlist being saved,
     * so the cancel paths act on whichever job set it last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException.
     * On cancel without an exception the status is left unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Load a playlist from serialised storage
        //
        // If the loaded playlist is too old, don't return it
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Work out the age of the stored playlist
                // This is later compared to the max age arg
                long startTime = System.currentTimeMillis();
                // Blocks the worker thread; afterwards cancel and failure are read from the
                // loader's state, which onStartCommand may have set to CANCELLED during the load.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: startTime 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                // which passes a one-day maxAge of 86,400,000.
                long age = startTime - loader.timestamp;
                // maxAge of 0 or less skips the check. A negative age, with timestamp after
                // startTime, counts as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here on the worker thread, before onHandleIntent's cancel
                // check and before currentPlaylist is set.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, NOT_FOUND, which a receiver can tell apart
                // from ERROR_LOADING in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance
     * exists; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys,
     * which use a prefix without the Audio362446 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app829175.Audio362446.PlaylistManager.";
    }

    /**
     * Static so it outlives the service instance; this class sets it after a successful load or
     * expand and reads it as the input to expand and save.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These predicates go through getStatus, so they report the last committed status rather than
     * the live field, and work with no running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio362446_PlaylistManager() {
        super("Audio362446_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Be sure to cancel any pending loads or expands if the service is being closed
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by writing its state directly, as onStartCommand does; the
            // SAVING test above keeps a save, which also uses the loader field, from being cut
            // short.
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        // Keep the local status up to date
        this.status = status;

        // Save the current status in shared prefs so that consumers of this service
        // can establish the status of the service if it gets destroyed and then re-created
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any following
                // broadcast and a receiver calling getStatus sees the matching value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_PARAM_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so load, expand and save jobs
     * within an instance do not overlap; onStartCommand and onDestroy reach the shared fields from
     * the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Tell any interested parties that the service is busy
                setStatus(PlaylistStatus.LOADING);

                // Default max age of one day
                long maxAge = 86400000L;

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // An intent without this extra gets the one-day default; createLoadIntent always
                // sets 0, so its loads skip the age check.
                maxAge = intent.getLongExtra(
                        EXTRA_PARAM_MAX_AGE_MILLISECS,
                        maxAge);
                // Playlist filename is required
                if (filename == null || "".equals(filename)) {
                    // An absent or empty filename fails before any file access; when it was null
                    // the error broadcast has no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns because onStartCommand can set these flags
                // mid-load; any loaded result is then discarded and currentPlaylist is left as it
                // was.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Don't broadcast the fact that a playlist was loaded
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Tell any interested parties that the action has taken place
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                    // currentPlaylist is set before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist gets this playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Report that the playlist was not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                int filesResid = 0;
                int titlesResid = 0;
                int descriptionsResid = 0;
                int trackTypesResid = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                // Expansion works on the playlist from the last successful load or expand, so one
                // of those must have run first.
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;

                // Missing resource id extras fall back to 0.
                filesResid =
                        intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, filesResid);
                titlesResid =
                        intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, titlesResid);
                descriptionsResid =
                        intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, descriptionsResid);
                trackTypesResid =
                        intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, trackTypesResid);

                filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Needs both the flag and a filename other than empty; a null filename passes this
                // test, and savePlaylist then rejects it and reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    playlist = expandPlaylist(playlist,
                            filesResid, titlesResid, descriptionsResid, trackTypesResid);
                }

                // A cancel that arrives during expandPlaylist is seen here through the expander,
                // and the built playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told, currentPlaylist replaced and EXPANDED broadcast before
                    // any save, so a chained save's SAVED or error broadcast follows the expanded
                    // one.
                    AudioService.onPlaylistExpanded(playlist);

                    // Tell any interested parties that the action has taken place
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Kept after expandPlaylist returns; onStartCommand and onDestroy cancel it through this field
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Builds a new playlist with the source's id and title. It copies author, artwork, description and
     * genre, then adds tracks from the four string arrays. Returns null if resources are
     * unavailable.
     */
    private Playlist expandPlaylist(
            Playlist playlist,
            int filesResid, int titlesResid, int descriptionsResid, int trackTypesResid) {

        Resources resources = getResources();
        if (resources != null) {

            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                String files[] = resources.getStringArray(filesResid);
                String titles[] = resources.getStringArray(titlesResid);
                String descriptions[] = resources.getStringArray(descriptionsResid);
                String trackTypes[] = resources.getStringArray(trackTypesResid);
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.author = playlist.author;
                playlistExpander.artwork = playlist.artwork;
                playlistExpander.description = playlist.description;
                playlistExpander.genre = playlist.genre;
                // build() yields a new Playlist that replaces the local reference; the source
                // playlist object is not written to here.
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            } else {
                playlist = null;
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Each call ends in one broadcast: SAVED on success, or an error broadcast with ERROR_SAVING
     * when the playlist or filename is missing or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping this playlist, so a cancel from
            // onStartCommand during the save marks this loader, while onDestroy skips it because
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            boolean saved = false;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Tell any interested parties that the action has taken place
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The flag gates the early return so the IOException path falls through to the
                // shared error handling below.
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            if (saved) {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while a job is still running on the worker thread; the cancel intent still goes to
     * super and is queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Cancel any ongoing operation
                cancelled = true;
                if (loader != null) {
                    // Mark the loader as cancelled
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel checks for the
                // loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
