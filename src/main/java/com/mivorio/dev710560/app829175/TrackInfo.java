/*
 * Mutable holder of tag strings; a field stays null when its tag is absent.
 */
package com.mivorio.dev710560.app829175;

/**
 * The tags read for a track (MediaMetadataRetriever's keys of the same names).
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
    String year;
}
