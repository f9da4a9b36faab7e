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

/**
 * An {@link IntentService} implementation used to load, save and expand {@link Playlist}s.
 */
public class Audio362190_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD_PLAYLIST action
    private static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PREFIX =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev710560.app829175.Audio362190.PlaylistManager.broadcast.ERROR";


    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Applies only when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE =  24 * 60 * 60 * 1000;

    // The most recently loaded playlist
    private static Playlist lastPlaylist = null;

    // Current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can cancel the running
     * loader from another thread. The same applies to expander.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Read on the worker thread and written from onStartCommand on the main thread, hence
     * volatile.
     */
    private volatile boolean cancelled; // Set to true when stopSelf() is called
    private LocalBroadcastManager broadcastManager;

    public Audio362190_PlaylistManager() {
        super("Audio362190_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from a named file without a maximum playlist age.
     * @param context Context to create intent in.
     * @param filename File to load.
     * @return New intent suitable for passing to {@link Audio362190_PlaylistManager#startService(android.content.Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio362190_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist. Leaving the extra out would apply
        // DEFAULT_MAX_PLAYLIST_AGE instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the named file.
     * @param filename Name of playlist file.
     * @param maxAge Maximum age (in milliseconds) of the playlist to load, as recorded in the file. If the
     * playlist found is older than this then it will not be loaded and the status is set to
     * {@link PlaylistStatus#STALE}. If <code>maxAge</code> is less than or equal to 0 then no age check is performed
     * (i.e. all playlists are considered fresh - use with care!).
     * @return Loaded playlist or <code>null</code> on failure.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (store != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // On cancel, status is left as the caller set it and
                // null is returned. The caller checks cancellation separately.
                if (!(store.isCancelled() || store.isFailed())) {
                    // Check how old file is
                    long age = now - store.timestamp;
                    // A maxAge of 0 or less disables the check. A negative age, meaning a file
                    // timestamp later than now, is treated as stale. Example: with maxAge
                    // 86,400,000 and a file written 25 hours ago, age is 90,000,000, so the
                    // playlist is STALE and null is returned.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists, never stale or failed
                        // ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the prefix of this service's action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the playlist outlives service instances. The expand and save actions both operate
     * on it.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file.
     * @param playlist Playlist to save.
     * @param filename File to save playlist in.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOK = false;

        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Save playlist in its present form
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast success
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                    // No error
                    saveOK = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (! saveOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the status of an ongoing or completed operation to load, save or expand a playlist.
     * @param newStatus New playlist status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Status is persisted so the static isLoading, isExpanding and isSavingOrExpanding
                // checks work from any context without a service instance. commit() writes
                // synchronously, so a read straight after sees the new value.
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends out a broadcast to indicate that the service has encountered an error. Always puts details
     * of the current {@link PlaylistStatus} in the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast a message with details of the error that has occurred
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read when the intent is built, so callers set the error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the most recently loaded or created playlist or <code>null</code> if there isn't one.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns the status stored in an app's shared preferences
     * @param context Context from which to retrieve most recent status.
     * @return Playlist status or {@link PlaylistStatus#UNKNOWN} if there isn't one.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            // The stored string must be the name of a PlaylistStatus constant. If a constant is
            // renamed, valueOf throws IllegalArgumentException for a value written earlier.
            stat = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return stat;
    }

    /**
     * Returns true if a playlist is being expanded.
     * @param context Context from which to retrieve most recent status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is being loaded or expanded.
     * @param context Context from which to retrieve most recent status.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is being saved or expanded.
     * @param context Context from which to retrieve most recent status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any ongoing tasks
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Perform standard tasks
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is used only when the extra is absent. createLoadIntent always sets
                // it to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked before the null test, because a cancelled load also returns null.
                    // This keeps CANCELLED_LOADING apart from PLAYLIST_NOT_LOADED.
                    if (cancelled || ((store != null) && store.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // Broadcast a message with details of the failed attempt to load
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from the status: STALE, NOT_FOUND or
                            // ERROR_LOADING as set in loadPlaylist.
                            bIntent.putExtra(EXTRA_STATUS, status.name());
                            bIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bIntent);
                        } else {
                            // Keep the playlist just loaded
                            if (playlist != null) {
                                // Broadcast a message with details of the loaded playlist
                                Intent bIntent = new Intent();
                                bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so a receiver calling
                                // getLastPlaylist sees the playlist named in the intent.
                                lastPlaylist = playlist;
                                bIntent.putExtra(EXTRA_FILENAME, filename);
                                bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currPlaylist = getLastPlaylist();
                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expansion, so cancel and error broadcasts name the playlist
                    // that was being expanded.
                    String unexpandedId = currPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // All four ids must be supplied. 0 is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException for a missing extra.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else {
                        if (currPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(
                                        currPlaylist.id, currPlaylist.title);

                                if (expander != null) {
                                    String[] filesArray = r.getStringArray(filesResId);
                                    String[] titlesArray = r.getStringArray(titlesResId);
                                    String[] descsArray = r.getStringArray(descsResId);
                                    String[] typesArray = r.getStringArray(typesResId);

                                    expander.author = currPlaylist.author;
                                    expander.artwork = currPlaylist.artwork;
                                    expander.description = currPlaylist.description;
                                    expander.genre = currPlaylist.genre;

                                    expandedPlaylist = expander.expand(filesArray, titlesArray,
                                            descsArray, typesArray).build();
                                }
                            }
                        }
                    }

                    // Cancellation of the expander takes precedence over any playlist it built.
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    } else if (expandedPlaylist != null) {
                        // Expanded
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast a message with details of the expanded playlist
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so getLastPlaylist and a following
                        // ACTION_SAVE_PLAYLIST use the expanded playlist.
                        lastPlaylist = expandedPlaylist;
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bIntent);

                        if (saveAfterExpanding) {
                             savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Playlist expansion has failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLastPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Do nothing. Cancellation is handled by onStartCommand(). */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent works through the queue on a
        // worker thread, so a cancel must act here. Waiting for the queue to reach ACTION_CANCEL
        // would let the current task finish first.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Cancel current loading, expanding or saving task
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Ending the service also triggers onDestroy, which cancels any pending or running
            // store or expander again.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
