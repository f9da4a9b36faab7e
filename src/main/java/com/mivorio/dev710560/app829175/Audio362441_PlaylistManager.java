/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intents that carry the ACTION_ and EXTRA_ constants. Each step records a
 * PlaylistStatus both in mStatus and in private shared preferences, so other components can poll
 * it through readStatus and its helpers, and each outcome is announced by a local broadcast. The
 * playlist last loaded or expanded is kept in the static sLastPlaylist, which is what expand works
 * from and what save writes. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the running loader or expander before the queued work checks it.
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

public class Audio362441_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";

    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.ERROR";

    /**
     * One day, 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent has no max-age
     * extra; the product fits in an int before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives each service instance and lets expand and save requests act on a
     * playlist that an earlier request loaded.
     */
    private static Playlist sLastPlaylist = null;

    /**
     * These volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile boolean mCancelled;
    private volatile Playlist.PlaylistLoader mStore;
    private volatile Playlist.PlaylistExpander mExpander;

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Returns the status of the playlist manager.
     *
     * @param ctx a context wrapper.
     *
     * @return a value from the PlaylistStatus enum.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        // With no stored key, UNKNOWN is returned; a stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        if (sp != null && sp.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            String statusName = sp.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Returns the last playlist that was loaded, expanded or set.
     *
     * @return a Playlist object, or null if there is none.
     */
    static Playlist getLastPlaylist()
    {
        return sLastPlaylist;
    }

    /**
     * Sets the last playlist.
     *
     * @param playlist the playlist to store
     */
    static void setLastPlaylist(Playlist playlist)
    {
        sLastPlaylist = playlist;
    }

    /**
     * Returns true if the playlist manager is expanding a playlist.
     *
     * @param ctx a context wrapper.
     *
     * @return true if the playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is loading or expanding a playlist.
     *
     * @param ctx a context wrapper.
     *
     * @return true if the playlist manager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is saving or expanding a playlist.
     *
     * @param ctx a context wrapper.
     *
     * @return true if the playlist manager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio362441_PlaylistManager()
    {
        super("Audio362441_PlaylistManager");

        // Only the constructor sets this false and only a cancel intent sets it true, so after one
        // cancel every later load or expand in this instance reports a cancelled outcome.
        mCancelled = false;
    }

    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio362441_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check, because loadPlaylist applies a limit
        // only when it is greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev710560.app829175.Audio362441.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        // The broadcast manager is obtained here, before any intent is handled, so every broadcast
        // in onHandleIntent can use it.
        super.onCreate();

        // Get a local broadcast manager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is in the middle of a save is left alone; a running or pending load is
        // marked CANCELLED directly through its state field.
        if (mStatus != PlaylistStatus.SAVING && mStore != null && (mStore.isRunning() || mStore.isPending())) {
            mStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }

        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent always sets 0
                // instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty name fails before any loader is made, and the error broadcast
                // carries only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns: the cancel flag, a cancelled loader, or an
                    // expander left cancelled by an earlier request in this instance each turn the
                    // outcome into CANCELLED_LOADING, even if a playlist came back.
                    boolean cancelled = (mCancelled || (mStore != null && mStore.isCancelled()) || (mExpander != null && mExpander.isCancelled()));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status here comes from loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        mLocalBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared one that later expand and
                            // save requests use; its FRESH status was already set inside
                            // loadPlaylist.
                            sLastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mLocalBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist already loaded or set; with none, it goes straight to
                // ERROR_EXPANDING with no filename or ID in the broadcast.
                Playlist currentPlaylist = sLastPlaylist;
                String playlistId = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Each resource ID defaults to 0 when its extra is absent; the four arrays are
                    // read together and passed to the expander in this order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the name is not empty; a null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before expand runs so that
                                // onStartCommand can cancel it mid-expansion; it starts from the
                                // current playlist's id and title and copies the description,
                                // artwork, author and genre.
                                mExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (mExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    mExpander.description = currentPlaylist.description;
                                    mExpander.artwork = currentPlaylist.artwork;
                                    mExpander.author = currentPlaylist.author;
                                    mExpander.genre = currentPlaylist.genre;

                                    playlist = mExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during expansion is seen only through the expander,
                    // since mCancelled was checked before expansion started.
                    boolean cancelled = (mExpander != null && mExpander.isCancelled());

                    // If the user has cancelled expansion, abort.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the shared
                        // playlist is replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        sLastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mLocalBroadcastManager.sendBroadcast(broadcast);

                        // The save runs within this same request, after the expanded broadcast,
                        // and moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is currently shared; if there is none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(sLastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.  This is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread as the intent arrives, not after queued work, so it can
            // reach a loader or expander that is still busy in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;

                // Try to cancel loading
                if (mStore != null) {
                    mStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }

                // Try to cancel expanding
                if (mExpander != null) {
                    mExpander.cancel();
                }

                // Make sure service is stopped
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the name of the file to open
     * @param maxAge the maximum acceptable age of the playlist, in milliseconds (0 or less for no limit)
     *
     * @return a Playlist object, or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // The loader is stored in the field before loading so that a cancel can set its state
        // while load runs.
        mStore = new Playlist.PlaylistLoader();

        if (mStore != null) {
            try {
                long start = System.currentTimeMillis();
                mStore.load(this, filename);
                if (!mStore.isCancelled() && !mStore.isFailed()) {
                    // Age is measured from the start of this load. With maxAge 86,400,000 and a
                    // file timestamp two days earlier, fileAge is 172,800,000 and the result is
                    // STALE; a timestamp after the start gives a negative age, which is also
                    // STALE.
                    long fileAge = start - mStore.timestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the new playlist before onHandleIntent stores it in
                        // sLastPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (mStore.isFailed()) {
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
     * Saves a playlist to a file.
     *
     * @param playlist the playlist to save
     * @param filename the file name to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null name or an empty name each end in ERROR_SAVING, with the
        // filename in the broadcast when it is not null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader kept from an earlier load, and onDestroy leaves it
            // uncancelled while the status is SAVING.
            mStore = new Playlist.PlaylistLoader(playlist);

            if (mStore != null) {
                try {
                    mStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    mLocalBroadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts an error message.
     *
     * @param filename the filename (can be null)
     * @param playlistId the playlist ID (can be null)
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status set just before this call, which tells them which step failed
        // or was cancelled.
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets the playlist manager status.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // mStatus is set first because broadcasts read it; commit writes synchronously, so a
        // readStatus call made after this returns sees the new value.
        mStatus = status;

        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

}
