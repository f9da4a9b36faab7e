package com.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

/**
 * Handles load, expand, save and cancel intents; each result is reported as a local broadcast, and
 * the status is also kept in SharedPreferences so other components can read it with getStatus.
 * Load, expand and save run one at a time on the worker thread, while cancel is acted on in
 * onStartCommand.
 */
public class Audio362180_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.mivorio.dev710560.app829175.";
	private static final String MANAGER_NAME = PACKAGE_PREFIX + "PlaylistManager";
	/**
	 * Ends with a dot so that names can be appended; PREFS_NAME is this string without that
	 * trailing dot.
	 */
	private static final String PREFIX = PACKAGE_PREFIX + "Audio362180.PlaylistManager.";
	// The name of the SharedPreferences file
	private static final String PREFS_NAME = PREFIX.substring(0, PREFIX.length()-1);
	// The name of the 'status' shared preference
	private static final String PREF_STATUS = "STATUS";
	// The base name for intent Actions specified in this class
	private static final String m_baseAction = PREFIX + "action.";
	private static final String ACTION_LOAD = m_baseAction + "LOAD";
	private static final String ACTION_EXPAND = m_baseAction + "EXPAND";
	private static final String ACTION_SAVE = m_baseAction + "SAVE";
	private static final String ACTION_CANCEL = m_baseAction + "CANCEL";
	// The base name for the string constants used for the keys or names of intent "extra" values
	private static final String m_baseExtra = MANAGER_NAME + ".extra.";
	/**
	 * Extra keys are built from MANAGER_NAME, not PREFIX, so they read
	 * "...PlaylistManager.extra.FILENAME" while actions read
	 * "...Audio362180.PlaylistManager.action.LOAD".
	 */
	private static final String EXTRA_FILENAME = m_baseExtra + "FILENAME";
	private static final String EXTRA_MAX_AGE_MS = m_baseExtra + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = m_baseExtra + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = m_baseExtra + "STATUS";
	private static final String EXTRA_FILES_RES_ID = m_baseExtra + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = m_baseExtra + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = m_baseExtra + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = m_baseExtra + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = m_baseExtra + "SAVE_AFTER_EXPANDING";
	// The base name for intent Actions that are filters for or senders of broadcasts
	private static final String m_baseBroadcast = PREFIX + "broadcast.";
	/** Intent Action broadcast by a Playlist Manager service when it has finished loading a playlist.
	 * This broadcast intent will include the name of the file from which the playlist was loaded and the ID of the
	 * playlist.
	 */
	private static final String ACTION_PLAYLIST_LOADED = m_baseBroadcast + "PLAYLIST_LOADED";
	/** Intent Action broadcast by a Playlist Manager service when it has finished saving a playlist. This broadcast
	 * intent will include the name of the file to which the playlist was saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED = m_baseBroadcast + "PLAYLIST_SAVED";
	/** Intent Action broadcast by a Playlist Manager service when it has finished expanding a playlist.
	 * This broadcast intent will include the ID of the expanded playlist.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = m_baseBroadcast + "PLAYLIST_EXPANDED";
	/** Intent Action broadcast by a Playlist Manager service when a playlist could not be loaded, e.g. due to
	 * the file not existing or being too old.
	 * This broadcast intent will include the name of the file from which the playlist was not loaded and the status,
	 * which is an enum constant in {@link PlaylistStatus} emitted as a String.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = m_baseBroadcast + "PLAYLIST_NOT_LOADED";
	/** Intent Action broadcast by a Playlist Manager service when an attempt to load, save or expand a playlist has
	 * failed.
	 * This broadcast intent will include the name of the file from which the playlist could not be loaded (if that was
	 * the action), or to which it could not be saved (if the file saving was the action that failed), and the status,
	 * which is an enum constant in {@link PlaylistStatus} emitted as a String. The status can be
	 * {@link PlaylistStatus#CANCELLED_EXPANDING}, {@link PlaylistStatus#CANCELLED_LOADING}, {@link
	 * PlaylistStatus#ERROR_EXPANDING}, {@link PlaylistStatus#ERROR_LOADING} or {@link PlaylistStatus#ERROR_SAVING} for
	 * this action.
	 */
	private static final String ACTION_PLAYLIST_ERROR = m_baseBroadcast + "ERROR";
	/**
	 * Static so that the playlist outlives this service instance, which may be destroyed once its
	 * intent queue is empty. It is replaced after a successful load or expand.
	 */
	private static Playlist sm_currentPlaylist = null;
	private LocalBroadcastManager m_broadcastManager = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	private volatile boolean m_cancelled = false;
	private volatile Playlist.PlaylistLoader m_playlistFile = null;
	private volatile Playlist.PlaylistExpander m_expander = null;

	public Audio362180_PlaylistManager() {
		super("Audio362180_PlaylistManager");
	}

	/**
	 * Create (but don't start) an Intent to load a playlist from the named file, without any limit on its age.
	 *
	 * @param context of caller
	 * @param filename name of the file from which to load the playlist
	 * @return Intent Returns an Intent set up to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio362180_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 means no limit. Without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0l);
		return intent;
	}

	/**
	 * Get the prefix used for SharedPreferences files and names
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Stores the name of the {@link PlaylistStatus} enumerator specifying the current status of the Playlist Manager
	 * service in a SharedPreferences file.
	 * @param status is the status to store
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy is needed too, because broadcastError and the not-loaded broadcast
		// take their status extra from m_status. commit() writes synchronously, so the stored
		// value is current before any broadcast goes out.
		m_status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Save the specified audio playlist to the specified file.
	 * @param playlist is the playlist to save
	 * @param filename name of the file to which to write the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty file name skips saving and goes straight to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			m_playlistFile = new Playlist.PlaylistLoader(playlist);
			if (m_playlistFile != null) {
				try {
					m_playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast an intent to notify filters that a playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					m_broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid arguments or an IOException; a successful save returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcast an intent to notify filters that an error has occurred.
	 * @param filename of file involved in the error, or null if no file
	 * @param playlistId of playlist being expanded that caused the error, or null if no such playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from m_status, so callers set the error status before calling
		// this method.
		broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		m_broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Retrieve the PlaylistManager status, which will be set to {@link PlaylistStatus#UNKNOWN} if the status is
	 * not retrievable.
	 * @param context specifying the context with which the SharedPreferences file is associated
	 * @return the PlaylistStatus value for the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// The stored value is always an enum name written by setStatus.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Is the current playlist being expanded?
	 * @param context of the caller
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the current playlist being saved or expanded?
	 * @param context of the caller
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Is the current playlist being loaded or expanded?
	 * @param context of the caller
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Loads a playlist from the specified file and returns that playlist, requiring that the file not be
	 * older than the specified value.
	 * @param filename for the file from which to load the playlist.
	 * @param maxAgeMillisecs The maximum number of milliseconds old that the file may be. If the file is older, or if
	 * 			its modification time is set in the future, it will not be loaded. A value of 0 or less means no limit.
	 * @return Playlist object containing the loaded playlist, or null if the playlist could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		m_playlistFile = new Playlist.PlaylistLoader();
		if (m_playlistFile != null) {
			PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				m_playlistFile.load(this, filename);
				// If the loader is cancelled, just return null
				if (!m_playlistFile.isCancelled() && !m_playlistFile.isFailed()) {
					long ageMillisecs = now - m_playlistFile.timestamp;
					// For example, with maxAge 86,400,000 (one day) and a file modified two hours
					// ago, the age is 7,200,000 and the file is loaded. A negative age, meaning a
					// modification time in the future, is rejected unless there is no limit.
					if (maxAgeMillisecs <= 0l || (ageMillisecs >= 0l && ageMillisecs <= maxAgeMillisecs)) {
						playlist = m_playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else
						status = PlaylistStatus.STALE;
				}
				else if (m_playlistFile.isCancelled())
					return null;
			}
			catch (java.io.FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (java.io.IOException e) {
				e.printStackTrace();
			}
			// Only NOT_FOUND, STALE or ERROR_LOADING reach this point. A cancelled
			// loader returns null earlier and leaves the status at LOADING.
			setStatus(status);
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) { sm_currentPlaylist = playlist; }

	static Playlist getCurrentPlaylist() { return sm_currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is not cancelled, so the file write can finish; a load or an
		// expansion is cancelled.
		if (m_status != PlaylistStatus.SAVING && m_playlistFile != null &&
				(m_playlistFile.isRunning() || m_playlistFile.isPending()))
			m_playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		if (m_expander != null) {
			if (m_expander.isPending() || m_expander.isRunning())
				m_expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the various actions for the requested intent, and broadcasts an intent as appropriate when finished.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; createLoadIntent always sets it to 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// If the intent was cancelled (while we were loading the playlist)
				if (m_cancelled || (m_playlistFile != null && m_playlistFile.isCancelled()) ||
						(m_expander != null && m_expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						// Broadcast an intent to notify filters that a playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers calling getCurrentPlaylist
						// already see the loaded playlist.
						sm_currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						m_broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Broadcast an intent to notify filters that a playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						m_broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy, so that a concurrent setCurrentPlaylist does not change the playlist
			// partway through expansion.
			Playlist currentPlaylist = sm_currentPlaylist;
			if (currentPlaylist != null) {
				String playlistId = currentPlaylist.id;
				Playlist playlist = null;
				// Callers supply all four array ids. 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off. A null name keeps the flag as given, and
				// savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename))? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (m_cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					if (currentPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							m_expander = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.title);
							if (m_expander != null) {
								String[] filePaths = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descsResId);
								String[] types = r.getStringArray(typeResId);
								// The expanded playlist keeps the current playlist's metadata;
								// only its tracks come from the resource arrays.
								m_expander.author = currentPlaylist.author;
								m_expander.artwork = currentPlaylist.artwork;
								m_expander.description = currentPlaylist.description;
								m_expander.genre = currentPlaylist.genre;
								playlist = m_expander.expand(filePaths, titles, descriptions, types).build();
							} // if (m_expander != null)
						} // if (r != null)
					} // if (currentPlaylist != null)
				}
				// If expanding was cancelled (while we were expanding the playlist)
				if (m_expander != null && m_expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist;
						// sm_currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast an intent to notify filters that a playlist has been expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sm_currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						m_broadcastManager.sendBroadcast(broadcastIntent);
						// If we need to save the expanded playlist
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			savePlaylist(sm_currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy; the worker checks
				// these flags afterwards. m_cancelled is never cleared, so it stays set for the
				// life of this service instance.
				m_cancelled = true;
				if (m_playlistFile != null)
					m_playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				if (m_expander != null)
					m_expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
