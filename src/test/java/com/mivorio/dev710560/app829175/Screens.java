package com.mivorio.dev710560.app829175;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives an Audio<N> screen in Robolectric, doing the host's part: it runs the services the screen
 * starts, as the system would, and idles the loopers.
 */
final class Screens {
    private Screens() {
    }

    /** Starts the screen and runs its playlist jobs until it shows its tracks. */
    static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        runStartedServices();
        return activity;
    }

    /** Starts the screen named by its class name, e.g. "Audio362419". */
    static Activity start(String screen) throws ClassNotFoundException {
        return start(Class.forName(Screens.class.getPackage().getName() + "." + screen).asSubclass(Activity.class));
    }

    /** Runs each started (Intent)Service to the end of its job, and delivers what it broadcast. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = Robolectric.buildService(serviceClass(intent), intent)
                    .create().startCommand(0, 1);
            // An IntentService handles the intent on its own thread and then stops itself.
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            idle();
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the listed tracks. */
    static List<String> tracks(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        List<String> texts = new ArrayList<>();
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
        Dialog shown = shadowOf(screen).getDialogById(2);
        if (shown != null) {
            shown.dismiss(); // the user closes dialog 2 of the previous tap
        }
        RecyclerView list = screen.findViewById(R.id.tracks);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        waitFor(() -> shadowOf(screen).getDialogById(3) == null);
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
        for (int i = 0; i < 3000 && !condition.holds(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }
}
