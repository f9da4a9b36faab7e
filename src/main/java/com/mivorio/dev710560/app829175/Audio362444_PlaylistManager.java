/*
 * Runs playlist loading, expanding and saving as queued intent work on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with a shared prefix.
 * onHandleIntent dispatches on the action: LOAD reads a file through loadPlaylist, EXPAND builds a
 * new playlist from the static current playlist plus string-array resources, and SAVE writes the
 * current playlist through savePlaylist. Each step records a PlaylistStatus in a private
 * preference, so the static helpers readStatus, isLoading, isSaving and isExpanding can query
 * progress from any context. CANCEL is acted on in onStartCommand, on the main thread, so it can
 * flag work that is already running.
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

public class Audio362444_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set this loader's
	 * state to CANCELLED while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written to the preference; broadcastError and the not-loaded
	 * broadcast read it to report the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a service instance; EXPAND uses it as the template, SAVE writes it,
	 * and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audio362444_PlaylistManager() {
		super("Audio362444_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * threshold is above 0; without this extra, onHandleIntent would use 86400000 ms.
	 */
	static Intent createLoadIntent(final Context ctx, final String fileName) {
		final Intent loadIntent = new Intent(getActionPrefix()
				+ "action.LOAD", null, ctx,
				Audio362444_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error; a cancel sets
	 * no status here, so LOADING stays until onHandleIntent sees the cancel.
	 */
	private Playlist loadPlaylist(final String playlistFileName,
			final long staleThresholdMillis) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Taken before the load, so the time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				fileLoader.load(this, playlistFileName);
				if (fileLoader.isCancelled() || fileLoader.isFailed()) {
				// loading was cancelled or did not succeed
					if (fileLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					final long dt = now - fileLoader.timestamp;
					// With a threshold of 3600000 and a timestamp two hours old, dt is 7200000, so
					// the result is STALE; a negative dt, meaning a timestamp later than now,
					// counts as stale too.
					if (staleThresholdMillis > 0 && (dt < 0 || dt > staleThresholdMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = fileLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				// Reached only on the fresh path, because the other branches return first.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// A missing key gives UNKNOWN; valueOf throws IllegalArgumentException if the stored text
		// is not a PlaylistStatus name.
		final SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev710560.app829175.Audio362444.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String s  = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app829175.Audio362444.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio362444_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING; on success it broadcasts
	 * PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	// update the status and remember it in a preference
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app829175.Audio362444.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before this method returns
				// and readStatus sees it straight away.
				edit.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure happened; the optional
		// extras are left out when null.
		intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here, and isSaving below counts it as saving as well.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here before any intent is handled, so every send path can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a save in progress keeps
		// running.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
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
				final String fileName = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// An expander left over from an earlier EXPAND on this instance can also make
					// a load report CANCELLED_LOADING.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist == null) {
							// The status sent here holds the reason loadPlaylist gave, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							final Intent loadFailedIntent = new Intent();
							loadFailedIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadFailedIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS",
									status.name());
							loadFailedIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(loadFailedIntent);
						} else {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call
								// getCurrentPlaylist get the new playlist.
								Audio362444_PlaylistManager.currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
								loadedIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist template = Audio362444_PlaylistManager.currentPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String templatePlaylistId = template.id;
					// The resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
					// False when the name is empty or the flag is absent; a null name passes this
					// test, but savePlaylist then fails with ERROR_SAVING.
					final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					// A cancel that arrives before this point skips the expansion entirely and
					// returns.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = template.author;
								expander.genre = template.genre;
								expander.description = template.description;
								expander.artwork = template.artwork;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand, so a cancel during expansion wins over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist, not the template.
						AudioService.onPlaylistExpanded(playlist);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio362444_PlaylistManager.currentPlaylist = playlist;
						expandedIntent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						if (saveAfter) {
							// Saves the expanded playlist, which by now is also the current
							// playlist.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio362444_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(
						"com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before super queues the intent, so it reaches a load or
			// expand that is already running; the queued CANCEL intent later does nothing in
			// onHandleIntent.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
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
