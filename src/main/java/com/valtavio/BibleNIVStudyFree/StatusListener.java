/*
 * Declares the callback an AudioCacheMap makes with an entry's URI and its new cache state.
 */
package com.valtavio.BibleNIVStudyFree;

/**
 * Told by an AudioCacheMap each time the cache state of an entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
