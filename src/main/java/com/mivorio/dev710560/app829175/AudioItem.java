/*
 * Immutable value for one track, built from one index of a playlist's parallel arrays; every field
 * is final and set only by the constructor.
 */
package com.mivorio.dev710560.app829175;

/**
 * One playlist track, taken from the playlist's four parallel arrays.
 */
final class AudioItem {
    final int trackNumber; // 1-based position in the playlist
    final String title;
    final String description;
    final String url;
    final String type;

    AudioItem(int trackNumber, String title, String description, String url, String type) {
        this.trackNumber = trackNumber;
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }
}
