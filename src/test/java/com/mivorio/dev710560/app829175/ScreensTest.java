/*
 * Table-driven check of dialog 2 on every screen in SCREENS. Each row gives the screen's class
 * name, the dialog text expected for track 0, which has tags, and the text expected for track 1,
 * which has no url. The lines within each text are joined with "\n". For every row the test saves
 * the shared playlist, starts the screen through Screens, and taps both tracks in turn. The second
 * tap dismisses the dialog from the first, so it reads the reused dialog.
 */
package com.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each screen but Audio362419 (whose test takes the shared path in full): dialog 2 shows that
 * screen's fields for a track with tags, then, reused, for a track without url (the fallback, where
 * the helpers run in another order).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Must be the same url that Screens registers the tags under; it appears in the texts of
     * screens that show the file.
     */
    private static final String URL = "file:///sdcard/Music/track1.mp3";
    /**
     * For example, in the first row Track 1, First track, Silence and Nothing come from the saved
     * playlist, while Singer, Record and Jazz come from the registered tags.
     */
    private static final String[][] SCREENS = {
        {"Audio362171", "Track 1\nSinger\nRecord\nJazz\nFirst track", "Silence\nNothing"},
        {"Audio362173", "Track 1\nSinger\nRecord\nJazz\nFirst track", "Silence\nNothing"},
        {"Audio362177", "Track 1\nSinger\nRecord\n1999\n" + URL, "Silence"},
        {"Audio362180", "Track 1\nSinger\nRecord\n1999\nFirst track", "Silence\nNothing"},
        {"Audio362182", "Track 1\nSinger\nRecord\nJazz\n1", "Silence\n2"},
        {"Audio362190", URL + "\nSinger\nRecord\nSong\naudio/mpeg", "audio/mpeg"},
        {"Audio362185", "Track 1\nSinger\nRecord\n1999\n" + URL, "Silence"},
        {"Audio362424", "Track 1\nSinger\nRecord\nJazz\nFirst track", "Silence\nNothing"},
        {"Audio362426", "Track 1\nSinger\nRecord\n1999\n" + URL, "Silence"},
        {"Audio362430", "Track 1\nSinger\nRecord\nJazz\n" + URL, "Silence"},
        {"Audio362438", "Track 1\nRecord\nSinger\nJazz\n" + URL, "Silence"},
        {"Audio362434", "Track 1\nSinger\nRecord\n1999\nFirst track", "Silence\nNothing"},
        {"Audio362441", "Track 1\nSinger\nRecord\nJazz\n" + URL, "Silence"},
        {"Audio362444", "Track 1\nSinger\nRecord\nJazz\nFirst track", "Silence\nNothing"},
        {"Audio362446", "Track 1\nSinger\nRecord\nJazz\n" + URL, "Silence"},
        {"Audio362449", "Track 1\nSinger\nRecord\nJazz\n" + URL, "Silence"},
        {"Audio362452", "Track 1\nSinger\nRecord\nJazz\n" + URL, "Silence"},
        {"Audio362454", "Track 1\nSinger\nRecord\nJazz\n" + URL, "Silence"},
        {"Audio362457", URL + "\nSong\nRecord\nSinger\nFirst track", "Nothing"},
        {"Audio362460", "Track 1\nSinger\nRecord\nJazz\n" + URL, "Silence"},
        {"Audio362464", "Track 1\nSinger\nRecord\nJazz\n" + URL, "Silence"},
        {"Audio362467", "Track 1\nSinger\nRecord\n1999\n" + URL, "Silence"},
        {"Audio362472", "Track 1\nSinger\nRecord\nJazz\nFirst track", "Silence\nNothing"},
    };

    @Test
    public void everyScreenShowsItsFieldsInDialog2() throws Exception {
        for (String[] screen : SCREENS) {
            // The playlist is saved again before every screen, so each screen loads the same two
            // tracks.
            Screens.saveTaggedTrackAndTrackWithoutUrl();
            // Starting a screen destroys the one from the previous row.
            Activity activity = Screens.start(screen[0]);
            assertEquals(screen[0], screen[1], Screens.tap(activity, 0));
            // Shows the fallback for the track without url; some screens show only the playlist
            // title here.
            assertEquals(screen[0], screen[2], Screens.tap(activity, 1));
        }
    }
}
