/*
 * An IntentService that loads, expands and saves the playlist, handling one queued intent at a
 * time on its worker thread. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers can report progress from any Context without a service
 * instance. The outcome of each step goes out through LocalBroadcastManager, and the static
 * currentPlaylist carries the result of a load into the expand and save steps. Cancel requests are
 * handled in onStartCommand, which runs as soon as they arrive, rather than after the queued work.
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

public class Audio362460_PlaylistManager extends IntentService {
	public static final String PREFERENCES_NAME = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev710560.app829175.Audio362460.PlaylistManager.broadcast.ERROR";

	public static final String
		EXTRA_STATUS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACKTYPES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Every change should go through setStatus, which keeps this field in step with the persisted
	 * copy; broadcastError and the not-loaded broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expand, or through setCurrentPlaylist, and both expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only in onStartCommand and never cleared, so once a cancel arrives, every later load or
	 * expand handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;


	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null,
							  ctx, Audio362460_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist, which applies it only when
		// maxAgeMillisecs > 0.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Always load
		return i;
	}

	
	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing, and records
	 * the reason in the status. A cancelled load leaves the status at LOADING here, and
	 * onHandleIntent then changes it to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus statusIfError;
			try {
				long nowMillisecs = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isFailed())
				    setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
				    return newPlaylist;	// Cancelled or failed
    
                long loadMillisecs = loader.timestamp;
                // For example, with the one-day default of 86400000 ms and a playlist saved 25
                // hours ago, the age is 90000000 ms, so the status becomes STALE. A timestamp
                // later than now gives a negative age and is also treated as stale.
                long ageMillisecs = nowMillisecs - loadMillisecs;
				if (maxAgeMillisecs > 0) {
				    if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
				        setStatus(PlaylistStatus.STALE);
    					return null;
				    }
				}
					
				newPlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before the LOADED broadcast goes out
				// in onHandleIntent.
				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			} catch (FileNotFoundException e) {
				statusIfError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusIfError = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(statusIfError);
		}
		return newPlaylist;
	}

	/**
	 * Reads only the persisted value, so it reflects the last setStatus even when the service is
	 * not running. valueOf throws IllegalArgumentException if the stored string is not a constant
	 * name, but setStatus stores only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = ctxWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
	    return PREFERENCES_NAME + ".";
	}

	public Audio362460_PlaylistManager() {
		super("Audio362460_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and an
	 * error broadcast without a stack trace. Success sends PLAYLIST_SAVED with the filename. The
	 * loader field is replaced by the saving loader, which onDestroy leaves alone while the status
	 * is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    IOException ioe = null;
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader != null) {
						try {
							loader.save(this, filename);
							setStatus(PlaylistStatus.SAVED);
						    Intent playlistSaved=new Intent();
							playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
							playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
							playlistSaved.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistSaved);
							return;
						}
						catch (IOException e) {
							ioe = e;
						}
					}
				}
			}
		} 
		// Failed
		if (ioe != null) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Store the current status of the PlaylistManager
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spE = sp.edit();
			if (spE != null) {
				spE.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// as soon as this returns.
				spE.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers call setStatus first to report the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent errorNotRefreshed=new Intent();
		errorNotRefreshed.setAction(ACTION_ERROR);
		errorNotRefreshed.addCategory(Intent.CATEGORY_DEFAULT);
		errorNotRefreshed.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorNotRefreshed.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
            errorNotRefreshed.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorNotRefreshed);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
	    PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	};
	
	@Override
	public void onDestroy() {
		// An in-progress save is not marked cancelled on destroy; only loads and expansions are
		// stopped.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	};

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the maximum age defaults to one day (86400000 ms);
                // createLoadIntent always supplies 0 instead.
                long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				Playlist newPlaylist;
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancel that arrives during the load discards even a
				// successful result. An expander cancelled by an earlier request also counts.
				if (cancelled || 
				    ((loader != null) && loader.isCancelled()) || 
				    ((expander != null) && expander.isCancelled())) {
    				// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} 
				if (newPlaylist != null) {
					// Loaded
					Intent newPlaylistLoaded=new Intent();
					newPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
					newPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one.
					currentPlaylist = newPlaylist;
					newPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
					newPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(newPlaylistLoaded);
					return;
				}
				// Not loaded
                Intent playlistNotLoaded=new Intent();
                playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING, since
				// cancelled loads were reported above.
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoaded);
				return;
			} 
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each ID defaults to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an unknown ID, so all four extras must be
					// supplied.
					int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = i.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
					String filename = i.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then rejects the null with ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) &&
					                             i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} 
					    else {
						Resources res = getResources();
						if (res != null) {
    							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    							if (expander != null) {
        							String[] fileNames = res.getStringArray(filesResId);
        							String[] titles = res.getStringArray(titlesResId);
        							String[] descriptions = res.getStringArray(descriptionsResId);
        							String[] trackTypes = res.getStringArray(trackTypesResId);
        							expander.author = playlist.author;
        							expander.artwork = playlist.artwork;
        							expander.description = playlist.description;
        							expander.genre = playlist.genre;
        							
    								// The four arrays are passed in parallel, along with the
    								// metadata copied from the current playlist.
    								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
    							}
						}
					} 
					    // A cancel that arrives during expand() discards the built playlist, even
					    // though it is complete.
					    if (expander != null && expander.isCancelled()) {
					        // Expand cancelled
					        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					        broadcastError(null, playlistId);
					        return;
					    }
					if (expandedPlaylist != null) {
                			// Expanded
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expansion first, then currentPlaylist is
						// replaced before the EXPANDED broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent newPlaylistExpanded=new Intent();
						newPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							newPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
    				            newPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newPlaylistExpanded);
						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// ERROR broadcast, so listeners may get both.
						if (saveAfterExpanding) {
						    savePlaylist(expandedPlaylist, filename);
						}
						return;
					}
					// Not Expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					// With no playlist loaded, the error broadcast carries neither a filename nor
					// a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} 
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
			// The cancel itself is applied in onStartCommand; when the queued copy reaches this
			// point, there is nothing left to do.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set cancel flag - will cancel before doing any expanding, loading, etc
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
		// The cancel intent is still queued here, which is why onHandleIntent accepts
		// ACTION_CANCEL.
		return super.onStartCommand(i, flags, startId);
	}
 
}
