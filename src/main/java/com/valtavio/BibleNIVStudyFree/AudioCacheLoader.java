/*
 * Runs on the IntentService worker thread, one intent at a time. It deserialises the map saved
 * under FILENAME, registers it with AudioCacheService and always ends by broadcasting the outcome
 * locally.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the cache map file named by FILENAME from the app's files, registers the map with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR (with FILENAME and
 * MERGE_AND_DELETE as given).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service may receive a null intent; in that case nothing is broadcast.
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME");
        String result = "ERROR";
        // A missing or empty FILENAME skips the read and reports ERROR.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try (DataInputStream in = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(file)))) {
                    // Any failure while reading, such as a truncated file or an unknown state
                    // name, lands in the catch below, and the map is then not registered.
                    AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
                    result = "LOADED";
                } catch (Exception e) {
                    result = "ERROR";
                }
            }
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR, so receivers pick the outcome by
        // filter. MERGE_AND_DELETE is echoed unchanged and is false when absent.
        Intent broadcast = new Intent("com.valtavio.BibleNIVStudyFree.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME", filename);
        broadcast.putExtra("com.valtavio.BibleNIVStudyFree.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.valtavio.BibleNIVStudyFree.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
