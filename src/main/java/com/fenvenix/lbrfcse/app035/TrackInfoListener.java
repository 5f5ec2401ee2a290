package com.fenvenix.lbrfcse.app035;

/**
 * Receives a file track's tags (used by the helper files); null means none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
