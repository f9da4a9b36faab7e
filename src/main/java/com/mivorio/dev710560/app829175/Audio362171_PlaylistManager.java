/*
 * Runs playlist LOAD, EXPAND and SAVE jobs one at a time on the IntentService worker thread, while
 * a CANCEL intent is handled on the main thread in onStartCommand. Each step records a
 * PlaylistStatus through setStatus, which keeps it in a field and persists it to shared
 * preferences. Other components can therefore query it through readStatus and the is-helpers.
 * Outcomes go out as local broadcasts carrying filename, playlist id or status extras. The static
 * currentPlaylist is shared state: a successful load or expand replaces it, and EXPAND and SAVE
 * read it.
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

public class Audio362171_PlaylistManager extends IntentService {
  /**
   * Set on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing resets
   * it, so later LOAD and EXPAND jobs of the same instance report cancellation.
   */
  private volatile boolean cancelled;
  
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Loader of the latest LOAD or SAVE job, replaced by each. onStartCommand and onDestroy mark it
   * cancelled from the main thread; the expander field above likewise keeps the last EXPAND job
   * and is never cleared.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Last status given to setStatus; broadcastError and the not-loaded broadcast copy its name into
   * the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio362171_PlaylistManager() {
    super("Audio362171_PlaylistManager");
  }
  
  /**
   * Max age 0 makes loadPlaylist accept a playlist of any age. An intent without that extra gets
   * the 86400000 ms (24 hour) default instead.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.LOAD", null, context, Audio362171_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only when the load neither failed nor was cancelled and its timestamp is
   * recent enough. Other outcomes return null and leave the reason in the status, except a cancel,
   * which keeps the status the caller set.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    this.loader = new Playlist.PlaylistLoader();
    try {
      long now = System.currentTimeMillis();
      this.loader.load(this, filename);
      if (this.loader.isFailed())
        setStatus(PlaylistStatus.ERROR_LOADING); 
      if (this.loader.isCancelled() || this.loader.isFailed())
        return null; 
      long age = now - this.loader.timestamp;
      // A maxAge of 0 or less skips the check; otherwise the age must lie in 0..maxAge, so a
      // future timestamp counts as stale. Example: maxAge 86400000 and a timestamp 2 hours old
      // give 7200000, which is accepted; 25 hours old gives STALE.
      if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
        Playlist playlist = this.loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService learns of the playlist before the caller broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } 
      setStatus(PlaylistStatus.STALE);
      return null;
    } catch (FileNotFoundException e) {
      // The FileNotFoundException catch must precede the IOException one because it is a subclass,
      // so a missing file reports NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }  
    return null;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager", Context.MODE_PRIVATE);
    // Without a stored STATUS the result is UNKNOWN. setStatus stores name(), which valueOf maps
    // back to the same constant.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
   * plus an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Swapping in a loader that wraps the playlist lets cancel reach the save. onDestroy leaves
      // it running while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException iOException) {
        iOException.printStackTrace();
      }  
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    // commit writes synchronously, so a receiver calling readStatus after any later broadcast sees
    // this value.
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      } 
    } 
  }
  
  public static String getActionPrefix() {
    return "com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.";
  }
  
  private static Playlist currentPlaylist;
  
  /**
   * The STATUS extra comes from the status field, so callers set the status first. Filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", filename); 
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These checks read the persisted status, not the field, so they work without a service
   * instance. EXPANDING counts in both combined checks.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader that is saving is left to finish. Otherwise a running or pending loader is marked
    // cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      Playlist.PlaylistLoader playlistLoader = this.loader;
      if (playlistLoader != null && (playlistLoader.isRunning() || this.loader.isPending()))
        this.loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED; 
    } 
    Playlist.PlaylistExpander playlistExpander = this.expander;
    if (playlistExpander != null && (playlistExpander.isRunning() || this.expander.isPending()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent workIntent) {
    if (workIntent != null) {
      String action = workIntent.getAction();
      // LOADING is persisted before the work starts, so isLoadingOrExpanding is true for the whole
      // load.
      if ("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = workIntent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
        long maxAge = workIntent.getLongExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Any of three cancel signals overrides the result: the service flag, a cancelled
          // loader, or a cancelled expander left from an earlier EXPAND job of this instance.
          if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
              && (this.expander == null || !this.expander.isCancelled())) {
            if (playlist != null) {
              Intent intent = new Intent();
              intent.setAction("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_LOADED");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so receivers can fetch it
              // through getCurrentPlaylist.
              currentPlaylist = playlist;
              intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
              intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.localBroadcastManager.sendBroadcast(intent);
              return;
            } 
            // The load was not cancelled but produced no playlist. The STATUS extra tells
            // receivers whether the file was missing, stale or failed to load.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS", this.status.name());
            intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", fileName);
            this.localBroadcastManager.sendBroadcast(intent);
            return;
          } 
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      } 
      if ("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local. A null value ends in ERROR_EXPANDING with neither filename nor
        // id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          // All four ids must name string arrays; 0 is not a valid resource id, so getStringArray
          // would throw Resources.NotFoundException.
          int filesResId = workIntent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = workIntent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = workIntent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME");
          // Saving needs the boolean extra and a filename other than the empty string. A null
          // filename still passes this check, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(fileName)
              && workIntent.getBooleanExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expanded;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // The expanded playlist inherits author, artwork, genre and description from
                // the source playlist.
                playlistExpander.author = playlist.author;
                playlistExpander.artwork = playlist.artwork;
                playlistExpander.genre = playlist.genre;
                playlistExpander.description = playlist.description;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                expanded = null;
              } 
            } else {
              expanded = null;
            } 
          } 
          // Cancellation is checked before success, so a cancelled expander yields
          // CANCELLED_EXPANDING even when expand returned a playlist.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } 
          if (expanded != null) {
            // Order on success: status EXPANDED, AudioService notified, currentPlaylist replaced,
            // broadcast sent, then the optional save, which moves the status on to SAVING and then
            // SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            intent.putExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.localBroadcastManager.sendBroadcast(intent);
            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
              return;
            } 
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } 
          return;
        } 
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } 
      if ("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, workIntent.getStringExtra("com.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME"));
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Runs on the main thread as each intent arrives, so it can stop a job the worker thread is
      // still running. The CANCEL intent is still passed to super, and onHandleIntent has no
      // branch for it.
      if ("com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        Playlist.PlaylistLoader playlistLoader = this.loader;
        if (playlistLoader != null)
          playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED; 
        Playlist.PlaylistExpander playlistExpander = this.expander;
        if (playlistExpander != null)
          playlistExpander.cancel(); 
        stopSelf();
      } 
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
