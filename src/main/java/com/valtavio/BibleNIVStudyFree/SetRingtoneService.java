/*
 * Copies a track's audio into a public sound folder and makes it the default sound of one type. On
 * creation the service binds AudioCacheService so it can look up the cached file of a remote
 * track. Start commands that arrive before that connection completes wait in a list and are
 * replayed once it does. Each command's copy runs on its own thread, which then broadcasts the
 * outcome and asks the service to stop. The source is chosen in order: the cached copy, then a
 * local file, then a bundled asset; anything else fails.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): the track's file (the cached download of a remote track, or an asset under AUDIO_FOLDER)
 * is copied to the shared folder of that sound type and made the default sound. Broadcasts
 * RINGTONE_SET or ERROR (extra.ERROR_MESSAGE) locally.
 */
public class SetRingtoneService extends Service {
    private static final String PREFIX = "com.valtavio.BibleNIVStudyFree.SetRingtoneService.";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE";

    /**
     * Holds start intents that arrived while the cache binding was still pending. onStartCommand
     * and onServiceConnected both run on the main thread, so the list needs no lock.
     */
    private final List<Intent> pending = new ArrayList<Intent>();
    /**
     * Each worker reads this when it finishes. stopSelf(int) stops the service only if no start
     * command newer than that id has been delivered.
     */
    private int lastStartId;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound means bindService accepted the request, and cacheConnected means
     * onServiceConnected has run. onStartCommand uses the two flags to decide whether to run a
     * command now or queue it.
     */
    private boolean cacheConnected;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of another type, or a service that has been collected, leaves
            // audioCacheService null. The queued commands still run, but without cached copies.
            if (service instanceof ServiceBinder) {
                Object cache = ((ServiceBinder<?>) service).serviceReference.get();

                if (cache instanceof AudioCacheService) {
                    audioCacheService = (AudioCacheService) cache;
                }
            }

            cacheConnected = true;

            // Replays the queued commands in arrival order now that cached paths can be looked up.
            // Clearing the list afterwards keeps them from running twice if the connection is made
            // again.
            for (Intent intent : pending) {
                setSound(intent);
            }
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheConnected stays true, so later commands run at once and find no cached path.
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // BIND_AUTO_CREATE creates the cache service if it is not running. A false result means no
        // connection will ever arrive, and onStartCommand then runs commands without queueing
        // them.
        Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.START", null, this, AudioCacheService.class);
        cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Unbinds only when the bind was accepted, because unbinding a connection that was never
        // registered throws IllegalArgumentException.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;

        if (intent != null) {
            // Runs the command at once when the cache is connected, or when the bind failed and no
            // connection will come; otherwise it waits for onServiceConnected. A null intent does
            // nothing.
            if (cacheConnected || !cacheBound) {
                setSound(intent);
            }
            else {
                pending.add(intent);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service for
        // unfinished commands.
        return START_NOT_STICKY;
    }

    /** Copies the file on a worker thread, then sets it as the default sound of its type. */
    private void setSound(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the type extra is missing, the type defaults to the ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The cache is queried here on the main thread, before the worker starts, so the worker
        // never touches audioCacheService. A track that is not cached, or a missing cache, gives
        // null.
        final String cachedPath = item != null && audioCacheService != null && audioCacheService.isAvailable(item.uri)
                ? audioCacheService.getFilePath(item.uri) : null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent result;

                try {
                    File file = copyToSoundFolder(item, folder, cachedPath, type);

                    RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, Uri.fromFile(file));
                    result = new Intent(BROADCAST_RINGTONE_SET);
                }
                catch (IOException | RuntimeException ex) {
                    result = new Intent(BROADCAST_ERROR);
                    result.putExtra(EXTRA_ERROR_MESSAGE,
                            getString(R.string.unable_to_set_sound, item != null ? item.title : ""));
                }

                // Sent from the worker thread; LocalBroadcastManager delivers it to registered
                // receivers on the main thread.
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(result);
                stopSelf(lastStartId);
            }
        }).start();
    }

    private File copyToSoundFolder(AudioItem item, String folder, String cachedPath, int type) throws IOException {
        if (item == null) {
            throw new IOException("no track");
        }

        InputStream in;

        // Source priority is the cached download first, then a local file, then a bundled asset. A
        // remote track without a cached copy fails below.
        if (cachedPath != null) {
            in = new FileInputStream(cachedPath);
        }
        else if (item.isLocal()) {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }
        else if (item.isAsset()) {
            // With the prefix, the asset path is the rest of the uri. Otherwise the uri is placed
            // under the folder: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3". A null or
            // empty folder uses the uri alone.
            String path = item.uri.startsWith(AudioItem.ASSET_PREFIX)
                    ? item.uri.substring(AudioItem.ASSET_PREFIX.length())
                    : (folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            in = getAssets().open(path);
        }
        else {
            throw new IOException("not downloaded: " + item.uri);
        }

        // Notification and alarm types go to their own public folders; every other type, including
        // TYPE_RINGTONE, goes to Ringtones.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The file keeps the track's last path segment: ".../audio/ep1.mp3" gives "ep1.mp3".
        // Setting the same track twice therefore overwrites one file, and a uri with no segment
        // gives "sound.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : "sound.mp3");

        // The outer finally closes the input even when the folder cannot be made or the output
        // cannot be opened.
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }

            OutputStream out = new FileOutputStream(file);

            try {
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }

        return file;
    }
}
