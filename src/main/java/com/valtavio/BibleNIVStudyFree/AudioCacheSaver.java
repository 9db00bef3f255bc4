/*
 * Runs as a foreground IntentService. onStartCommand shows the notification, then the worker
 * thread looks up the map registered for FILENAME, writes it through writeMap and broadcasts SAVED
 * or ERROR. writeMap is shared with AudioCacheUpdater, which passes it maps it has read or built
 * itself.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file in the
 * app's files and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so from
     * Android 8 on they must show a notification (on the service's "audio_cache" channel).
     */
    static void startInForeground(Service service) {
        // Below Android 8 the service runs without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes before the work, since the platform expects it soon after
        // startForegroundService.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes map to a temporary file of its own first, so a failed write leaves the old file whole
     * and the saver and the updater never write into the same file at once.
     */
    static void writeMap(File file, AudioCacheMap map) throws IOException {
        // The temp file sits in the target's folder, so the rename stays on one file system.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(temp)))) {
                map.write(out);
            }
            // After a successful rename, temp no longer exists and the delete below does nothing.
            if (!temp.renameTo(file))
                throw new IOException("cannot write " + file);
        } finally {
            temp.delete(); // left only when the write failed
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME");
        // When no map is registered under FILENAME, the file is left untouched and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(getFileStreamPath(filename), map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.valtavio.BibleNIVStudyFree.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
