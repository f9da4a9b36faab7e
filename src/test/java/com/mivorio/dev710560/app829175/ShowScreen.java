/*
 * Runs under Robolectric and only prints, asserting nothing: it starts a screen through Screens,
 * lists what Screens.tracks returns, then taps index 0.
 */
package com.mivorio.dev710560.app829175;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Example, skipped by the normal test run: starts the screen named by -Dscreen, prints its tracks,
 * taps the first one and prints dialog 2's text (or the toast).
 * mvn -q test -Dtest=ShowScreen -Dscreen=Audio362419
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        // Falls back to Audio362419 when no -Dscreen property is given.
        Activity screen = Screens.start(System.getProperty("screen", "Audio362419"));
        System.out.println("Tracks:");
        for (String track : Screens.tracks(screen)) {
            System.out.println("  " + track);
        }
        String text = Screens.tap(screen, 0);
        System.out.println("Dialog 2 after tapping the first track:");
        // A null from tap means there is no dialog text, so the latest toast's text is printed
        // instead.
        System.out.println(text != null ? text : "(no dialog 2; toast: " + ShadowToast.getTextOfLatestToast() + ")");
    }
}
