/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by actions built from getActionPrefix(). Each step records its progress through
 * setStatus, which updates the volatile status field and a SharedPreferences entry, so the static
 * helpers such as getStatus can read the state from any context. Results go out as local
 * broadcasts, and the playlist from the last successful load or expansion is kept in the static
 * currentPlaylist, which EXPAND and SAVE read. A CANCEL request is acted on in onStartCommand, on
 * the main thread, where it flags the running loader or expander; the worker sees those flags
 * afterwards and reports a cancelled status.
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

public class Audio362452_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance; LOAD and EXPAND assign it only after a successful result and
	 * before their broadcast, so receivers that call getCurrentPlaylist see the new playlist.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, read these and flag them
	 * for cancellation while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value, so it must be set
	 * before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND handlers.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

	public Audio362452_PlaylistManager() {
		super("Audio362452_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app829175.Audio362452.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 means no age limit in loadPlaylist; a LOAD intent without that extra falls
	 * back to 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio362452_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Reads what setStatus persisted, from the preferences file named by the action prefix without
	 * its trailing dot. With no stored value it returns UNKNOWN; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Keeps the new loader in playlistLoader so a cancel request can reach it while load runs. A
	 * playlist is returned only when the status becomes FRESH; otherwise the status ends as STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// If the loader is cancelled, the status stays LOADING and null is
				// returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: with maxAge 86,400,000 (24 hours) and a loader timestamp 3,600,000
					// ms before startTime, elapsedTime is 3,600,000 and the playlist is FRESH; a
					// timestamp after startTime gives a negative value and counts as STALE unless
					// maxAge is 0 or less.
					long elapsedTime = startTime - playlistLoader.timestamp;
					if (maxAge <= 0l || (elapsedTime >= 0 && elapsedTime <= maxAge)) {
						ret = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent stores the result in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
	 * broadcast; the early return on success keeps that path from running.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// SAVING also tells onDestroy not to cancel playlistLoader while the write is running.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * File name and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load is cancelled by setting the loader's state
		// directly, an expansion through cancel().
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				Playlist ret = null;
				// LOADING is persisted before the file name is checked, so an empty name still
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24l * 60l * 60l * 1000l);
				if (fileName != null && !"".equals(fileName)) {
					ret = loadPlaylist(fileName, maxAge);
					// Cancellation is checked first, so a cancel that arrives after a playlist was
					// built still reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (ret != null) {
						intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = ret;
						intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
						intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", ret.id);
						broadcaster.sendBroadcast(intent);
					} else {
						intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// This status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist ret = null;
				// Expands whatever playlist currentPlaylist holds; without one the request fails
				// with ERROR_EXPANDING and no id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final int filesId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs both the boolean extra and a file name other than
					// the empty string.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title and
							// copies its author, description, genre and artwork, then builds a new
							// playlist from the four resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.genre = playlist.genre;
								playlistExpander.artwork = playlist.artwork;
								ret = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before ret, so a cancel during expansion wins over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (ret != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives ret, the expanded playlist.
						AudioService.onPlaylistExpanded(ret);
						intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = ret;
						intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", ret.id);
						broadcaster.sendBroadcast(intent);
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(ret, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each request arrives, before IntentService queues it, so
		// CANCEL can flag a loader or expander while the worker is still inside onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super below and queued, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
