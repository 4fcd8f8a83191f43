package com.evravel.djopusterbaruoffline;

/**
 * Receives the result of a track info lookup: trackItem holds the tags read from the track (when
 * null, the caller uses the item it queried), stats the Shoutcast stats of a live stream.
 */
interface TrackInfoListener {
    void onTrackInfoReady(AudioItem trackItem, ShoutcastStats stats);
}
