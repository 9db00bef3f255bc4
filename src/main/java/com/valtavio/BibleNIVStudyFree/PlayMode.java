/*
 * The choice is stored by name, so renaming a constant stops earlier stored values from matching.
 */
package com.valtavio.BibleNIVStudyFree;

/**
 * How an episode is played: streamed from its URL, or downloaded into the cache first and then
 * played. Stored by name under DEFAULT_PLAY_MODE (see PodcastPreferences).
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
