/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static helpers can read progress from any
 * component. A successful load or expansion replaces the static currentPlaylist. Later expand and
 * save requests read that playlist as their input, so an expand needs a prior load or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, where they
 * flag the live loader and expander that the worker checks.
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
public class Audio362457_PlaylistManager extends IntentService {

	/**
	 * store and expander are volatile because the worker thread assigns them while onStartCommand
	 * and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; nothing in this class clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every instance and caller in the process; written after a successful load or
	 * expansion and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError reads this field, not
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist so any stored playlist is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio362457_PlaylistManager.class);
		intent.putExtra(Audio362457_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio362457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// Taken before load so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long ageMillis = now - store.timestamp;
					// Only a positive maxAgeMillis enables the check. Example: with the one-day
					// default of 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and a
					// null result; a negative age, from a timestamp later than now, is also
					// treated as stale.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent makes its final
						// cancellation check.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status so callers outside the service see progress; it survives process
	 * death, so a value such as LOADING stays until the next setStatus. valueOf throws
	 * IllegalArgumentException for a string that is not a PlaylistStatus name, but the only writer
	 * here, setStatus, stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio362457_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio362457_PlaylistManager.currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Any rejected input (null playlist, null or empty filename) or an IOException falls
		// through to ERROR_SAVING and an error broadcast carrying the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the new status is persisted before setStatus returns
		// and any later getStatus call sees it.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus first; filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}	

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.";
	}

	public Audio362457_PlaylistManager() {
		super("Audio362457_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here so it exists before onHandleIntent sends any broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt any in-progress loads/expansions
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit (24 × 60 × 60 × 1000 = 86,400,000 ms);
				// createLoadIntent passes 0 to disable it.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Do a final check for cancellation before broadcasting the playlist.
					if (cancelled || ((this.store != null && this.store.isCancelled())
							|| (this.expander != null && this.expander.isCancelled()))) {
						// Checked after the load because a cancel intent can arrive on the main
						// thread at any point while loadPlaylist runs.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only after the cancellation check, so a cancelled load never
						// replaces the shared playlist.
						Audio362457_PlaylistManager.currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					else {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A loader that was cancelled without throwing leaves the status
						// at LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion reads the static playlist set by an earlier load, not data from
				// the intent; ePlaylist holds it for the whole request even if another caller
				// replaces the static field.
				Playlist playlist = null, ePlaylist = currentPlaylist;
				if (ePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String ePlaylistId = ePlaylist.id;
				// A missing ID extra defaults to 0, which is never a valid resource ID, so
				// getStringArray below would throw Resources.NotFoundException.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean save = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename extra is null and passes this test; savePlaylist then rejects
				// it and reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ePlaylist.id);
					return;
				}
				else if (ePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(ePlaylist.id,
								ePlaylist.title);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							this.expander.author = ePlaylist.author;
							this.expander.genre = ePlaylist.genre;
							this.expander.description = ePlaylist.description;
							this.expander.artwork = ePlaylist.artwork;
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before the result so a cancelled expansion is reported as
				// CANCELLED_EXPANDING even if build() returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ePlaylistId);
					return;
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Gets the expanded playlist. currentPlaylist is swapped for the
					// expanded one below, before the broadcast.
					AudioService.onPlaylistExpanded(playlist);
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio362457_PlaylistManager.currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(localIntent);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, ePlaylistId);
					return;
				}
				// Reached only after a successful expansion, since every failure branch above
				// returns; the newly expanded playlist is saved, not the one read at the start.
				if (save) {
					savePlaylist(playlist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Status is set to SAVING before reading the playlist; savePlaylist sets it again
				// and reports a null current playlist as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio362457_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Currently no action here - intent gets picked up in onStartCommand() instead.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier request is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.store != null) {
				store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if (this.expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcast Parameters (Extras) 
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";	
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	/**
	 * Intent Parameters (Extras) 
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Intent Actions and/or Broadcast Actions 
	 */
	static final String ACTION_LOAD = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast Actions 
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager.broadcast.ERROR";
	/**
	 * Preferences 
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app829175.Audio362457.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";	
}
