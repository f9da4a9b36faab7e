/*
 * Runs playlist jobs on a background worker thread, one queued intent at a time. LOAD reads a file
 * into a Playlist, EXPAND builds a larger playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in the status field
 * and in a private SharedPreferences file, so the static getStatus queries can read it from other
 * components. Each outcome is announced with a local broadcast. The static loadedPlaylist holds
 * the LOAD or EXPAND result and is the input for EXPAND and SAVE. CANCEL is handled in
 * onStartCommand, before queuing, by flagging the loader and expander in use.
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

public class Audio362434_PlaylistManager extends IntentService {
	public Audio362434_PlaylistManager() {
        super("Audio362434_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix. With its trailing dot dropped,
     * it also names the preferences file that getStatus and setStatus share.
     */
    public static String getActionPrefix() { return "com.mivorio.dev710560.app829175.Audio362434.PlaylistManager."; }
	
	/**
	 * The max age of 0 accepts the file however old it is. onHandleIntent falls back to 86400000
	 * ms (24 hours) only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", 
				null, context, Audio362434_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// 0 disables the staleness check
		return intent;
	}
	
	/**
	 * Static, so the playlist outlives a single service instance while the process lives.
	 */
	static Playlist getLoadedPlaylist() {
	    return loadedPlaylist;
	}
	
	/**
	 * Sets the playlist that EXPAND and SAVE act on, without going through LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
	    loadedPlaylist = playlist;
	}
	
    /**
     * Returns the last status any setStatus call stored, or UNKNOWN if none has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name that setStatus derives, the prefix without its final character.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Only setStatus writes STATUS, always from status.name(), so valueOf maps it back
                // to a constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
	/**
	 * Reflects only the stored status, which stays until the next setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = getStatus(contextWrapper);
	    return status == PlaylistStatus.LOADING || 
	           status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = getStatus(contextWrapper);
	    return status == PlaylistStatus.SAVING || 
	           status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = getStatus(contextWrapper);
       return status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled; every
	 * outcome except cancellation sets a status. Example: start 10000, timestamp 4000, max age
	 * 5000 gives age 6000 > 5000, so STALE and null. A timestamp later than start (negative age)
	 * is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			// Taken before reading, so the time spent loading does not count toward the age.
			long start = System.currentTimeMillis();
			// Stored in the field so that CANCEL and onDestroy can flag this loader while it runs.
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long lastModified = loader.timestamp;
					long age = start - lastModified;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent updates
						// loadedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every branch of onHandleIntent
		// broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // A save in progress is left running until it finishes
	    if (status != PlaylistStatus.SAVING) {
    		// Only a loader that is pending or still reading or writing is flagged. A finished one keeps its
    		// state.
    		if (loader != null && (loader.isRunning() || loader.isPending())) {
    			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    		}
	    }
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing. Values of 0 or less disable the
				// age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING. broadcastError
				// leaves out a null filename.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancelled after loading but before the result is broadcast
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						// This overrides whatever status loadPlaylist set, FRESH included.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so receivers calling getLoadedPlaylist see the
						// new playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} 
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);	
						broadcastManager.sendBroadcast(broadcast);
					}
				}	
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static playlist, used throughout the expansion.
                Playlist sourcePlaylist = loadedPlaylist;
				String sourcePlaylistId = null;
				if (sourcePlaylist != null) {
				    sourcePlaylistId = sourcePlaylist.id;
					// Ids of four string-array resources holding the files, titles, descriptions
					// and track types that are passed to expander.expand.
					final int filesResource = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResource = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResource = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResource = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String targetFilename = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
					// Saving requires both the flag and a non-empty name. A missing name passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveResultingPlaylist = 
							!"".equals(targetFilename) && 
							intent.getBooleanExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, sourcePlaylist.id);    
			            return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// Held in the field so that CANCEL and onDestroy can cancel it. It
							// starts with the source id and title; the other metadata is copied
							// below.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);
								
								expander.genre = sourcePlaylist.genre;
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					// A null expander, when resources were unavailable, leaves expandedPlaylist
					// null and ends in ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
				            setStatus(PlaylistStatus.EXPANDED);
	                        // AudioService receives the expanded playlist, before loadedPlaylist is
	                        // replaced by it.
	                        AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
							// The save runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
							if (saveResultingPlaylist) {
							    savePlaylist(expandedPlaylist, targetFilename);
							}
						} 
						else {
				            setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, sourcePlaylistId);    
						}
					}
					else {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, sourcePlaylistId);    
					}
				}	
				else {
		            // No playlist is loaded, so sourcePlaylistId is still null and the error
		            // broadcast carries only the status.
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);    
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			        // Saves whatever loadedPlaylist holds. A null playlist or an empty filename
			        // ends in ERROR_SAVING.
			        setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = loadedPlaylist;
                    final String filename = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
                    savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
		        // handle cancel action in onStartCommand
			}
		}
	}
	
	/**
	 * On success, broadcasts PLAYLIST_SAVED and returns early. Every other path, including bad
	 * arguments, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, so a CANCEL now flags this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);    
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);    
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent still goes to super below and reaches onHandleIntent, which
				// does nothing with it.
				stopSelf();
			}
		}
		// The call to super queues the intent for onHandleIntent
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * commit writes synchronously, so a getStatus call made right after this one already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
	
    /**
     * Reads the current status field, so callers set the status before calling this. Null filename
     * or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * The in-memory copy of the stored status, read by onDestroy and put in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by all instances and accessed without locking. It is read and written by the worker
	 * thread and by the static accessors.
	 */
	private static  Playlist loadedPlaylist;
}
