package com.fenvenix.lbrfcse.app035;

/**
 * One entry of an AudioCacheMap, keyed there by the track URI. AudioCacheMap hands out copies,
 * so a CacheItem read off the main thread is never changed under its reader.
 */
public class CacheItem {

    /**
     * The last download or playback activity of an entry. The names are sent in
     * AudioCacheService's STATUS_CHANGE broadcast and written to the cache files.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Name of the audio file inside the cache directory; "" if none. */
    public String filename = "";
    /** Lasting mark that the file has been downloaded completely. */
    public boolean cached;
    /** Never null. */
    public CacheState state = CacheState.NONE;
    /** Opaque value set through AudioCacheService.setItemSize. */
    public int size;

    /**
     * A fresh entry with no file, not cached, NONE and size 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.cached = cached;
        item.state = state;
        item.size = size;
        return item;
    }
}
