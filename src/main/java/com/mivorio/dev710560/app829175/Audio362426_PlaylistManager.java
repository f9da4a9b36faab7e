/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Every step is recorded with
 * setStatus, which keeps it in a field and in private shared preferences, so the static is…
 * queries can read it from any component. The static currentPlaylist links the actions: a
 * successful load or expand sets it, and expand and save act on it, so one of those (or
 * setCurrentPlaylist) must come first. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag a load or expand that is already running.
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

public class Audio362426_PlaylistManager extends IntentService
{
	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL is also intercepted earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app829175.Audio362426.PlaylistManager.action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app829175.Audio362426.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * These keys do not contain the Audio362426 segment, so getActionPrefix does not match them.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured for ACTION_EXPAND, and ignored when EXTRA_FILENAME is an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";

	/**
	 * Public so other components can open the same preferences; PREF_STATUS holds a PlaylistStatus
	 * name().
	 */
	public static final String PREFS_NAME = "com.mivorio.dev710560.app829175.Audio362426.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so that onStartCommand and onDestroy see whichever loader or expander the worker
	 * created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which runs before any intent is handled; every broadcast depends on
	 * it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio362426_PlaylistManager()
	{
		super("Audio362426_PlaylistManager");
	}
	
	/**
	 * The extra is needed because, when it is absent, onHandleIntent applies its own 24-hour
	 * limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 disables the staleness check
		Intent intent = new Intent(Audio362426_PlaylistManager.ACTION_LOAD, null, context, Audio362426_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist or null, with the reason left in status: FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING. After a cancelled load it returns null and leaves status unchanged, so the
	 * caller's cancellation check decides the outcome.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus v;
			try
			{
				// The time is taken before load starts, so the age is measured against the moment
				// the request began.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{				
					// Check for staleness (if allowed)
					long ageInMillis = loadTime-loader.timestamp;
					// Example: with maxAgeInMillis 86,400,000 and a timestamp 100,000,000 ms
					// before loadTime, the age exceeds the limit and the result is STALE. A
					// timestamp later than loadTime gives a negative age and is treated as stale
					// too.
					if (maxAgeInMillis>0 && (ageInMillis<0 || ageInMillis>maxAgeInMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Let AudioService know it has a valid Playlist object
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				v = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
			    e.printStackTrace();					    
				v = PlaylistStatus.ERROR_LOADING;
			}		
			// Reached only from the two catch blocks, because the try block always returns.
			setStatus(v);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service instance and returns
	 * UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException for a string
	 * that is not a constant name; setStatus only writes name() values.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus v = PlaylistStatus.UNKNOWN;	
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				v = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}	
		return v;
	}
	
	/**
	 * ACTION_PREFIX and BROADCAST_PREFIX both start with this string, so it matches every
	 * action and broadcast name of this service, but not the EXTRA_ names.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev710560.app829175.Audio362426.PlaylistManager.";
	}
	
	/**
	 * Supplies the object that ACTION_EXPAND and ACTION_SAVE operate on, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. Otherwise the result is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if
	 * save throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save has to be done on a Playlist already loaded into memory
		boolean success = false;
		if (playlist!=null && filename!=null && !"".equals(filename))
		{
			// While SAVING is the status, onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			
			// CAREFUL! This must ONLY use the loader to save an already-created in-memory playlist object!
			loader = new Playlist.PlaylistLoader(playlist);
			// Set before the try block, so only an IOException from save turns it back to false.
			success = true;
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast PLAYLIST_SAVED message
    			Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(intent);
			}
			catch (IOException e)
			{
			    e.printStackTrace();					    
				success = false;	// NEVER silently ignore this problem!
			}
		}

		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);	// Report save errors
		}
	}
	
	/**
	 * The field is updated first and commit() writes synchronously, so getStoredStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus v)
	{
		// Persist the status in private shared preferences
		status = v;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, v.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Like the two methods below, this uses only the persisted status. For example, once an expand
	 * finishes, the stored value becomes EXPANDED, EXPANDED_SAVED or an error status, and this
	 * returns false.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return (status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean v = false;	
		PlaylistStatus status = getStoredStatus(context);
		if (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING)
		{
			v = true;
		}
		return v;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean v = false;	
		PlaylistStatus status = getStoredStatus(context);
		if (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING)
		{
			v = true;
		}
		return v;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();		
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel running load/expand operations on destroy (a running save is allowed to finish)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			// The loader is cancelled by setting its state directly, while the expander has a
			// cancel() method.
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		// IntentService's onDestroy quits the worker looper, so intents still queued are not
		// handled.
		super.onDestroy();
	}
	
	/**
	 * Runs on the single worker thread, handling intents in the order they arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	        	// Stored before the extras are checked, so isLoadingOrExpanding is true for the
	        	// whole load.
	        	setStatus(PlaylistStatus.LOADING);	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// 24 * 60 * 60 * 1000 = 86,400,000 ms applies when the intent lacks the extra;
	        	// createLoadIntent always sets it to 0.
	        	final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 24 * 60 * 60 * 1000);
	            if (filename != null && !"".equals(filename))
	            {
	            	// Load initial state of playlist file
	            	Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

					// Check for possible cancellation
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
		            // Broadcast PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	    			if (playlist != null)
	    			{
	    				Intent intentLoaded = new Intent();
	    				intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	    				intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);        			
	        				// Assigned first so that receivers calling getCurrentPlaylist get the
	        				// object named in this broadcast.
	        				currentPlaylist = playlist;   // Set before broadcasting
	    				intentLoaded.putExtra(EXTRA_FILENAME, filename);
	    				intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcaster.sendBroadcast(intentLoaded);
	    			}
	    			else
	    			{
	    				Intent intentNotLoaded = new Intent();
	    				intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Carries the reason loadPlaylist left in status, such as STALE or
	    				// NOT_FOUND.
	    				intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
	    				intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
	    				broadcaster.sendBroadcast(intentNotLoaded);
	    			}        			
	            }
	            else
	            {
	            	// Load failed before we started!
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }			            
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	// Persisted before any checks, so isExpanding is true for the whole expand.
	        	setStatus(PlaylistStatus.EXPANDING);        
	        	Playlist playlist = currentPlaylist;
	        	if (playlist != null)
		        {
		        	// Captured now because playlist may be replaced or set to null below, and the
		        	// error broadcasts still need the id.
		        	String playlistId = playlist.id;
		        	
		        	// This works on a Playlist already loaded into memory, using the four string-array resources
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
		        	// Save after expanding if filename is provided
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);	// may be null or empty or a real filename
		        	
		        	boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	// Only an empty string turns saving off; a null filename with the flag set
		        	// still reaches savePlaylist, which reports ERROR_SAVING.
		        	if ("".equals(filename))
		        	{
		        		saveAfterExpanding = false;
		        	}
		
		        	// Check for possible cancellation
		        	if (cancelled)
		        	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);	// No filename since it is not loaded
						return;
		        	}
		        	else
		        	{
		        		if (playlist != null)
		        		{
		        			Resources resources = getResources();
		        			if (resources != null)
		        			{
		        				// Build the expander
		        				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		        				if (expander != null)
		        				{
		        					// Read the four track arrays
		        					String[] files = resources.getStringArray(filesResId);
		        					String[] titles = resources.getStringArray(titlesResId);		        					
		        					String[] descriptions = resources.getStringArray(descriptionsResId);
		        					String[] trackTypes = resources.getStringArray(trackTypesResId); 
		        					// Author, description, artwork and genre are not constructor
		        					// arguments, so they are copied over from the loaded playlist.
		        					expander.author = playlist.author;
		        					expander.description = playlist.description;
		        					expander.artwork = playlist.artwork;
		        					expander.genre = playlist.genre;
		        					
		        					// Expand playlist in memory
		                			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		        				}
		        				else
		        				{
		        					playlist = null;
		        				}
		        			}
		        			else
		        			{
		        				playlist = null;
		        			}
		        		}
		        	}
		        	
					// Check for possible cancellation
					if (expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);	// No filename since it is not loaded
						return;
					}
					
		            // Broadcast PLAYLIST_EXPANDED or error
	    			if (playlist != null)
	    			{
	        			setStatus(PlaylistStatus.EXPANDED);
	
	    				// Let AudioService know it has a valid Playlist object
	    				AudioService.onPlaylistExpanded(playlist);
	
	    				// Broadcast to activity that it must refresh its playlist
	    				Intent intent2 = new Intent();
	    				intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				intent2.addCategory(Intent.CATEGORY_DEFAULT);        			
	        				currentPlaylist = playlist;   // Set before broadcasting
	    				intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcaster.sendBroadcast(intent2);
	        			
	        			// Save expanded playlist on request
	        			if (saveAfterExpanding)
	        			{
	        				// Moves the status on from EXPANDED to SAVING, then to SAVED or
	        				// ERROR_SAVING.
	        				savePlaylist(playlist, filename);
	        			}
	    			}
	    			else
	    			{	        			
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);                        			
	    			}
		        }
		        else
		        {
		        	// No object to expand!
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
		        }
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// Set even before the input is checked; savePlaylist sets SAVING again for valid
	        	// input.
	        	setStatus(PlaylistStatus.SAVING);        
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	
	        	// Save currently-loaded playlist object
	        	savePlaylist(currentPlaylist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	            // Cancellation is handled in onStartCommand
	        }
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is still busy with an
	 * earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
            // Handle cancellation immediately
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	if (loader != null)
            	{
            		// Unlike onDestroy, this does not exempt a save in progress.
            		loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            	}
            	if (expander != null)
            	{
            		expander.cancel();
            	}
    			// Stopping the service leads to onDestroy, which quits the worker looper.
    			stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}
}
