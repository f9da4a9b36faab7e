/*
 * Static holder of the current playlist; both notifications funnel into keep, which stores a
 * playlist only when it and its id are non-null.
 */
package com.mivorio.dev710560.app829175;

/**
 * Told by the playlist managers when a playlist has been loaded or expanded; it keeps the last
 * valid one.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        keep(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        keep(expanded);
    }

    private static void keep(Playlist candidate) {
        // A null candidate, or one without an id, leaves the previous playlist in place.
        if (candidate != null && candidate.id != null) {
            playlist = candidate;
        }
    }
}
