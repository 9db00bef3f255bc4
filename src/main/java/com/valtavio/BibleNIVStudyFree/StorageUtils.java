/*
 * Wraps the platform's external storage state check for code that writes downloads.
 */
package com.valtavio.BibleNIVStudyFree;

import android.os.Environment;

/**
 * Checks on the device storage that downloaded episodes go to.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage is mounted and writable.
     */
    static boolean isExternalStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
