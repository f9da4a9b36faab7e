/*
 * Runs all 24 playlist manager classes, each loaded by name from its number, through the same
 * scenarios using PlaylistManagerTest.Manager. The managers' static helpers have different names,
 * so staticMethod finds each one by its signature alone. A static (Playlist) void method is used
 * as the setter, a static () Playlist method as the getter, and a static (ContextWrapper)
 * PlaylistStatus method as the status reader. Every assertion carries the manager number as its
 * message, so a failure names the manager.
 */
package com.mivorio.dev710560.app829175;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Takes every one of the 24 playlist managers through LOAD, EXPAND with save, and LOAD again. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Each number builds both the class name in managerClass and the action prefix in Manager.
     */
    static final String[] NUMBERS = {"362171", "362173", "362177", "362180", "362182", "362185", "362190",
        "362419", "362424", "362426", "362430", "362434", "362438", "362441", "362444", "362446", "362449",
        "362452", "362454", "362457", "362460", "362464", "362467", "362472"};

    @Test
    public void everyManagerLoadsExpandsSavesAndReloads() throws Exception {
        for (String n : NUMBERS) {
            Class<? extends Service> cls = managerClass(n);
            PlaylistManagerTest.Manager pm = new PlaylistManagerTest.Manager(cls, n);
            // The file name includes the number, so a file saved by an earlier manager in the loop
            // cannot be found by this one.
            pm.start(pm.load("playlist" + n, 0L));
            assertEquals(n, "NOT_FOUND", pm.next("PLAYLIST_NOT_LOADED").getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));

            Playlist playlist = new Playlist();
            playlist.id = "id" + n;
            playlist.title = "Title " + n;
            staticMethod(cls, void.class, Playlist.class).invoke(null, playlist);
            pm.start(pm.expandAndSave("playlist" + n));
            pm.next("PLAYLIST_EXPANDED");
            // The expanded files are checked through AudioService.playlist, which is expected to
            // hold the playlist the manager expanded.
            assertArrayEquals(n, pm.app.getResources().getStringArray(R.array.playlist_files), AudioService.playlist.files);
            pm.next("PLAYLIST_SAVED");

            // The cast makes null a single argument. Without it, invoke would take null as the
            // whole argument array and call the method with no arguments.
            staticMethod(cls, void.class, Playlist.class).invoke(null, (Playlist) null);
            // A max age of 0 must still give PLAYLIST_LOADED for the file saved just before.
            pm.start(pm.load("playlist" + n, 0L));
            pm.next("PLAYLIST_LOADED");
            Playlist loaded = (Playlist) staticMethod(cls, Playlist.class).invoke(null);
            assertEquals(n, "id" + n + " Title " + n, loaded.id + " " + loaded.title);
            assertArrayEquals(n, pm.app.getResources().getStringArray(R.array.playlist_titles), loaded.titles);
            assertArrayEquals(n, pm.app.getResources().getStringArray(R.array.playlist_files), loaded.files);
        }
    }

    @Test
    public void everyManagerEndsAnExpandAfterCancelAsCancelled() throws Exception {
        for (String n : NUMBERS) {
            Class<? extends Service> cls = managerClass(n);
            PlaylistManagerTest.Manager pm = new PlaylistManagerTest.Manager(cls, n);
            Playlist playlist = new Playlist();
            playlist.id = "id" + n;
            staticMethod(cls, void.class, Playlist.class).invoke(null, playlist);
            pm.start(pm.action("CANCEL"));
            pm.start(pm.expandAndSave("playlist" + n));
            // CANCEL is handled before the queued EXPAND, so the first broadcast must be ERROR
            // with CANCELLED_EXPANDING.
            assertEquals(n, "CANCELLED_EXPANDING", pm.next("ERROR").getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
            // Waits and idles so any EXPANDED or SAVED sent late would arrive; none may.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(n, 0, pm.broadcasts.size());
            assertEquals(n, PlaylistStatus.CANCELLED_EXPANDING,
                    staticMethod(cls, PlaylistStatus.class, ContextWrapper.class).invoke(null, pm.app));
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> managerClass(String n) throws ClassNotFoundException {
        // The cast is unchecked. A number with no matching class throws ClassNotFoundException.
        return (Class<? extends Service>) Class.forName("com.mivorio.dev710560.app829175.Audio" + n + "_PlaylistManager");
    }

    /** The manager's own static helper with the given signature (its name differs from manager to manager). */
    static Method staticMethod(Class<?> type, Class<?> returns, Class<?>... parameters) {
        // Only methods declared on the class itself are searched; the first static method whose
        // return and parameter types match exactly is returned.
        for (Method method : type.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                // Needed so private static helpers can be invoked.
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(type + " has no static " + returns + Arrays.toString(parameters));
    }
}
