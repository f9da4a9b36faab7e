/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records its progress as a
 * PlaylistStatus, which setStatus keeps both in a field and in private SharedPreferences, so the
 * static helpers can check it from other components without a service instance. A successful load
 * or expand puts the playlist in the static loadedPlaylist, which later EXPAND and SAVE requests
 * read. EXPAND therefore needs an earlier LOAD in the same process, or a call to
 * setLoadedPlaylist. CANCEL is handled in onStartCommand on the main thread, where it sets
 * volatile flags that the worker checks after its current step.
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
 * Loads, expands and saves playlists in an Intent Service, and passes the results to a 
 * local Broadcast.
 */
public class Audio362424_PlaylistManager extends IntentService {

	/**
	 * Assigned by the worker thread and read by onStartCommand and onDestroy, which mark an
	 * in-progress load as cancelled; volatile makes the latest assignment visible across those
	 * threads.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * The current expansion, which onStartCommand or onDestroy may cancel while the worker is
	 * still inside expand().
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when CANCEL arrives; onHandleIntent checks it after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance and is shared with getLoadedPlaylist and
	 * setLoadedPlaylist for the rest of the process.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	

	public Audio362424_PlaylistManager() {
        super("Audio362424_PlaylistManager");
    }
	
	/**
	 * Builds an explicit LOAD intent for this service; it always sets a max age of 0, whereas an
	 * intent without that extra gets the one-day default in onHandleIntent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.action.LOAD", null, context, Audio362424_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 accepts a playlist of any age
        intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	/**
	 * Returns a playlist only when the loader finished and the stored timestamp is young enough;
	 * otherwise it returns null and leaves the reason in the status, and a cancelled load leaves
	 * LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Example: with now at 10000 and a timestamp of 4000 the age is 6000 ms, which
					// passes a maxAge of 0 or 6000 but is STALE for 5000; a timestamp later than
					// now gives a negative age, which is accepted only when maxAge is 0 or less.
					long ageOnDisk = now - playlistFile.timestamp;
					if ((maxAge <= 0) || ((ageOnDisk >= 0) && (ageOnDisk <= maxAge))) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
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
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}


	/**
	 * Returns the prefix for this class, as used by its intent actions. 
	 * @return the prefix for this class
	 */
	public static String getPrefix() { return "com.mivorio.dev710560.app829175.Audio362424.PlaylistManager."; }

	/**
	 * Lets other code set the shared playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) { Audio362424_PlaylistManager.loadedPlaylist = playlist; }

	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException all end at ERROR_SAVING, with an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				
				// Returning here skips the failure path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then persists the name with commit(), which writes synchronously,
	 * so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status field, so callers set the failure status before
	 * calling this; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING and EXPANDING count as busy here; SAVING does not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * SAVING and EXPANDING count as busy here; LOADING does not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onHandleIntent sends every broadcast through this manager, and it only runs after
		// onCreate has set it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but while the status is SAVING the loader
		// is left alone so the save can finish.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy(); 
	}

	/**
	 * IntentService calls this on its worker thread for each queued intent in turn, so LOAD,
	 * EXPAND and SAVE never overlap within one service instance.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit defaults to 86400000 ms, which is one day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked before the result, because a cancelled loader makes
                	// loadPlaylist return null without setting a status.
                	if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist != null) {
                		// broadcast the playlist (loaded)
                		Intent bcIntent = new Intent();
                		bcIntent.setAction("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_LOADED");
                		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		loadedPlaylist = playlist; // for lifetime of process
                		bcIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
                		bcIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                		broadcastManager.sendBroadcast(bcIntent);
                	} else {
                		// didn't get the playlist
                		Intent bcIntent = new Intent();
                		bcIntent.setAction("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                		// or ERROR_LOADING.
                		bcIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
                		bcIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
                    	broadcastManager.sendBroadcast(bcIntent);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.action.EXPAND".equals(action)) {
            	String playlist_id;
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works on whatever an earlier LOAD, EXPAND or setLoadedPlaylist left in
            	// the static field.
            	Playlist playlist = loadedPlaylist;
            	if (playlist != null) {
            		playlist_id = playlist.id;
            		boolean saveAfterExpanding = false;
	                // Each id names a string array resource; the four arrays are read below and
	                // passed to expand in this order.
	                int filesResId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descResId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int typesResId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
	                // A null filename also passes this check, so saving can still be requested;
	                // savePlaylist then rejects the null name with ERROR_SAVING.
	                if (!"".equals(filename)) {
	                	if(intent.getBooleanExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
	                		saveAfterExpanding = true;
	                	}
	                }
	                Playlist expandedPlaylist = null;
                	// A CANCEL that arrived before this point ends the request before any
                	// resources are read.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                	} else {
                		Resources resources = getResources();
                		if (resources != null) {
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                			if (expander != null) {
			                	String[] files = resources.getStringArray(filesResId);
			                	String[] titles = resources.getStringArray(titlesResId);
			                	String[] descriptions = resources.getStringArray(descResId);
			                	String[] trackTypes = resources.getStringArray(typesResId);
			                	// Metadata that the constructor does not take is copied from the
			                	// loaded playlist so the expanded one keeps it.
			                	expander.description = playlist.description;
			                	expander.artwork = playlist.artwork;
			                	expander.author = playlist.author;
			                	expander.genre = playlist.genre;
			                	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                			}
                		}
                	}
                	// This is checked before the result, so a cancel during expand() reports
                	// CANCELLED_EXPANDING even when a playlist was built.
                	if ((expander != null) && (expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist_id);
                	} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService and the shared field get the expanded playlist before
                		// PLAYLIST_EXPANDED is sent, and the optional save runs only after that
                		// broadcast, so a failed save reports its own error without undoing the
                		// expansion.
                		AudioService.onPlaylistExpanded(expandedPlaylist);

                		Intent bcIntent = new Intent();
                		bcIntent.setAction("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		loadedPlaylist = expandedPlaylist; // for lifetime of process
                		bcIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                		broadcastManager.sendBroadcast(bcIntent);
                		if (saveAfterExpanding) {
                			savePlaylist(expandedPlaylist, filename);
                		}
                	} else {
                		// didn't get the playlist
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlist_id);
                	}
            	} else {
            		// With nothing loaded there is nothing to expand, so the error broadcast
            		// carries neither a filename nor an id.
            		playlist_id = null;
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlist_id);
            	}
            } else if ("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                // loadedPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.action.CANCEL".equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * can reach a load or expansion already running on the worker; super still queues the CANCEL
     * intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if ((intent != null) && "com.mivorio.dev710560.app829175.Audio362424.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistFile != null) {
        		playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
