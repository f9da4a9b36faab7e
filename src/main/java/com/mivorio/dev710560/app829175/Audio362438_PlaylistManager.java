/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in a static field. EXPAND merges
 * string-array resources into that kept playlist with Playlist.PlaylistExpander and may then save
 * it. SAVE writes the kept playlist out. Every step writes a PlaylistStatus to a field and to
 * private shared preferences, so the static query methods can read progress from any component. A
 * CANCEL intent acts in onStartCommand on the main thread by flagging the loader and expander that
 * the worker checks.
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

public class Audio362438_PlaylistManager  extends IntentService {

    /**
     * Obtained in onCreate, and every broadcast goes through it, so onHandleIntent relies on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each LOAD or SAVE replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; the LOAD branch checks it after loading and the EXPAND branch
     * before expanding.
     */
    private volatile boolean cancelled;

    //---- PUBLIC SECTION

    public Audio362438_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio362438_PlaylistManager.class.getSimpleName());
    }

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.";
	}

    /**
     * The max age of 0 makes the loaded file acceptable whatever its timestamp; an intent without
     * that extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.action.LOAD", null, context, Audio362438_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //0 disables the age check
        return intent;
    }

    /**
     * The field is static, so the playlist outlives this service instance and is shared with any
     * caller in the process; EXPAND and SAVE always work on whatever is stored here.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Setting it replaces the playlist that later EXPAND and SAVE requests use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio362438_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none has been stored;
     * a stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING also counts as loading, so a caller waiting for loading to end also waits for an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context)==PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING is counted here too; an EXPAND request can end with a save of the expanded
     * playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    //---- PRIVATE SECTION

    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the stored status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Returns the playlist only when the load succeeds and passes the age check, otherwise null
     * with the reason left in status. A cancelled load sets no status here, leaving LOADING for
     * onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String dataSource, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, dataSource);
                if (!loader.isCancelled() && !loader.isFailed()) {
					long age = (now - loader.timestamp);
                    // The age check runs only when maxAge is positive. Example: with maxAge
                    // 86400000 and a file stamped 90000000 ms before now, age exceeds maxAge and
                    // the result is STALE; a timestamp later than now gives a negative age and is
                    // STALE as well.
                    if (maxAge>0L && ((age<0L) || (age>maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the new playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty file name; every other path,
     * including an IOException from save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String dataSource) {
        if (playlist!=null && dataSource!=null && !"".equals(dataSource)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field lets a CANCEL intent reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader!=null) {
                try {
                    loader.save(this, dataSource);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", dataSource);
                    broadcastManager.sendBroadcast(intent);
                    // This return keeps a successful save from reaching the error lines below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(dataSource, null);
    }

    /**
     * Updates the field and commits the same name to shared preferences; commit writes
     * synchronously, so a getStoredStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into the broadcast so receivers can tell which failure happened; the
     * file name and playlist id are added only when known.
     */
    private void broadcastError(String dataSource, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
        if (dataSource!=null) intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", dataSource);
        if (playlistId!=null) intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    //---- SERVICE LIFECYCLE OVERRIDES

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled when the service is destroyed, but a
        // loader in the middle of saving is left alone so the write can finish.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning()||loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (expander!=null && (expander.isRunning()||expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on the main thread while onHandleIntent may still be busy on the
     * worker thread, so CANCEL takes effect at once instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null && "com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader!=null) loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            if (expander!=null) expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    //---- HANDLE INTENTS

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.action.LOAD".equals(action)) {
                //*************** LOAD ***************
                setStatus(PlaylistStatus.LOADING);
                final String dataSource = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                // Without the extra, a file older than one day (86400000 ms) counts as stale.
                final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty file name fails at once, before any loader is created.
                if (dataSource==null || "".equals(dataSource)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(dataSource, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(dataSource, maxAge);
                // Any of the three cancellation signals turns the outcome into CANCELLED_LOADING,
                // even when a playlist was loaded.
                if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
                    if (playlist!=null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist; //keep it for later expand and save requests
                        broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", dataSource);
                        broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, tells receivers why nothing was loaded.
                            broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", dataSource);
                            broadcastManager.sendBroadcast(broadcast);
                            return;
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(dataSource, null);
                }
            } else if ("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.action.EXPAND".equals(action)) {
                //*************** EXPAND ***************
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = loadedPlaylist;
                if (original!=null) {
                    String playlistId = original.id;
                    //--- resource ids of the arrays to expand from
                    int resourceFilesId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resourceTitlesId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resourceDescriptionsId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resourceTrackTypesId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off whatever the flag says.
                    boolean save = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                            Resources resources = getResources();
                            if (resources!=null) {
                                // The expander starts from the original's id, title and four
                                // lists, then expand appends the resource arrays and build creates
                                // the new playlist.
                                expander  = new Playlist.PlaylistExpander(original.id, original.title);
                                if (expander!=null) {
                                    files = resources.getStringArray(resourceFilesId);
                                    titles = resources.getStringArray(resourceTitlesId);
                                    descriptions = resources.getStringArray(resourceDescriptionsId);
                                    trackTypes = resources.getStringArray(resourceTrackTypesId);
                                    expander.files =  original.files;
                                    expander.descriptions = original.descriptions;
                                    expander.titles = original.titles;
                                    expander.trackTypes = original.trackTypes;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                    }
                    // A CANCEL arriving while expand runs is seen here and reported instead of
                    // publishing the result.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded; //the expanded playlist replaces the loaded one
                        broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs on this worker thread after the broadcast, so status moves
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.action.SAVE".equals(action)) {
                //*************** SAVE ***************
                setStatus(PlaylistStatus.SAVING);
                final String dataSource = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist was last loaded or expanded; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, dataSource);
            } else if ("com.mivorio.dev710560.app829175.Audio362438.PlaylistManager.action.CANCEL".equals(action)) {
                //*************** CANCEL ***************
                //cancelling is handled in onStartCommand()
            }
        }
    }

}
