/*
 * Robolectric tests that drive the Audio362419 screen through the Screens helper, with tags and
 * failures supplied by ShadowMediaMetadataRetriever instead of real files.
 */
package com.mivorio.dev710560.app829175;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** The path all screens share, through Audio362419. */
@RunWith(RobolectricTestRunner.class)
public class Audio362419Test {
    private static final String TRACK_2 = "file:///sdcard/Music/track2.mp3";

    @Test
    public void newPlaylistIsListedAndATappedTrackShowsItsTags() {
        // Tags are keyed by the url string, so only the second track, at index 1, has any. The
        // expected text is the item's title, then the tag values, then the url.
        ShadowMediaMetadataRetriever.addMetadata(TRACK_2, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(TRACK_2, METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(TRACK_2, METADATA_KEY_ALBUM, "Record");
        Audio362419 screen = Screens.start(Audio362419.class);
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), Screens.tracks(screen));
        assertEquals("Track 2\nSong\nSinger\nRecord\n" + TRACK_2, Screens.tap(screen, 1));
    }

    @Test
    public void savedTrackWithoutUrlShowsItsTitleOnly() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "saved";
        // An empty url makes TrackInfoLoader return a result without tags, so only the saved title
        // is expected.
        playlist.files = new String[] {""};
        playlist.titles = new String[] {"Silence"};
        playlist.descriptions = new String[] {"Nothing"};
        playlist.trackTypes = new String[] {"audio/mpeg"};
        // Saved before the screen starts, so the one track listed is read from this file.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "playlist");
        Audio362419 screen = Screens.start(Audio362419.class);
        assertEquals("Silence", Screens.tap(screen, 0));
    }

    @Test
    public void failedReadToastsAndKeepsTheMessageOfCodesMinus1AndMinus3Only() {
        // setDataSource throws for this url, so the load fails at the data-source stage with code
        // -1 and the tap yields null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_2), new IllegalArgumentException("No file"));
        Audio362419 screen = Screens.start(Audio362419.class);
        assertNull(Screens.tap(screen, 1));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("No file", screen.errorMessage);
        // Codes -3 and -1 store the message and -2 does not, so errorMessage stays at the -3
        // message.
        AudioItemResultListener listener = new AudioItemResultListener(screen, null);
        listener.onError("Unreadable", -3);
        listener.onError("Other", -2);
        assertEquals("Unreadable", screen.errorMessage);
    }
}
