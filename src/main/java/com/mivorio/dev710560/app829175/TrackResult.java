/*
 * Immutable wrapper; trackInfo is null when the track had no url to read.
 */
package com.mivorio.dev710560.app829175;

/**
 * What a track-info load hands back: the tags read, or none when the track has nothing to read.
 */
final class TrackResult {
    final TrackInfo trackInfo;

    TrackResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
