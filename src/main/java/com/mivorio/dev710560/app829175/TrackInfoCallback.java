package com.mivorio.dev710560.app829175;

/**
 * Receives the tags of a track whose load found some.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
