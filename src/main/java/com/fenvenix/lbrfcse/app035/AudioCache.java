package com.fenvenix.lbrfcse.app035;

/**
 * Marker interface of AudioCacheService; it holds the listener type that AudioCacheMap reports
 * its status changes to.
 */
public interface AudioCache {

    /**
     * Told about every change of an entry in an AudioCacheMap, on the thread that made it.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
