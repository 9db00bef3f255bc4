/*
 * Holds the cache record for one url; its fields are public and mutable, so copy() gives callers a
 * separate snapshot.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the source url, where its file is stored, whether the file is
 * complete, its cache state and the saved play position.
 */
public class CacheItem {
    /**
     * Each state carries a string resource id, which becomes display text only when getLabel is
     * called with a Context.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public String fileUri;
    /**
     * Starts empty rather than null, so an item with no stored file still has a usable path
     * string.
     */
    public String filePath = "";
    public boolean complete;
    public CacheState state = CacheState.NONE;
    public int progress;

    CacheItem(String fileUri) {
        this.fileUri = fileUri;
    }

    /**
     * Copies every field into a new item; all the fields are Strings, primitives or enum
     * constants, so later changes to either item do not reach the other.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(fileUri);
        item.filePath = filePath;
        item.complete = complete;
        item.state = state;
        item.progress = progress;
        return item;
    }

    /**
     * An item with an empty url and state NONE, for callers that need an entry where none exists.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
