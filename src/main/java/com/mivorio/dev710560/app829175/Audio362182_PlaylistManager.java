/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader, rejects
 * copies older than the allowed age, and puts the result in the static currentPlaylist. An expand
 * takes that static playlist, builds a larger one with a PlaylistExpander from four string-array
 * resources, and may save it afterwards. A save writes whatever currentPlaylist holds. Each step
 * records its status both in a field and in a private preferences file, so the static helpers can
 * query progress from other components. A cancel intent is handled in onStartCommand before it is
 * queued: it sets a flag, cancels the live loader or expander, and stops the service.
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

/**
    An IntentService subclass for handling asynchronous task requests in
    a service on a separate handler thread. Broadcasts loading, expanding,
    saving & error states.
 */
public class Audio362182_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. It is volatile because onDestroy and onStartCommand read it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced on each load and each save, so it refers to whichever file operation ran last; the
     * main-thread callbacks cancel it through its state.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true only by a cancel intent and never reset here, so every later load on this
     * instance reports CANCELLED_LOADING and every later expand returns early.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is the only way the loaded or expanded
     * playlist reaches other code, since broadcasts carry just its id.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public Audio362182_PlaylistManager() {
        super("Audio362182_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the preferences keep the last stored value
        // until the first setStatus, so readStatus can still return an older status.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check, because loadPlaylist compares ages only when maxAge
     * > 0.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio362182_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // force loading the file
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            // cancel loading/reading when the Service is killed, except if we're
            // saving (i.e. overwriting) a playlist file
            playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() ||  playlistExpander
                .isRunning())) {
            // cancel loading/reading when the Service is killed
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Queued intents run one after another on the worker thread, so a save never overlaps a
        // load or an expand; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a missing filename moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale; createLoadIntent
                // always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null filename and "" both end in ERROR_LOADING; for null, broadcastError
                // leaves out the filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The cancel signals are checked only after the load has finished, so any one
                    // of the three turns a successfully read playlist into CANCELLED_LOADING, and
                    // currentPlaylist is left unchanged.
                    if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // the playlist itself is handed over through a static field,
                            // only its id is broadcast
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            // With no cancel, a null playlist leaves a status such as STALE,
                            // NOT_FOUND or ERROR_LOADING, which is sent so receivers can tell a
                            // too-old file from a missing one.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand depends on a playlist already being set by an earlier load, an earlier
                // expand, or setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four resource ids must be supplied, because each one is passed to
                // getStringArray without a check; 0 is not a valid resource id.
                final int filesRes = intent
                        .getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesRes = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descRes = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesRes = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the "" test. For example, with no filename and the flag
                // set to true, saveAfterExpanding is true and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // The cancel flag is checked before any resource arrays are read, so a cancel that
                // arrived earlier skips the whole expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander is made for each expand so that onStartCommand and
                        // onDestroy cancel the current one; it takes its id and title from the
                        // constructor and the other metadata from the source playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String [] files = res.getStringArray(filesRes);
                            final String [] titles = res.getStringArray(titlesRes);
                            final String [] descs = res.getStringArray(descRes);
                            final String [] trackTypes = res.getStringArray(trackTypesRes);
                            playlistExpander.author = playlist.author;
                            playlistExpander.genre = playlist.genre;
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;
                            // expandedPlaylist stays null when getResources returns null, which
                            // leads to ERROR_EXPANDING below.
                            expandedPlaylist = playlistExpander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand or build wins over a playlist that was
                // built.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the playlist before currentPlaylist is replaced
                    // and before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // the playlist itself is handed over through a static field,
                    // only its id is broadcast
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                    // The save runs after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when no resources were available or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the playlist held in currentPlaylist when this intent runs, which may be
                // one set by setCurrentPlaylist rather than by a load.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int
            startId) {
        // handle a cancel request right away, before the queued intents are processed
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread, possibly while the worker is in the middle of a load
            // or an expand; those loops see the cancel through their own state, and onHandleIntent
            // checks the flag once they return.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
        Loads a playlist from the given file.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Failure statuses are collected here and set once after the try; success statuses are set
        // inside it.
        PlaylistStatus newStatus = null;
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // file's age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read leaves the playlist null without setting a status
                // here, so status stays LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = currentTime - playlistStore.timestamp;
                    // With maxAge 86400000 and a file timestamp 90000000 ms before currentTime,
                    // age is 90000000 and the file is STALE; a timestamp in the future gives a
                    // negative age, which is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // treat too old files as if the loading failed
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for a
                        // cancel.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return (playlist);
    }

    /**
        Saves the given playlist to the given file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or "" filename, and an IOException from save all fall through
        // to ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Setting SAVING before the write keeps onDestroy from cancelling this loader while
            // the file is being written.
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field makes this save visible to onStartCommand and onDestroy, which
            // can mark it cancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                // Returning here skips the shared error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
        Broadcasts the current error status.
     */
    private void broadcastError(final String filename, final String
            playlistId) {
        // The broadcast carries status.name(), so callers must call setStatus first; every caller
        // in this class does.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * commit writes the preferences synchronously on the calling thread, so readStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A missing key gives UNKNOWN; a stored string that does not match an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus sts = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences
                (STATUS_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
            sts = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return (sts);
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a service
     * instance and still report the last written status after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus sts = readStatus(context);
        result = ((sts == PlaylistStatus.LOADING) || (sts == PlaylistStatus
                .EXPANDING));
        return (result);
    }

    static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus sts = readStatus(context);
        result = (sts == PlaylistStatus.EXPANDING);
        return (result);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus sts = readStatus(context);
        result = ((sts == PlaylistStatus.SAVING) || (sts == PlaylistStatus
                .EXPANDING));
        return (result);
    }

    /**
     * Lets a caller supply the playlist that later expand and save intents will use, without
     * loading it first.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
        Get the most recently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /*
        Broadcast Actions supported by this Service.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.action.CANCEL";

    /**
     * LOADED carries the filename and playlist id, NOT_LOADED carries the status and filename,
     * EXPANDED carries the id, SAVED carries the filename, and ERROR carries the status plus a
     * filename and id when known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the actions and broadcasts; only this one is
     * visible to the rest of the package, because createLoadIntent needs it.
     */
    static final String EXTRA_FILENAME =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
        Preferences file and key holding the last status.
     */
    private static final String STATUS_PREFS_FILE =
            "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager";
    /**
     * Holds the enum name of the status, which readStatus turns back into a constant.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Every ACTION_ and BROADCAST_ string begins with this prefix, so receivers can match them;
     * the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app829175.Audio362182.PlaylistManager.";
    }

}
