/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action built from getPackagePrefix(). Each step records its
 * progress through setStatus, which keeps the status in a volatile field and also stores its name
 * in shared preferences, so the static isLoading, isSaving and isExpanding helpers can read it
 * from any context. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. A loaded or expanded playlist becomes the static currentPlaylist that later EXPAND and
 * SAVE requests work on. A CANCEL intent is handled in onStartCommand, before it is queued: it
 * sets flags that onHandleIntent checks after each long step.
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
public class Audio362185_PlaylistManager extends IntentService {

	/**
	 * Replaced for each load or save, so onDestroy and a CANCEL request can mark whichever store
	 * operation is current as cancelled; volatile because those callbacks run on the main thread
	 * while the work runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class; checked after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read the status name from here rather than from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Singleton playlist.
	private static Playlist currentPlaylist;

	public Audio362185_PlaylistManager() {
		super("Audio362185_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Audio362185_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets onHandleIntent's default of 86400000 ms instead.
		intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, load failure, staleness or an exception, each with its status set
	 * except cancel; on success it sets FRESH and hands the playlist to AudioService before
	 * returning it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist answer = null;

		loader = new Playlist.PlaylistLoader();

		try {
			// Taken before reading, so the age compares the stored timestamp with the time the
			// request began.
			long now = System.currentTimeMillis();

			// Read the playlist.
			loader.load(this, fileName);
			if (loader.isFailed())  setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancel leaves the status unchanged; onHandleIntent checks for cancellation after this
			// returns.
			if (loader.isCancelled() || loader.isFailed()) return answer;

			// Treat the playlist as stale if it is too old.
			long ageInMilliseconds = now - loader.timestamp;
			// Example: with a maximum of 86400000 and a timestamp 90000000 ms before now, the age
			// exceeds the limit and the status becomes STALE. A negative age, meaning a timestamp
			// after now, also counts as stale; a maximum of 0 or less skips this check.
			if (maxAgeMillisecs > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return answer;
			}

			answer = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(answer);
		}
		catch (FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException and is caught first, so a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return answer;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus answer = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in setStatus, because the stored status is how
		// other components learn the worker's state.
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev710560.app829175.Audio362185.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				answer = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return answer;
	}

	static public String getPackagePrefix() {
		// Action and broadcast names are this prefix plus a suffix such as "action.LOAD"; extra
		// keys use a different prefix.
		return "com.mivorio.dev710560.app829175.Audio362185.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. It writes the playlist through a new
	 * loader, sets SAVED and broadcasts PLAYLIST_SAVED. Missing input or an IOException ends in
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy see it, though onDestroy leaves it running while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a notification of success.
				Intent broadcast = new Intent();
				broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error status and broadcast below.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app829175.Audio362185.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs.
				ed.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPackagePrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, so callers set the status before calling this.
		broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Also true while EXPANDING, since an expand request may go on to save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as saving too, because an expand may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so none can be sent before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; a load or pending
		// load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))  expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent has no action, so there is nothing to do.
		if (intent == null)  return;
		final String action = intent.getAction();
		if ((getPackagePrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
			// Falls back to one day when the intent has no maximum-age extra.
			long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// Playlist loading may be interrupted by a cancel request.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Covers a cancel from any source, whether it hit the loader, the expander or only
				// the flag.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null) {
				// Broadcast a notification of success.
				Intent broadcast = new Intent();
				broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before the broadcast is sent, so receivers calling getCurrentPlaylist
				// get the new playlist.
				currentPlaylist = playlist;
				broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
				broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			else {
				// Broadcast an error.
				Intent broadcast = new Intent();
				// STATUS here can be STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status still holds what loadPlaylist set.
				broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so the error broadcasts name the input playlist even if expansion fails.
			String inputPlaylistId = playlist.id;

			// Expand the playlist.
			int mediaFilesId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
			int mediaTitlesId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
			int mediaDescriptionsId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int mediaTrackTypesId = intent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFileName = intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
			// Needs the SAVE_AFTER_EXPANDING flag and a filename that isn't empty; a null name
			// passes this check, but savePlaylist then refuses it with ERROR_SAVING.
			boolean saveWhenDone = (!"".equals(saveFileName) &&
					intent.getBooleanExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylistId);
				return;
			}
			else if (playlist != null) {
				// Check the resources are available.
				Resources res = getResources();
				if (res != null) {
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						// The four arrays are passed together to expand, one per kind of track
						// data.
						files = res.getStringArray(mediaFilesId);
						titles = res.getStringArray(mediaTitlesId);
						descriptions = res.getStringArray(mediaDescriptionsId);
						trackTypes = res.getStringArray(mediaTrackTypesId);

						// Build the new playlist.
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						expander.author = playlist.author;
						expander.genre = playlist.genre;
						// The expanded playlist keeps the input's id and title and copies its
						// description, artwork, author and genre.
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Expansion may be interrupted by a cancel request.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Notify the audio service that the playlist has changed.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Broadcast a notification of success.
				Intent broadcast = new Intent();
				broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before the broadcast, as in the load path.
				currentPlaylist = expandedPlaylist;
				broadcast.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);

				if (saveWhenDone) {
					// The save runs on the same worker thread, after the EXPANDED broadcast,
					// moving the status to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, saveFileName);
				}
			}
			else {
				// Broadcast an error.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, inputPlaylistId);
			}
		}
		else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
			// With no current playlist or an empty filename, savePlaylist turns this into
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME"));
		}
		else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread at once, whereas
			// onHandleIntent would reach a queued CANCEL only after the current work ended.
			if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)  loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				if (expander != null)  expander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues the intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
