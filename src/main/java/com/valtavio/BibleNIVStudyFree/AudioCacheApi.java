/*
 * The two per-url reads an episode row needs from the cache: its state and its download progress.
 */
package com.valtavio.BibleNIVStudyFree;

/**
 * What the episode lists read from the audio cache for each row.
 */
public interface AudioCacheApi {
    CacheItem.CacheState getStatus(String fromURI);

    int getDownloadProgress(String fromURI);
}
