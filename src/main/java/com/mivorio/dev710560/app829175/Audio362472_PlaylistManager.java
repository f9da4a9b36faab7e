/*
 * Runs playlist work for the app on the IntentService worker thread: loading a playlist from a
 * file, expanding the loaded playlist with tracks taken from string-array resources, and saving it
 * back to a file. Each step records a PlaylistStatus both in the instance field and in private
 * SharedPreferences, so the static helpers can answer status questions without a service instance.
 * The current playlist lives in a static field shared by every instance, and each outcome is
 * announced through LocalBroadcastManager. A CANCEL intent is acted on in onStartCommand on the
 * main thread, not in the worker queue.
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

public class Audio362472_PlaylistManager extends IntentService {

	private static final String Audio362472_ACTION_LOAD = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.action.LOAD";
	private static final String Audio362472_ACTION_EXPAND = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.action.EXPAND";
	private static final String Audio362472_ACTION_SAVE = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.action.SAVE";
	private static final String Audio362472_ACTION_CANCEL = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions share the action prefix returned by getActionPrefix, so a receiver can
	 * match both families by that prefix.
	 */
	private static final String Audio362472_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String Audio362472_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String Audio362472_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String Audio362472_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String Audio362472_BROADCAST_ERROR = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys leave out the "Audio362472." segment, so they do not start with
	 * getActionPrefix().
	 */
	private static final String Audio362472_EXTRA_FILENAME = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME";
	private static final String Audio362472_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String Audio362472_EXTRA_STATUS = "com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS";
	private static final String Audio362472_EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID";
	private static final String Audio362472_EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID";
	private static final String Audio362472_EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID";
	private static final String Audio362472_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String Audio362472_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String Audio362472_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String Audio362472_PREFS_NAME = "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager";
	private static final String Audio362472_PREF_STATUS = "STATUS";

	/**
	 * Default max age for LOAD intents that carry no max-age extra: 24 × 60 × 60 × 1000 ms.
	 */
	private static final long PLAYLIST_STALE_MILLISECS = 86400000L;

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp, so intents built
	 * here never end as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent it = new Intent(Audio362472_ACTION_LOAD, null, context, Audio362472_PlaylistManager.class);
		it.putExtra(Audio362472_EXTRA_FILENAME, filename);
		it.putExtra(Audio362472_EXTRA_MAX_AGE_MILLISECS, 0L);

		return it;
	}

	/**
	 * Reads the status that setStatus persisted; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio362472_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio362472_PREF_STATUS)) {

			String statusName = prefs.getString(Audio362472_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			st = PlaylistStatus.valueOf(statusName);
		}

		return st;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app829175.Audio362472.PlaylistManager.";
	}

	/**
	 * Writes the same static field that load and expand results replace, so a later LOAD or EXPAND
	 * overwrites what is set here.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio362472_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
	 * read and cancel them on the main thread; loadTask also holds the save task during a save.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Only ever set to true in this code, so once a CANCEL arrives, any later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Static, so the playlist survives between service instances and is the input of both EXPAND
	 * and SAVE.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;

	public Audio362472_PlaylistManager() {
		super("Audio362472_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the file loads and is young enough; otherwise returns null
	 * with the status already set, except that a cancelled, non-failed load leaves the status
	 * unchanged for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist loadedPlaylist = null;
		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null) {

			try {
				long startTime = System.currentTimeMillis();
				loadTask.load(this, filename);

				if (!loadTask.isCancelled() && !loadTask.isFailed()) {

					// A negative value, meaning a timestamp later than the start time, counts as
					// stale unless the max age is 0 or less. For example, with a max age of
					// 86400000 and a timestamp 90000000 ms earlier, the playlist is stale.
					long elapsedTime = startTime - loadTask.timestamp;

					// Example: max age 86400000 and a timestamp 1000 ms before startTime give
					// elapsedTime 1000, so the playlist is FRESH.
					if (maxAgeMilliSecs <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeMilliSecs)) {

						loadedPlaylist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The service is told before the LOADED broadcast goes out in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loadTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * An empty or null filename or a null playlist fails at once with ERROR_SAVING and an error
	 * broadcast carrying no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Putting the save task in loadTask lets CANCEL reach it, while onDestroy skips it because
		// the status is SAVING.
		loadTask = new Playlist.PlaylistLoader(playlist);

		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast playlist saved with filename.
			Intent intent = new Intent();
			intent.setAction(Audio362472_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio362472_EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(Audio362472_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(Audio362472_PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so every caller sets the error status first; null filename or
	 * id are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(Audio362472_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio362472_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio362472_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio362472_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, which keeps the last value even after the service
	 * has stopped.
	 */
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
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, since every broadcast goes through this field.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Make sure not to interrupt a save, which should definitely run to completion.
		 */
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			// Sets the state directly instead of calling a cancel method; the load loop is
			// expected to observe it.
			loadTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}

		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handle the intent.
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Actions arrive here one at a time on the worker thread, in the order they were queued.
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio362472_ACTION_LOAD.equals(action)) {
				/*
				 * Handle load
				 */
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio362472_EXTRA_FILENAME);
				// A missing extra falls back to the one-day default, while createLoadIntent always
				// supplies 0.
				long maxAgeMilliSecs = intent.getLongExtra(Audio362472_EXTRA_MAX_AGE_MILLISECS, PLAYLIST_STALE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Give up if canceled.
					if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {

						// Reached only when no cancel flag is set on the service or either task.
						if (playlist != null) {

							// Broadcast playlist loaded with filename.
							Intent publishedIntent = new Intent();
							publishedIntent.setAction(Audio362472_BROADCAST_PLAYLIST_LOADED);
							publishedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Must be assigned before the next lines, which read the id from the
							// static field.
							Audio362472_PlaylistManager.loadedPlaylist = playlist;

							publishedIntent.putExtra(Audio362472_EXTRA_FILENAME, filename);
							publishedIntent.putExtra(Audio362472_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(publishedIntent);
						}
						else {
							// Broadcast playlist not loaded with filename.
							Intent publishedIntent = new Intent();
							publishedIntent.setAction(Audio362472_BROADCAST_PLAYLIST_NOT_LOADED);
							publishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							publishedIntent.putExtra(Audio362472_EXTRA_STATUS, status.name());
							publishedIntent.putExtra(Audio362472_EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(publishedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio362472_ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot is taken so the id used in error broadcasts stays that of the input
				// even after the static field is replaced.
				Playlist inputPlaylist = loadedPlaylist;
				Playlist outputPlaylist = null;

				// Does any playlist need to be expanded?
				if (inputPlaylist != null) {

					String inputPlaylistId = inputPlaylist.id;

					// Get the res ids.
					int filesResId = intent.getIntExtra(Audio362472_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio362472_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio362472_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio362472_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio362472_EXTRA_FILENAME);
					// A null filename still reads the flag, because "".equals(null) is false; such
					// a save then ends in savePlaylist with ERROR_SAVING.
					boolean mustSave = !"".equals(filename) ? intent.getBooleanExtra(Audio362472_EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;

					// The flag is checked only once, before expansion starts; a CANCEL arriving
					// later is seen through expandTask.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (expandTask != null) {
								String filenames[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);

								expandTask.author = inputPlaylist.author;
								expandTask.description = inputPlaylist.description;
								expandTask.genre = inputPlaylist.genre;
								expandTask.artwork = inputPlaylist.artwork;

								// The four arrays are passed in matching order: file names,
								// titles, descriptions, track types.
								outputPlaylist = expandTask.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Give up if canceled or expansion fails.

					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else {

						if (outputPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(outputPlaylist);

							// Broadcast playlist expanded to publish new playlist id.
							Intent publishedIntent = new Intent();
							publishedIntent.setAction(Audio362472_BROADCAST_PLAYLIST_EXPANDED);
							publishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the input, so a later SAVE writes the
							// expanded version.
							Audio362472_PlaylistManager.loadedPlaylist = outputPlaylist;
							publishedIntent.putExtra(Audio362472_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(publishedIntent);

							// The save runs after the EXPANDED broadcast, so receivers learn the
							// new id before the status moves to SAVING.
							if (mustSave) {
								// Perform the save right away.
								savePlaylist(outputPlaylist, filename);
							}
						}
						else {
							// Playlist not expanded.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, inputPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio362472_ACTION_SAVE.equals(action)) {
				/*
				 * Handle save
				 */
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is currently held in the static field, which may be null
				// and then yields ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(Audio362472_EXTRA_FILENAME));
			}
			else if (Audio362472_ACTION_CANCEL.equals(action)) {
				/*
				 * Cancel is handled in onStartCommand().
				 */

			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag tasks that the busy worker thread is still
		// running; a queued CANCEL would only be handled after them.
		if (intent != null && Audio362472_ACTION_CANCEL.equals(intent.getAction())) {
			// Stop any running load, save or expansion task.

			cancelled = true;

			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}

			if (expandTask != null) {
				expandTask.cancel();
			}

			// Stopping the service also runs onDestroy, which cancels any task the lines above did
			// not reach.
			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass, but its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
