/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Status is stored both in a field and in
 * shared preferences, so other components can query it through the static helpers without holding
 * the service. The static current playlist is shared state: a successful load or expand replaces
 * it, setCurrentPlaylist can seed it, and expand and save read it. An expand therefore needs a
 * current playlist first. Cancel requests are caught in onStartCommand on the main thread, which
 * sets flags that the worker checks after loading or before expanding.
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

public class Audio362454_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every result and error broadcast goes through it, so only receivers
     * registered with LocalBroadcastManager in this process hear them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and is visible to the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander, cancelled flag and status are volatile because onStartCommand writes
     * them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted under KEY_STATUS; broadcastError puts this field's name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager.action.CANCEL";
    private static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys lack the Audio362454 segment, so getActionPrefix does not match them.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Names the preferences file and forms the base of every ACTION_ and BCAST_ string.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app829175.Audio362454.PlaylistManager";

    /**
     * Each ACTION_ and BCAST_ constant starts with this prefix, so a caller can filter on it to
     * match them all.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    public Audio362454_PlaylistManager() {
        super("Audio362454_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the stale check in load, so any readable file counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio362454_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context. The result
     * is UNKNOWN when the key is absent, and valueOf maps back the name() string that setStatus
     * stores.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Lets a caller supply the playlist that a later expand or save will use, without loading one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable. Status is set
     * for missing, stale, read, IO error and failure, and is left as it was on cancel.
     */
    private Playlist load(String filename, long maxAgeInMs) {
        // Kept in a field so a cancel in onStartCommand or onDestroy can mark this load cancelled
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading is not counted in the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing loaded
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with maxAgeInMs 86400000, a file saved 90000000 ms before now
                    // is STALE. A negative age, where the timestamp is after now, is also STALE.
                    final long age = now - loader.timestamp;
                    if (maxAgeInMs > 0 && (age < 0 || age > maxAgeInMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING with an
     * error broadcast. A successful write ends as SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void save(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null) {
            error = true;
        } else if (filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load; onDestroy leaves it alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            // Set before broadcastError so the error broadcast carries ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status name, and adds the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * commit writes synchronously, so a getStatus call from elsewhere sees the new value as soon
     * as this returns; the write blocks the calling thread.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, stat.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio362454_PlaylistManager.currentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status, not a live service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled during SAVING, so a save in progress is not flagged as
        // cancelled. A running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader == null) {
                // don't change status
            } else if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (expander == null) {
            // don't change status
        } else if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = load(filename, maxAgeInMs);

                    // Cancellation takes precedence over any loaded result. An expander left in a
                    // cancelled state by an earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcast);

                        } else {
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status load left behind, such as NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is off when the filename is empty. A null filename passes this test,
                    // and save then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // Checked before any resources are read; this path returns without building a
                    // playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel arriving during expand can reach it.
                            // The four arrays below are passed to expand together, along with
                            // metadata copied from the source playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] relpaths = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;

                                expanded = expander.expand(relpaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(bcast);
                        if (saveAfterExpanding) {
                            // Status then moves from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING, with a second broadcast.
                            save(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, save reports ERROR_SAVING.
                save(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
