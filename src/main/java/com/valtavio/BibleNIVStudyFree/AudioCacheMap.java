/*
 * Keeps per-url download and playback data in an access-ordered LinkedHashMap. Each get or put
 * moves an entry to the newest end, and removeEldestEntry evicts from the oldest. Status changes
 * are pushed to statusListener outside the lock. Eviction deletes the file on a FileDeleteTask and
 * reports to deleteListener. write and read define the binary form that the loader, saver and
 * updater keep in the app's files, so both must handle the fields in the same order.
 */
package com.valtavio.BibleNIVStudyFree;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: one CacheItem per source url, at most maxSize of them. Adding one more drops
 * the least recently used entry and deletes its file, reporting the result to the DeleteListener.
 * Methods are synchronized: the screens read the map from background tasks and the saver writes it
 * out on its own thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String filePath, boolean success);
    }

    /**
     * With maxSize 0, any entry put into this map is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Keyed by source url; the access-order flag turns the map into a least-recently-used list.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The third argument selects access order: get and put reorder entries, containsKey does
        // not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With maxSize 2, putting a and b, reading a, then putting c
                // removes b, because a was used more recently.
                if (size() <= AudioCacheMap.this.maxSize)
                    return false;
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        // There is nothing to delete when a download never got a path or its file is already gone.
        if (item.filePath.length() <= 0 || !new File(item.filePath).exists())
            return;
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                // The listener is read when the delete finishes, so a listener set in the meantime
                // still gets the report.
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(item.fileUri, item.filePath, success);
            }
        }).execute(item.filePath);
    }

    /**
     * Callers hold the lock. A setter on an unknown url creates its entry, which counts toward
     * maxSize and may evict another entry.
     */
    private CacheItem getOrCreate(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem(fromURI);
            items.put(fromURI, item);
        }
        return item;
    }

    public synchronized boolean isStored(String fromURI) {
        return items.containsKey(fromURI);
    }

    /** A copy of the entry, or an empty item when the url is not stored. */
    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isAvailable(String fromURI) {
        CacheItem item = items.get(fromURI);
        // Playable from disk only when the download completed and a path was recorded.
        return item != null && item.complete && item.filePath.length() > 0;
    }

    public synchronized CacheItem.CacheState getStatus(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String fromURI, CacheItem.CacheState state) {
        if (fromURI == null)
            return;
        // The state changes under the lock, but the listener runs after the lock is released, and
        // only when the state really changed.
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(fromURI);
            changed = item.state != state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(fromURI, state);
    }

    public synchronized void setComplete(String fromURI, boolean complete) {
        if (fromURI != null)
            getOrCreate(fromURI).complete = complete;
    }

    public synchronized int getProgress(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String fromURI, int value) {
        if (fromURI != null)
            getOrCreate(fromURI).progress = value;
    }

    /**
     * These are two separately locked steps, so a reader may see the new progress before the new
     * state.
     */
    public void setProgressAndStatus(String fromURI, int value, CacheItem.CacheState state) {
        setProgress(fromURI, value);
        setStatus(fromURI, state);
    }

    public synchronized String getFilePath(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String fromURI, String path) {
        if (fromURI != null)
            getOrCreate(fromURI).filePath = path != null ? path : "";
    }

    /** The file:// url of the stored file, or "" when there is none. */
    public String getFileUrl(String fromURI) {
        String path = getFilePath(fromURI);
        // An empty path maps to an empty string, not to a file url.
        return path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "";
    }

    /** Downloaded episodes go to the shared Podcasts folder, in a folder of the app's own. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PODCASTS), "BibleNIVStudyFree").getAbsolutePath();
    }

    /** A file name made from the url's last segment, prefixed with the url's hash to keep it apart. */
    public String createFilePath(String fromURI) {
        // Example: for a url ending in ep%201.mp3, the decoded segment "ep 1.mp3" becomes
        // "ep_1.mp3", and the file is named hex-of-hash plus "_ep_1.mp3" inside getDirectory(). A
        // url with no path segment gives just the hash and the underscore.
        String name = Uri.parse(fromURI).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return new File(getDirectory(),
            Integer.toHexString(fromURI.hashCode()) + "_" + name).getAbsolutePath();
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> list = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values())
            list.add(item.copy());
        return list;
    }

    /** Takes over the entries of other; where both hold a url, other's entry wins. */
    public void merge(AudioCacheMap other) {
        // other is copied under its own lock before this map's lock is taken, so the two monitors
        // are never held together.
        List<CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            // Entries arrive in other's order; any put beyond maxSize evicts as usual.
            for (CacheItem item : otherItems)
                items.put(item.fileUri, item);
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: the entry count, then for each entry the uri, path, complete flag, state name
        // and progress, least recently used first.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.fileUri);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.complete);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // A map read from disk has the default size and no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.filePath = in.readUTF();
            item.complete = in.readBoolean();
            // An unknown state name throws IllegalArgumentException, which the callers' catch
            // blocks turn into ERROR.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            // Entries go in file order, which restores the use order that write saved.
            map.items.put(item.fileUri, item);
        }
        return map;
    }
}
