/*
 * Works through download intents one at a time on the IntentService worker thread. Each url is
 * streamed into a ".part" file beside its target, and that file is renamed into place only when
 * complete. Cancels skip the queue: onStartCommand records a cancel time for each url in a
 * concurrent map, and the worker checks it before connecting, between buffer reads and after the
 * stream ends. Every broadcast is local and copies the request's extras, so a receiver can tell
 * which download it belongs to.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, sending the Accept header given
 * and refusing the UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying the download's
 * extras. A CANCEL for a url stops every download of it started before the cancel's TIMESTAMP,
 * running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.valtavio.BibleNIVStudyFree.extra.";
    private static final String BROADCAST = "com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Holds the latest cancel timestamp for each url; the main thread writes it and the worker
     * reads it. Entries are never removed, so a later download of the same url runs only if its
     * TIMESTAMP is newer.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, not behind the running download; it still goes through the
        // queue so that the service stops when the queue is empty.
        if (intent != null && isCancelAction(intent)) {
            // A cancel without a TIMESTAMP uses the current time, so it stops every download of
            // that url already requested.
            String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromURI != null)
                cancelTimes.put(fromURI, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelAction(Intent intent) {
        return "com.valtavio.BibleNIVStudyFree.FileDownloader.action.CANCEL".equals(intent.getAction());
    }

    private boolean isCancelled(String fromURI, long timestamp) {
        Long cancelTime = cancelTimes.get(fromURI);
        // A download stamped 1000 is cancelled by a cancel stamped 1000 or later, but a download
        // stamped 2000 still runs after a cancel at 1000.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent download, String action, Intent extras) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so a PROGRESS or ERROR extra with the same key
        // replaces them.
        intent.putExtras(download);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent download, String message) {
        broadcast(download, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents arrive here only so the queue moves on; their work was already done in
        // onStartCommand.
        if (intent == null || isCancelAction(intent))
            return;
        String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP defaults to 0, so any recorded cancel for the url stops this
        // download.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (fromURI == null || toPath == null) {
            broadcastError(intent, getString(R.string.download_failed, String.valueOf(fromURI)));
            return;
        }
        if (isCancelled(fromURI, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // An existing target is reported as downloaded without any request unless OVERWRITE is
        // set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);

        // Writing to a separate ".part" file keeps a partial download from ever appearing at the
        // target path.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Only 200 is accepted; any other code, such as 206 or 304, is reported as an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_http_error, code, fromURI));
                return;
            }
            String type = connection.getContentType();
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String refused : unacceptable) {
                    if (type.equalsIgnoreCase(refused)) {
                        broadcastError(intent, getString(R.string.download_refused_type, type, fromURI));
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length; the final PROGRESS then reports the
            // bytes received as the total.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS.
            long lastProgressTime = 0;
            File parent = partFile.getParentFile();
            if (parent != null)
                parent.mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before writing, so a cancel takes effect within one
                    // 8192-byte buffer.
                    if (isCancelled(fromURI, timestamp))
                        break;
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // The loop also ends at end of stream, so this check separates a cancel break from
            // completion and also catches a cancel that arrives after the last read.
            if (isCancelled(fromURI, timestamp)) {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            broadcastProgress(intent, done, total > 0 ? total : done);
            // The target is deleted first because renameTo may not replace an existing file;
            // either failure ends up in the catch below as an ERROR.
            if (target.exists() && !target.delete() || !partFile.renameTo(target))
                throw new IOException("cannot write " + target);
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Removes any partial data before the error is reported.
            partFile.delete();
            broadcastError(intent, getString(R.string.download_failed, fromURI));
        } finally {
            // disconnect runs on every path, including the early returns for a bad status or a
            // refused type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent download, long done, long total) {
        broadcast(download, "PROGRESS", new Intent()
            .putExtra(EXTRA + "PROGRESS_BYTES", done)
            .putExtra(EXTRA + "TOTAL_BYTES", total));
    }
}
