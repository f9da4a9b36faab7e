/*
 * Tests one playlist manager service, Audio362171_PlaylistManager, through the Manager harness.
 * PlaylistManagersTest reuses that harness for every manager. Manager keeps one service instance
 * and feeds it intents with rising start ids, the way the system does. It takes the broadcasts it
 * collects one at a time, oldest first, checking each one's name. Besides the broadcasts, the
 * tests read the manager's state through its static readStatus and move the playlist in and out
 * through setCurrentPlaylist and getCurrentPlaylist. Because that playlist is static, each test
 * sets it before an EXPAND or SAVE and clears it before a LOAD that must read the file.
 */
package com.mivorio.dev710560.app829175;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this single prefix for all managers, while action and broadcast names
     * carry each manager's own number.
     */
    static final String EXTRA = "com.mivorio.dev710560.app829175.PlaylistManager.extra.";

    /**
     * Runs one Audio<N>_PlaylistManager as the system would (one instance, startCommand per
     * intent) and collects the local broadcasts it sends.
     */
    static final class Manager {
        final Application app = RuntimeEnvironment.getApplication();
        final String prefix;
        final ServiceController<? extends Service> service;
        final List<Intent> broadcasts = new ArrayList<>();
        /**
         * Pre-incremented in start(), so the first intent gets start id 1, as the system would
         * give it.
         */
        int startId;

        Manager(Class<? extends Service> cls, String number) {
            // For number "362171" this gives
            // "com.mivorio.dev710560.app829175.Audio362171.PlaylistManager.", the base for both
            // actions and broadcasts.
            prefix = "com.mivorio.dev710560.app829175.Audio" + number + ".PlaylistManager.";
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
            }, filter);
            // Created without an intent; each start() attaches its own intent to this same
            // instance.
            service = Robolectric.buildService(cls).create();
        }

        Intent action(String name) {
            // Carries only an action and no component, because withIntent delivers it straight to
            // the instance that is already built.
            return new Intent(prefix + "action." + name);
        }

        Intent load(String file, long maxAgeMillis) {
            return action("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        }

        Intent expandAndSave(String file) {
            // Passes the resource ids of the four arrays that EXPAND fills the playlist from. The
            // save flag asks for PLAYLIST_SAVED to follow PLAYLIST_EXPANDED.
            return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        void start(Intent intent) {
            service.withIntent(intent).startCommand(0, ++startId);
        }

        /** The next broadcast (waiting up to 10 s for the worker thread), checked by name. */
        Intent next(String broadcast) throws InterruptedException {
            // Waits only until at least one broadcast has arrived, idling the main looper every 5
            // ms. It then takes the oldest, so calls must ask for broadcasts in the order they are
            // sent. Any extra broadcast is left for the next call.
            long end = System.currentTimeMillis() + 10000;
            while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertFalse("no broadcast, expected " + broadcast, broadcasts.isEmpty());
            Intent intent = broadcasts.remove(0);
            assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
            return intent;
        }
    }

    private Manager pm;

    @Before
    public void setUp() {
        // A fresh harness per test, each with its own receiver and service instance.
        pm = new Manager(Audio362171_PlaylistManager.class, "362171");
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "pl-1";
        playlist.title = "Mix";
        playlist.author = "Ann";
        playlist.description = "Evening";
        // These fields are set so the test can check that EXPAND keeps them unchanged.
        playlist.artwork = "art.png";
        playlist.genre = "Jazz";
        return playlist;
    }

    private PlaylistStatus status() {
        return Audio362171_PlaylistManager.readStatus(pm.app);
    }

    @Test
    public void loadMissingThenExpandSaveAndLoadAgain() throws Exception {
        // No file named "playlist" exists yet, so the load ends in PLAYLIST_NOT_LOADED with status
        // NOT_FOUND.
        pm.start(Audio362171_PlaylistManager.buildLoadIntent(pm.app, "playlist"));
        assertEquals("NOT_FOUND", pm.next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Audio362171_PlaylistManager.setCurrentPlaylist(playlist());
        pm.start(pm.expandAndSave("playlist"));
        // EXPANDED must come before SAVED; next() enforces that order.
        assertEquals("pl-1", pm.next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("playlist", pm.next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The saved file is expected in the app's files directory under the given name.
        assertTrue(new File(pm.app.getFilesDir(), "playlist").isFile());
        Playlist expanded = Audio362171_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(pm.app.getResources().getStringArray(R.array.playlist_titles), expanded.titles);
        // Only the track arrays come from the resources; the other fields must be the ones set in
        // playlist().
        assertEquals("Ann Evening art.png Jazz", expanded.author + " " + expanded.description + " " + expanded.artwork + " " + expanded.genre);

        // Cleared so the following load can succeed only by reading the file back.
        Audio362171_PlaylistManager.setCurrentPlaylist(null);
        pm.start(Audio362171_PlaylistManager.buildLoadIntent(pm.app, "playlist"));
        assertEquals("pl-1", pm.next("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio362171_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", loaded.title);
        // Each array must survive the save-and-load round trip unchanged.
        assertArrayEquals(expanded.files, loaded.files);
        assertArrayEquals(expanded.titles, loaded.titles);
        assertArrayEquals(expanded.descriptions, loaded.descriptions);
        assertArrayEquals(expanded.trackTypes, loaded.trackTypes);
    }

    @Test
    public void saveThenLoadOlderThanMaxAgeIsStale() throws Exception {
        Audio362171_PlaylistManager.setCurrentPlaylist(playlist());
        pm.start(pm.action("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        pm.next("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        // The file is now at least 20 ms old. A max age of 1 ms is therefore exceeded, so the load
        // must report STALE rather than FRESH.
        Thread.sleep(20);
        pm.start(pm.load("saved", 1L));
        assertEquals("STALE", pm.next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void loadWithoutFileNameIsError() throws Exception {
        // LOAD without a FILENAME extra must fail with ERROR and status ERROR_LOADING, not with
        // NOT_FOUND.
        pm.start(pm.action("LOAD"));
        assertEquals("ERROR_LOADING", pm.next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelBeforeQueuedLoadIsHandledCancelsIt() throws Exception {
        // CANCEL acts in onStartCommand on the main thread, before the LOAD after it is handled.
        pm.start(pm.action("CANCEL"));
        // Queued after the cancel has already been handled; the load is expected to end as
        // CANCELLED_LOADING.
        pm.start(Audio362171_PlaylistManager.buildLoadIntent(pm.app, "playlist"));
        assertEquals("CANCELLED_LOADING", pm.next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
