package com.mivorio.dev710560.app829175;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Each named screen's helpers in its callbacks' order: dialog 2 shows the screen's fields for the
 * first track tapped, then, reused, the second track's.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTagsTest {
    private static final String TRACK_1 = "file:///sdcard/Music/track1.mp3";
    private static final String TRACK_2 = "file:///sdcard/Music/track2.mp3";

    @Before
    public void tagTrack1() {
        ShadowMediaMetadataRetriever.addMetadata(TRACK_1, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(TRACK_1, METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(TRACK_1, METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(TRACK_1, METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(TRACK_1, METADATA_KEY_YEAR, "1999");
    }

    private static void assertTaps(Class<? extends Activity> screenClass, String first, String second) {
        Activity screen = Screens.start(screenClass);
        assertEquals(first, Screens.tap(screen, 0));
        assertEquals(second, Screens.tap(screen, 1));
    }

    @Test
    public void audio362177ShowsArtistAlbumYear() {
        assertTaps(Audio362177.class, "Track 1\nSinger\nRecord\n1999\n" + TRACK_1, "Track 2\n" + TRACK_2);
    }

    @Test
    public void audio362457ShowsUrlTagsAndDescription() {
        assertTaps(Audio362457.class, TRACK_1 + "\nSong\nRecord\nSinger\nFirst track", TRACK_2 + "\nSecond track");
    }

    @Test
    public void audio362460ShowsArtistAlbumGenre() {
        assertTaps(Audio362460.class, "Track 1\nSinger\nRecord\nJazz\n" + TRACK_1, "Track 2\n" + TRACK_2);
    }
}
