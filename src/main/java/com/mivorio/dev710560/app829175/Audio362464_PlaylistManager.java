/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action and extra names are built from
 * the two prefix constants. Load reads a file through Playlist.PlaylistLoader and may reject it as
 * stale. Expand builds a new playlist from four string-array resources plus the metadata of the
 * current playlist, then may save it. Save writes the current playlist to a file. The static
 * currentPlaylist is shared by all three: load and expand replace it on success, and expand and
 * save read it. Every state change goes through setStatus, which also persists it so other
 * components can poll it through the static helpers, and a CANCEL intent is acted on in
 * onStartCommand, ahead of the queue.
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

public class Audio362464_PlaylistManager extends IntentService {

    /**
     * Prefix for every action string, both the incoming requests (action.LOAD, action.EXPAND,
     * action.SAVE, action.CANCEL) and the outgoing broadcasts (broadcast.*).
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app829175.Audio362464.PlaylistManager.";

    /**
     * Prefix for every extra key; it differs from ACTION_PREFIX, so keys must be built from this
     * constant, not the action one.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app829175.PlaylistManager.";

    /**
     * Name of the preferences file; the shown code writes only the STATUS key into it.
     */
    private static final String DATA_SHARED_PREFERENCES = "com.mivorio.dev710560.app829175.Audio362464.PlaylistManager";

    /**
     * Static, so it outlives a single service instance and can be set or read from outside through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also reassigns it, so it holds whichever store operation ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * broadcastError and the not-loaded broadcast copy this field's name, so callers set the
     * status before sending them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared within this instance, so a LOAD or EXPAND still
     * queued on the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Returns null if loading is cancelled or fails, if the file is missing or unreadable, or if
     * the playlist is too old. A maxAge of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file is not added to the
                // measured age.
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing status; onHandleIntent then sees
                // the cancelled loader and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Age is measured against the time loading started. With the default maxAge of
                // 86400000 ms, a playlist stamped 25 hours earlier has an age of 90000000 ms,
                // which counts as stale. A negative age means the stamp is ahead of the clock, and
                // that also counts as stale.
                long age = startMillis - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the playlist here, before onHandleIntent's cancellation
                // check and before currentPlaylist is replaced.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The request is rejected before any loader is created, and the error broadcast carries
        // whatever filename was given, possibly none.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist does the writing, and it replaces the field so
        // onStartCommand and onDestroy see this one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // If the write throws, status becomes ERROR_SAVING and an error broadcast goes out
                // instead of PLAYLIST_SAVED.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent responseIntent = new Intent();
                responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast(responseIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored STATUS is in place before the caller sends its
     * broadcast and getStoredStatus reads the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(DATA_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR with the current status name; the filename and playlist ID extras are
     * added only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    public Audio362464_PlaylistManager() {
        super("Audio362464_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once the service has a context; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent handles queued intents one
        // by one on the worker, so a cancel handled only there would wait behind the work it
        // should stop. Here the flag, the loader state and the expander are marked at once.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and it reaches an empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write under way is not marked cancelled; a
        // running or pending expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // The stored status reads LOADING for the whole load, which isLoadingOrExpanding
                // reports to other components.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist;
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation wins over the result: even a loaded playlist is dropped here, and
                // currentPlaylist is left unchanged.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Only a loaded, uncancelled playlist replaces currentPlaylist; the broadcast
                // carries both the filename and the playlist ID.
                if (playlist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    responseIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    responseIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                } else {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    responseIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // The static is read once into a local, so a setCurrentPlaylist call during
                // expansion does not change which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId;
                if (playlistToExpand != null) {
                    playlist = null;
                    playlistId = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename = null;
                boolean doSave = false;
                // A cancel received before this point stops the expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    // Each resource ID defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // An empty filename leaves doSave false whatever the SAVE_AFTER_EXPANDING
                    // extra says.
                    if (!"".equals(filename)) {
                        doSave = intent.getBooleanExtra(
                                EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the ID and title here and the author, artwork,
                        // description and genre below, so the new playlist keeps the current
                        // playlist's metadata while its tracks come from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = playlistToExpand.author;
                            expander.artwork = playlistToExpand.artwork;
                            expander.description = playlistToExpand.description;
                            expander.genre = playlistToExpand.genre;
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked after expansion, so a cancel arriving mid-expansion discards the result
                // and currentPlaylist keeps the old playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    responseIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                    // Saving comes after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                    if (doSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist has
                // been loaded or expanded yet, or when the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(DATA_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the live field, so they work from any component
     * without a service instance, and their answer reflects the last setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * MAX_AGE is set to 0, so loads started with this intent skip the staleness check, unlike a
     * LOAD intent without that extra, which defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(getActionPrefix() + "action.LOAD",
                        null, context, Audio362464_PlaylistManager.class
                );
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
