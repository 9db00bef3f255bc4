/*
 * Enumerates a playlist manager's operation states: loading, expanding or saving in progress,
 * finished, failed or cancelled, plus fresh, stale or not found.
 */
package com.valtavio.BibleNIVStudyFree;

/**
 * The state of a playlist manager's last operation. The managers store its name in their
 * SharedPreferences, so the screens can read it without a service instance.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    EXPANDED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
