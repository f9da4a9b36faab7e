/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker, chosen
 * by intent action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in the volatile field and in private shared preferences, so other components
 * can poll progress through the static readStatus helpers without holding the service. The static
 * loadedPlaylist links the steps: a successful load stores it, expand reads it and replaces it
 * with the expanded result, and save writes whatever it holds. Expand and save therefore have
 * nothing to work on until a load or setLoadedPlaylist has filled it. A cancel intent is caught in
 * onStartCommand and flags the loader and expander in use.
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

public class Audio362173_PlaylistManager extends IntentService {
	/**
	 * Preference file holding the last status under the key STATUS; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager";

	private static final String LOAD_ACTION = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.broadcast.ERROR";

	public static final String STATUS_EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * These are volatile because onStartCommand, on the main thread, flags them while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty; expand and save read it, while load and expand overwrite it.
	 */
	private static Playlist loadedPlaylist;

	public Audio362173_PlaylistManager() {
		super("Audio362173_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept a stored playlist of any age; a load intent without this
	 * extra gets 24 hours instead (see onHandleIntent).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio362173_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns the stored playlist or null, leaving the reason in status as STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled load returns null and leaves status at LOADING, so the caller has
	 * to check cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the age.
				long currentTime = System.currentTimeMillis();
			
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()){
					// Example: with max age 86400000 and a timestamp 1000 ms before now, age is
					// 1000 and the playlist is used; a timestamp in the future gives a negative
					// age and is treated as stale.
					long age = currentTime - playlistStore.timestamp;
				
					if (maxAgeMilliseconds > 0) {
						// If maxAgeMilliseconds is 0, age isn't taken into account (we'll load whatever we find)
						if (age < 0 || age > maxAgeMilliseconds) {
							setStatus(PlaylistStatus.STALE);
							return loadedPlaylist;
						}
					}
				
					loadedPlaylist = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}

		return playlistStatus;
	}
	
	/**
	 * Shared start of every action and broadcast action string here; the extra keys use a shorter
	 * prefix and do not begin with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app829175.Audio362173.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio362173_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * commit writes synchronously, so the stored status is already updated when the next step or
	 * broadcast runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings != null? settings.edit() : null;
		
		if (editor != null) {
			editor.putString("STATUS", status.name());
			
			editor.commit();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;				
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;				
	}	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;				
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())){
			cancelled = true;
			
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// stopSelf without an id ends the service even with requests still queued; onDestroy
			// then cancels any loader or expander that is still pending or running.
			stopSelf();
		}
		
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
	
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing extra means 24 hours; intents from createLoadIntent carry 0 instead,
				// which turns the age check off.
				long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Any of the three cancellation signals wins over a returned playlist, and the
					// error broadcast then carries CANCELLED_LOADING as its status.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent intentToSend = new Intent();
						
						intentToSend.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast, so receivers that call getLoadedPlaylist
						// see the new playlist.
						loadedPlaylist = playlist;
						intentToSend.putExtra(FILENAME_EXTRA, filename);
						intentToSend.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		
						broadcastManager.sendBroadcast(intentToSend);
					} else {
						Intent intentToSend = new Intent();

						intentToSend.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status tells receivers why nothing loaded, for example STALE when
						// the age check rejected the file or NOT_FOUND when the file was missing.
						intentToSend.putExtra(STATUS_EXTRA, status.name());
						intentToSend.putExtra(FILENAME_EXTRA, filename);

						broadcastManager.sendBroadcast(intentToSend);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null){
					String playlistId = playlist.id;
					int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					// Only the service-wide flag can be checked here, because the expander for
					// this request has not been created yet.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander != null){
								String[] filePaths = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								// Metadata is copied from the loaded playlist; only the tracks
								// come from the four string arrays.
								playlistExpander.author = playlist.author;
								playlistExpander.genre = playlist.genre;
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
								
								expandedPlaylist = playlistExpander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build because onStartCommand may cancel the expander while
					// expand runs.
					if (playlistExpander != null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null){
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expandedPlaylist);

							Intent intentToSend = new Intent();
							
							intentToSend.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the loaded one, so a later SAVE
							// intent writes the expanded version.
							loadedPlaylist = expandedPlaylist;
							intentToSend.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

							broadcastManager.sendBroadcast(intentToSend);
							
							// Saving runs in this same worker call, after the expanded broadcast,
							// and ends with its own saved or error broadcast.
							if (saveAfterExpanding){
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// SAVING is set before any checks, so a save with no loaded playlist or no
				// filename still moves from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Sends PLAYLIST_SAVED only when save returns without an IOException; a null playlist, a null
	 * or empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces playlistStore, so a cancel arriving from now on sets the state of this
			// saver instead of the earlier loader.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intentToSend = new Intent();
				
				intentToSend.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
				
				intentToSend.putExtra(FILENAME_EXTRA, filename);

				broadcastManager.sendBroadcast(intentToSend);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status field, so every caller sets the status first; filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentToSend = new Intent();

		intentToSend.setAction(ERROR_BROADCAST_ACTION);
		intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
		
		intentToSend.putExtra(STATUS_EXTRA, status.name());
		
		if (filename != null) {
			intentToSend.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId != null) {
			intentToSend.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		broadcastManager.sendBroadcast(intentToSend);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running; otherwise a running or pending load or save is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())){
			playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
}
