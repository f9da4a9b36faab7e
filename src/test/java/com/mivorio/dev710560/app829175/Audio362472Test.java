package com.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 472's named helpers on the path without track info, where preparing comes before the fields. */
@RunWith(RobolectricTestRunner.class)
public class Audio362472Test {
    @Test
    public void trackWithoutUrlAfterATrackShowsItsOwnTitleAndDescription() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "saved";
        playlist.files = new String[] {"file:///sdcard/Music/track1.mp3", ""};
        playlist.titles = new String[] {"Song", "Silence"};
        playlist.descriptions = new String[] {"First", "Nothing"};
        playlist.trackTypes = new String[] {"audio/mpeg", "audio/mpeg"};
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "playlist");
        Audio362472 screen = Screens.start(Audio362472.class);
        assertEquals("Song\nFirst", Screens.tap(screen, 0));
        assertEquals("Silence\nNothing", Screens.tap(screen, 1));
    }
}
