/*
 * Records one finished download in a saved cache map. It prefers the map registered in memory, so
 * anything reading that map sees the change at once. Failing that, it uses the file's contents,
 * and it starts a fresh map when neither exists. The result is written with
 * AudioCacheSaver.writeMap.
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
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * registered map, else the one saved in that file, else a new one), saves that map and broadcasts
 * SAVED or ERROR carrying the intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (intent == null
            || !"com.valtavio.BibleNIVStudyFree.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.KEY");
        String path = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.PATH");
        String result = "ERROR";
        // A missing file name or key gives ERROR; PATH may be null, which setFilePath stores as an
        // empty string.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null && file.exists()) {
                    try (DataInputStream in = new DataInputStream(
                            new BufferedInputStream(new FileInputStream(file)))) {
                        map = AudioCacheMap.read(in);
                    }
                }
                if (map == null)
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // Together, the path, the complete flag and the DOWNLOADED state make isAvailable
                // true for the key.
                map.setFilePath(key, path);
                map.setComplete(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The map is written straight to disk here rather than through the saver service.
                AudioCacheSaver.writeMap(file, map);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.valtavio.BibleNIVStudyFree.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every incoming extra, KEY and PATH included, goes back to the receivers.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
