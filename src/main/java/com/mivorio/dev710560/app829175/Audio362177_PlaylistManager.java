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
 * Asynchronously performs the following functions:
 * 1. Load a playlist from a file
 * 2. Expand a playlist of playlist entries
 * 3. Save a playlist to a file
 */
public class Audio362177_PlaylistManager extends IntentService {
	// action constants
	final private static String ACTION_PREFIX = "com.mivorio.dev710560.app829175.Audio362177.PlaylistManager.";
	/**
	 * Cancel is acted on in onStartCommand, because onHandleIntent runs requests one at a time and
	 * would only reach it after the running operation ends.
	 */
	final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // Cancel any background operation currently in progress
	final private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // Expand a playlist
	final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // Load a playlist from file
	final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; // Save a playlist to a file
	
	// defaults
	private static final String STATUS_PREFS_NAME = "com.mivorio.dev710560.app829175.Audio362177.PlaylistManager";
	/**
	 * The status is stored in shared preferences so readStatus can report it from any Context,
	 * even when no service instance is alive.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * The default max age of 24 hours is 86,400,000 ms. It applies only when a load intent carries
	 * no max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_HOURS = 24;
	
	// broadcast constants for passing the status of playlist operations
	final private static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	final private static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	final private static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final private static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// extra constants
	final private static String EXTRA_PREFIX = "com.mivorio.dev710560.app829175.PlaylistManager.extra.";
	final private static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // the name of the file used to store the playlist
	final private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // the id of the playlist that was loaded, expanded or saved by the PlaylistManager
	final private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // status of last playlist operation
	final private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // maximum age of the playlist file in milliseconds
	final private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // resource id of array containing playlist entry files
	final private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // resource id of array containing playlist entry titles
	final private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // resource id of array containing playlist entry desc
	final private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	// resource id of array containing playlist track types
	final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // immediately save playlist after expanding it
	
	// the current playlist state
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// the playlist loader
	private volatile Playlist.PlaylistLoader loader;

	// the playlist expander
	private volatile Playlist.PlaylistExpander expander;
	
	// indicates whether a cancel action was received
	private volatile boolean cancelled = false;
	
	// local broadcaster
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Constructor
	 */
	public Audio362177_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Audio362177_PlaylistManager");
	}
	// Get the current playlist
	static Playlist getCurrentPlaylist(){
		// Static, so the playlist outlives each service instance and is shared by all callers in
		// the process.
		return currentPlaylist;
	}
	// Set the current playlist
	static void setCurrentPlaylist(Playlist newPlaylist){
		currentPlaylist = newPlaylist;
	}
	// Gets the package name + ACTION prefix
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	// Read the current status of the PlaylistManager from shared preferences
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN.
		if(prefs != null && prefs.contains(STATUS_KEY)){
			String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(status);
		}
		
		return retVal;
	}
	// Query if the PlaylistManager is expanding
	static boolean isExpanding(ContextWrapper cw){
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	// Query if the PlaylistManager is loading
	static boolean isLoading(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading and also as saving, since an expand may be followed by a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	// Query if the PlaylistManager is saving
	static boolean isSaving(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING);
	}
	// Creates an intent configured to load a given playlist
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio362177_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	// Create the local broadcaster instance
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	// Perform clean up
	@Override
	public void onDestroy(){
		// clean up the loader and expander
		if(status != PlaylistStatus.SAVING){ // don't cancel a file save request
			if(loader != null && (loader.isRunning() || loader.isPending())){
				// The loader is cancelled by setting its state directly.
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}
	// Load the specified playlist file
	private Playlist loadPlaylist(String filename, long msAgeLimit){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed load returns null. onHandleIntent tells a cancel apart by
				// checking the loader again.
				if(!loader.isCancelled() && !loader.isFailed()){
					// make sure the playlist isn't too old
					long age = startTimeMillis - loader.timestamp;
					
					// only check the age of the file if the age limit is > 0
					if(msAgeLimit > 0L && (age < 0 || age > msAgeLimit)){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// build the playlist
					playlist = loader.createPlaylist(this);
					// FRESH is set before AudioService receives the playlist.
					setStatus(PlaylistStatus.FRESH);
					
					// pass the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
				} else if(loader.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException ex){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	// Set and persist the current status of the PlaylistManager 
	private void setStatus(PlaylistStatus status){
		// This must run before any broadcastError call, because the broadcast carries the current
		// status name.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	// Broadcast an error message
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			intent.putExtra(EXTRA_FILENAME, filename); 
		}
		if(playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
		
	}
	// Save the provided playlist to a file. Broadcasts a message if
	// the file was saved successfully.
	private void savePlaylist(Playlist playlist, String filename){
		// make sure we have a playlist and filename
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The shared loader field is reused here, so a cancel in onStartCommand also reaches the
		// save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null){
			try {
				// save the playlist
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast saved message
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	// Handles all IntentService requests to load, expand, save or cancel.
	// Only one expand, load, or save request can be running concurrently.
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)){ // Load the specified playlist
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent. createLoadIntent always sets
				// it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_HOURS * 60L * 60L * 1000L);
				
				
				// make sure we have a filename
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// load
				Playlist playlist = loadPlaylist(filename,maxAge);
				
				// check if the loader was cancelled
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					// cancel the playlist load operation
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(playlist != null){
					// set the newly loaded playlist as the current playlist
					// and broadcast that it was loaded
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only by a load that was neither cancelled
					// nor empty.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				} else {
					// broadcast that the playlist was not loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) { // expand the specified playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				// get the playlist in need of expanding
				Playlist rootPlaylist = currentPlaylist;
				
				// defaults, just in case
				int expandedFilesId = 0;
				int expandedTitlesId = 0; 
				int expandedDescId = 0;
				int expandedTrackTypesId = 0;
				String expandOutputFilename = "";
				boolean saveAfterExpanding = false;
				String rootPlaylistId = null;
				
				if(rootPlaylist != null){
					rootPlaylistId = rootPlaylist.id;
					
					// extract the resource ids of the arrays of files, titles, descriptions and track types
					expandedFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					expandedTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
					expandedDescId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					expandedTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					expandOutputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// with ERROR_SAVING.
					saveAfterExpanding = !"".equals(expandOutputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);					
				} else {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// check if expand cancelled
				Playlist expandedPlaylist = null; 
				// This is a cancel that arrived before expansion began.
				if(cancelled){ 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rootPlaylistId);
					return;
				} else if (rootPlaylist != null) {
					// get an instance of the local resource manager
					Resources localResources = getResources();
					if(localResources != null){
						// get an instance of the expander
						expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
						if(expander != null){
							// expand the playlist
							String[] expandedFiles = localResources.getStringArray(expandedFilesId);
							String[] expandedTitles = localResources.getStringArray(expandedTitlesId);
							String[] expandedDescs = localResources.getStringArray(expandedDescId);
							String[] expandedTrackTypes = localResources.getStringArray(expandedTrackTypesId);
							
							expander.author = rootPlaylist.author;
							expander.description = rootPlaylist.description;
							expander.artwork = rootPlaylist.artwork;
							expander.genre = rootPlaylist.genre;
							
							// The expansion runs synchronously on the worker thread. A cancel from
							// onStartCommand can stop it part way.
							expandedPlaylist = expander.expand(expandedFiles, expandedTitles, expandedDescs, expandedTrackTypes).build();
						}
					}
				}
				
				// check if expander was cancelled
				if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rootPlaylistId);
					return;
				} else if(expandedPlaylist != null){
					// pass the expanded playlist to the audio service
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which also becomes currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
								
					Intent expandIntent = new Intent();
					expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(expandIntent);
					
					// save the playlist if requested
					if(saveAfterExpanding){
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, expandOutputFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, rootPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) { // Save the currentPlaylist to a named file
				setStatus(PlaylistStatus.SAVING);
				
				// get the filename of the playlist to save and the playlist itself
				Playlist rootPlaylist = currentPlaylist;
				String toSave = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(rootPlaylist, toSave);
			} else if (ACTION_CANCEL.equals(action)) { // Cancel any currently running operation
				// do nothing, since this is handled by onStartCommand();
			}
		}
	}
	// Handles ACTION_CANCEL asynchronously, since this service
	// will be processing events using IntentService.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel requests asynchronously
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			// This runs on the main thread while a queued operation may be running on the worker
			// thread.
			cancelled = true;
			if(loader != null){
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if(expander != null){
				expander.cancel();
			}
			// Stopping triggers onDestroy, which cancels any loader or expander that is still
			// pending.
			stopSelf();
		}
		// super still queues the intent, and onHandleIntent ignores the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}
}
