package com.fenvenix.lbrfcse.app035;

/**
 * Observer of the audio cache service, dropped when the service disconnects.
 */
public interface CacheObserver {
}
