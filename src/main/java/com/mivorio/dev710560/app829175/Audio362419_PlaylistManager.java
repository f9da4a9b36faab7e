/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread and set volatile flags
 * that the worker checks. Each step records a PlaylistStatus in the status field and in private
 * shared preferences, so other components can poll it through readStatus and the isLoading,
 * isSaving and isExpanding helpers. Results go out as local broadcasts that carry the file name,
 * the playlist id or the status name. The static currentPlaylist links the actions: a load or
 * setCurrentPlaylist must set it before an expand or save can use it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio362419_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file that holds only the last status, under STATUS_KEY, so the status outlives
	 * the service instance.
	 */
	static final String PREFS_NAME = "com.mivorio.dev710560.app829175.Audio362419.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	
	/**
	 * Prefix for actions and broadcasts; extras use EXTRA_PREFIX instead, so receivers must match
	 * both strings exactly.
	 */
	public static final String prefix = "com.mivorio.dev710560.app829175.Audio362419.PlaylistManager.";

	// Intent extras use a prefix without the audio id
	static final String EXTRA_PREFIX = "com.mivorio.dev710560.app829175.PlaylistManager.extra.";

	// Intent actions
	static final String ACTION_CANCEL   = prefix + "action.CANCEL";
	static final String ACTION_LOAD     = prefix + "action.LOAD";
	static final String ACTION_EXPAND   = prefix + "action.EXPAND";
	static final String ACTION_SAVE	    = prefix + "action.SAVE";
	
	/**
	 * Outgoing broadcast actions; they are sent through LocalBroadcastManager, so only receivers
	 * in this process get them.
	 */
	static final String ACTION_PLAYLIST_LOADED      = prefix + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED    = prefix + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED       = prefix + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR               	= prefix + "broadcast.ERROR";
	
	// Intent extras
	static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
	
    /**
     * These fields are written by the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared, so later load and expand requests handled by the
     * same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the loaded or expanded playlist survives between service instances and can be read
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
    
    public Audio362419_PlaylistManager() {
        super("Audio362419_PlaylistManager");
    }
    
	/**
	 * Builds a load request with a max age of 0, which turns off the age check in loadPlaylist;
	 * without that extra the handler would default to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio362419_PlaylistManager.class);
	
		result.putExtra(EXTRA_FILENAME, playlistName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}	
    
	/**
	 * Returns the playlist only when the file loaded and is fresh enough; on every other path it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
		Playlist result = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();

				// Load file
				store.load(this, playlistName);
				// A cancelled load sets no status here; onHandleIntent sees the cancelled store
				// and reports CANCELLED_LOADING.
				if (store.isCancelled() || store.isFailed()) {
					// Load failed or was cancelled
					if (store.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check the age of the file
					long age = now - store.timestamp;
	
					// If maximum age required and found file is too old then don't use it
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
		                result = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the new playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is told apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing was saved yet; the stored text goes to valueOf, so it must be a
	 * PlaylistStatus name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Read the saved status
     	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
     	if (prefs != null) {
     		if (prefs.contains(STATUS_KEY)) {
     			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
     		}
     	}
     	
     	return result;
		
	}
	
	public static String getPrefix() {
		return prefix;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio362419_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise it writes
	 * through a new PlaylistLoader, which also replaces store.
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		if (playlist == null || playlistName == null || "".equals(playlistName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistName, null);				
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, playlistName);
					setStatus(PlaylistStatus.SAVED);
					// On success PLAYLIST_SAVED is broadcast with the file name; failures go out
					// as ERROR with the status name.
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, playlistName);
					broadcaster.sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistName, null);				
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the caller sends its broadcast
	 * and readStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Save the status
     	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
     	if (prefs != null) {
     		SharedPreferences.Editor editor = prefs.edit();
     		
     		if (editor != null) {
     			editor.putString(STATUS_KEY, newStatus.name());
     			editor.commit();
     		}
     	}
	}
	
	/**
	 * Sends the current status so receivers learn the reason; the name and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String playlistName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null) {
			localIntent.putExtra(EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
     	return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
     	PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
     	PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get a handle to the broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);

	}
	
	/**
	 * A running save is left to finish; other loader work and any pending or running expansion are
	 * cancelled before the service ends.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
    /**
     * Runs on the worker thread one intent at a time, so loads, expansions and saves never overlap
     * within the service; each branch sets its status first so pollers see the step as soon as it
     * starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Record that the playlist is loading
            	setStatus(PlaylistStatus.LOADING);

            	// Extract parameters
            	String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a file older than one day (1000*60*60*24 ms) counts as
                // stale; createLoadIntent always passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 *24);

                // Check the parameters
                if (playlistName == null || "".equals(playlistName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistName, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistName, maxAge);
                    // The load counts as cancelled if the cancel flag, the loader or an earlier
                    // expander says so, even when a playlist came back.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored only on success, so a failed load keeps any earlier current
							// playlist.
							Audio362419_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, playlistName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						} else {
							// Unable to load playlist, broadcast load error
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, playlistName);
							broadcaster.sendBroadcast(localIntent);
						}
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(playlistName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Record that the playlist is expanding
            	setStatus(PlaylistStatus.EXPANDING);

            	String playlistId = null;
                // Expansion works on the playlist set by an earlier load, expand or
                // setCurrentPlaylist; with none it ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;
                String playlistName;

                // Get details from the playlist and intent
                if (playlist != null) {
                 	playlistId = playlist.id;
                	// Each id must name a string-array resource; a missing extra gives 0, which
                	// getStringArray cannot resolve.
                	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	playlistName = intent.getStringExtra(EXTRA_FILENAME);
                	saveAfterExpanding = false;
                	// An empty name turns saving off; a null name passes here and is then rejected
                	// by savePlaylist with ERROR_SAVING.
                	if (!"".equals(playlistName)) {
                		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
                	// Expand the playlist unless cancelled
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);                		                		
                    	return;
                	} else {
                    	Resources resources = getResources();
                    	if (resources != null) {
			                // The expander takes the id and title, and the lines below copy
			                // author, description, artwork and genre, so the new playlist keeps
			                // the old metadata.
			                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			                if (expander != null) {
			                    String[] files = resources.getStringArray(filesResId);
			                    String[] titles = resources.getStringArray(titlesResId);
			                    String[] descriptions = resources.getStringArray(descriptionsResId);
			                    String[] trackTypes = resources.getStringArray(trackTypesResId);
			                    expander.author = playlist.author;
			                    expander.description = playlist.description;
			                    expander.artwork = playlist.artwork;
			                    expander.genre = playlist.genre;
			                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			                }
                    	}
                	}
                	// Checked after expand returns, since onStartCommand may cancel the expander
                	// while it runs.
                	if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);                		                		
                	} else if (newPlaylist == null) {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);                		                		
                	} else {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(newPlaylist);
    					if (newPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers calling getCurrentPlaylist get it.
							Audio362419_PlaylistManager.currentPlaylist = newPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
                    	}
						// Check if the playlist should be saved
                    	if (saveAfterExpanding) {
                        	// Runs after the EXPANDED broadcast, so receivers see
                        	// PLAYLIST_EXPANDED before the save result.
                        	savePlaylist(newPlaylist, playlistName);
                    	}                		                		
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);                		                		
                }
                
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds; no cancel check is made for saving.
            	String playlistName;
            	// Record that the playlist is being saved
            	setStatus(PlaylistStatus.SAVING);

            	// Extract parameters
            	playlistName = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// Save the playlist and broadcast the result
            	savePlaylist(currentPlaylist, playlistName);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing. This will be handled by onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a queued
     * or running request is still working; the intent is still passed on and reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				// Try to cancel any actions in progress
				if (store != null) {
					store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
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
