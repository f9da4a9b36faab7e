/*
 * Test helper that drives the Audio screens under Robolectric and does the host's part for them.
 * Starting a screen first destroys the previous one. It then runs every service the screen
 * started, one at a time, each until it stops itself, because Robolectric only records those
 * starts. saveTaggedTrackAndTrackWithoutUrl writes the playlist the screens read, with tags
 * registered in the shadow metadata retriever. tracks and tap read the list and dialog 2. waitFor
 * is the shared poll that alternates sleeping with idling the main looper.
 */
package com.mivorio.dev710560.app829175;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives an Audio<N> screen in Robolectric, doing the host's part: it runs the services the screen
 * starts, as the system would, and idles the loopers.
 */
final class Screens {
    // The screen started last; LocalBroadcastManager outlives a test, so it is destroyed before
    // the next one starts and its playlist receiver goes with it.
    private static ActivityController<? extends Activity> last;

    /**
     * Holds only static helpers and is not meant to be instantiated.
     */
    private Screens() {
    }

    /** Starts the screen and runs its playlist jobs until it shows its tracks. */
    static <T extends Activity> T start(Class<T> screen) {
        if (last != null) {
            last.destroy();
        }
        // setup() takes the activity through create, start, resume and making it visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        last = controller;
        // Runs the services that the screen started during setup before the caller looks at it.
        runStartedServices();
        return controller.get();
    }

    /** Starts the screen named by its class name, e.g. "Audio362419". */
    static Activity start(String screen) throws ClassNotFoundException {
        // The name gets this class's package prefixed to it. asSubclass fails if the class is not
        // an Activity.
        return start(Class.forName(Screens.class.getPackage().getName() + "." + screen).asSubclass(Activity.class));
    }

    /** Runs each started (Intent)Service to the end of its job, and delivers what it broadcast. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Idled first so starts that were posted to the main looper have happened before the queue
        // is read.
        idle();
        Intent intent;
        // Each call removes one recorded start. Services started while an earlier one runs are
        // also picked up, because the queue is read again after each one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every service gets its own fresh instance and start id 1.
            ServiceController<? extends Service> service = Robolectric.buildService(serviceClass(intent), intent)
                    .create().startCommand(0, 1);
            // An IntentService handles the intent on its own thread and then stops itself.
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            // Destroyed after it stops; the idle then delivers what it broadcast to the screen.
            service.destroy();
            idle();
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Resolves the class from the intent's explicit component.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves the playlist the screens load: track 1 with tags (title Song, artist Singer, album
     * Record, genre Jazz, year 1999), then "Silence", a track without url and so without tags.
     */
    static void saveTaggedTrackAndTrackWithoutUrl() throws java.io.IOException {
        String url = "file:///sdcard/Music/track1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Playlist playlist = new Playlist();
        playlist.id = "saved";
        // The second track follows the documented case of a track without url, so no tags are
        // found for it.
        playlist.files = new String[] {url, ""};
        playlist.titles = new String[] {"Track 1", "Silence"};
        playlist.descriptions = new String[] {"First track", "Nothing"};
        playlist.trackTypes = new String[] {"audio/mpeg", "audio/mpeg"};
        // Written to AudioActivity.PLAYLIST_FILE, the file the screens load at start.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), AudioActivity.PLAYLIST_FILE);
    }

    /** The texts of the listed tracks. */
    static List<String> tracks(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        List<String> texts = new ArrayList<>();
        // Counts only the children laid out, not the adapter's items, and casts each one to a
        // TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Taps track i and waits until the load is over; returns dialog 2's text, or null when dialog
     * 2 wasn't shown. (Robolectric's removeDialog forgets a dialog without dismissing it.)
     */
    static String tap(Activity screen, int i) {
        // Dialog 2 may still be open from an earlier tap.
        Dialog shown = shadowOf(screen).getDialogById(2);
        if (shown != null) {
            shown.dismiss(); // the user closes dialog 2 of the previous tap
        }
        RecyclerView list = screen.findViewById(R.id.tracks);
        // Requires the item at position i to be laid out, otherwise
        // findViewHolderForAdapterPosition gives null.
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        // The load counts as over once no dialog 3 is registered. If dialog 3 never appeared, this
        // returns at once.
        waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        // If the last dialog shown is not 2, the tap did not show dialog 2 and null is returned.
        if (shadowOf(screen).getLastShownDialogId() != 2) {
            return null;
        }
        return ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.track_info)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Condition {
        boolean holds();
    }

    /** Idles the main looper until the condition holds, the other threads working meanwhile. */
    private static void waitFor(Condition condition) {
        // Checks before each 10 ms sleep and idles after it, for at most 3000 rounds, roughly 30 s
        // of sleep.
        for (int i = 0; i < 3000 && !condition.holds(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        // Checked once more after the last idle, so a condition met in the final round still
        // passes.
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }
}
