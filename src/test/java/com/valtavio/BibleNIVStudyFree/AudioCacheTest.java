/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric against a local stub host,
 * PodcastHost. setUp starts the host, records every FileDownloader and AudioCache broadcast in a
 * list, and binds the service. Tests drive the service through start intents or direct calls and
 * wait on the recorded broadcasts. The cases cover download, overwrite, saving and reloading the
 * cache file, delete, cancel, error pages, a switch of cache file during a download, and
 * least-recently-used eviction.
 */
package com.valtavio.BibleNIVStudyFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action and extra names are built from this prefix, so they must match the service's own
     * constants as text.
     */
    private static final String PKG = "com.valtavio.BibleNIVStudyFree.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String EP1 = PodcastHost.URL + "/audio/podcast37946-ep1.mp3";
    private static final String EP2 = PodcastHost.URL + "/audio/podcast37946-ep2.mp3";

    private final StartedServices services = new StartedServices();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Records every broadcast in arrival order; tests search the list instead of waiting on single
     * events.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        PodcastHost.start();
        IntentFilter filter = new IntentFilter();
        // Every category an intent carries must also be in the filter, so adding CATEGORY_DEFAULT
        // lets broadcasts with that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(PKG + "FileDownloader.broadcast." + action);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        // Registered before the bind so that broadcasts sent while the service starts are not
        // missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        cache = services.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        services.destroyAll();
    }

    /**
     * Starts the service with an action such as DOWNLOAD and one string extra named PKG + "extra."
     * + extra.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(PKG + "AudioCache.action." + action, null,
            RuntimeEnvironment.getApplication(), AudioCacheService.class).putExtra(PKG + "extra." + extra, value);
        RuntimeEnvironment.getApplication().startService(intent);
    }

    /**
     * Waits until a broadcast with this action has been recorded, matching FROM_URI as well unless
     * uri is null, and returns the last such broadcast. For PROGRESS that is the final report.
     * Earlier matches also count, so a test that needs a new event clears the list first.
     */
    private Intent awaitBroadcast(final String action, final String uri) throws Exception {
        final Intent[] found = new Intent[1];
        services.runUntil(() -> {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(PKG + action)
                        && (uri == null || uri.equals(intent.getStringExtra(PKG + "extra.FROM_URI"))))
                    found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Checks only what has already been recorded, without waiting.
     */
    private boolean received(String action, String uri) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PKG + action) && uri.equals(intent.getStringExtra(PKG + "extra.FROM_URI")))
                return true;
        }
        return false;
    }

    /**
     * Queues a download by intent, waits for its DOWNLOADED broadcast, and returns the file the
     * cache maps the URL to.
     */
    private File download(String url) throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED", url);
        return new File(cache.getFilePath(url));
    }

    @Test
    public void downloadStoresTheFileInTheCacheDirectory() throws Exception {
        File file = download(EP1);

        assertEquals(cache.getCacheDirectory(), file.getParent());
        // The cached file must equal the stub host's copy byte for byte.
        byte[] served = Files.readAllBytes(new File("stubs/podcast-host/audio/podcast37946-ep1.mp3").toPath());
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertTrue(received("FileDownloader.broadcast.DOWNLOADING", EP1));
        assertTrue(received("AudioCache.broadcast.DOWNLOADING", EP1));
        // The last progress report must show all bytes done, out of a total equal to the file
        // length.
        Intent progress = awaitBroadcast("FileDownloader.broadcast.PROGRESS", EP1);
        assertEquals(served.length, progress.getLongExtra(PKG + "extra.PROGRESS_BYTES", 0));
        assertEquals(served.length, progress.getLongExtra(PKG + "extra.TOTAL_BYTES", 0));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EP1));
        assertTrue(cache.isAvailable(EP1));
    }

    @Test
    public void aFileAlreadyThereEndsTheForegroundAndIsFetchedAgainOnlyWithOverwrite() throws Exception {
        File file = download(EP1);
        // The foreground state ends after the download. A second startDownload for a file already
        // present returns true and leaves the foreground stopped.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(cache.startDownload(EP1, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Without this clear, the earlier DOWNLOADED broadcast would end the wait at once. The
        // corrupted file must then be fetched again because of OVERWRITE.
        broadcasts.clear();
        RuntimeEnvironment.getApplication().startService(new Intent(PKG + "AudioCache.action.DOWNLOAD", null,
            RuntimeEnvironment.getApplication(), AudioCacheService.class)
            .putExtra(PKG + "extra.FROM_URI", EP1).putExtra(PKG + "extra.OVERWRITE", true));
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED", EP1);
        assertArrayEquals(Files.readAllBytes(new File("stubs/podcast-host/audio/podcast37946-ep1.mp3").toPath()),
            Files.readAllBytes(file.toPath()));
    }

    @Test
    public void savedCacheIsLoadedByANewServiceInstance() throws Exception {
        cache.switchToFile(CACHE_FILE);
        download(EP1);
        // A progress value set by hand must survive the save and load, not only the state.
        cache.setDownloadProgress(EP1, 1234);
        send("SAVE_CACHE", "FILENAME", CACHE_FILE);
        awaitBroadcast("AudioCache.broadcast.SAVED", null);

        // a new process: no registered maps, a new service that the screens point at the same file
        services.destroyAll();
        AudioCacheService.registerCache(CACHE_FILE, null);
        cache = services.bind(AudioCacheService.class);
        cache.switchToFile(CACHE_FILE);
        // A null uri matches any LOADED broadcast; the new instance must report EP1 as downloaded
        // with progress 1234.
        awaitBroadcast("AudioCache.broadcast.LOADED", null);

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EP1));
        assertTrue(cache.isAvailable(EP1));
        assertEquals(1234, cache.getDownloadProgress(EP1));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = download(EP1);

        // After a delete the entry remains, in state READY, with no file.
        send("DELETE", "FROM_URI", EP1);
        awaitBroadcast("AudioCache.broadcast.DELETED", EP1);

        assertFalse(file.exists());
        assertFalse(cache.isAvailable(EP1));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(EP1));
    }

    @Test
    public void cancelStopsTheDownloadOfThatUrlOnly() throws Exception {
        // the second download waits behind the first, and is cancelled while it waits
        cache.queueDownload(EP1, false);
        cache.queueDownload(EP2, false);
        // EP2 waits behind EP1 and is cancelled before it starts. Afterwards neither its file nor
        // its .part file may exist, and EP1 must still finish.
        cache.cancelDownload(EP2);
        awaitBroadcast("FileDownloader.broadcast.CANCELLED", EP2);
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED", EP1);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EP2));
        assertFalse(new File(cache.getFilePath(EP2)).exists());
        assertFalse(new File(cache.getFilePath(EP2) + ".part").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EP1));
    }

    @Test
    public void htmlPageAndMissingFileEndInError() throws Exception {
        String page = PodcastHost.URL + "/pages/podcast37946.html";
        String missing = PodcastHost.URL + "/audio/missing.mp3";
        // A page that is HTML and a missing file must both end in ERROR, with the URL in the
        // message, no file left and the entry not available.
        for (String url : new String[] {page, missing}) {
            send("DOWNLOAD", "FROM_URI", url);
            Intent error = awaitBroadcast("AudioCache.broadcast.ERROR", url);

            assertTrue(error.getStringExtra(PKG + "extra.ERROR_MESSAGE").contains(url));
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
            assertFalse(cache.isAvailable(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void aCancelDoesNotStopALaterDownloadOfTheSameUrl() throws Exception {
        cache.queueDownload(EP1, false);
        cache.cancelDownload(EP1);
        awaitBroadcast("FileDownloader.broadcast.CANCELLED", EP1);
        Thread.sleep(2); // the next download starts at a later time than the cancel

        // A new download of the same URL must complete despite the earlier cancel.
        assertTrue(download(EP1).exists());
    }

    @Test
    public void downloadFinishingAfterASwitchIsMarkedInTheOtherSavedFile() throws Exception {
        String other = "Podcast37946_cache.dat";
        // EP1 is queued while the other file is current, and the switch back happens before the
        // download ends.
        cache.switchToFile(other);
        cache.queueDownload(EP1, false);
        cache.switchToFile(CACHE_FILE);
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED", EP1);

        AudioCacheMap saved;
        // The other file, read straight from app storage, must list EP1 as available with its file
        // present, while the current map must not store EP1.
        try (DataInputStream in = new DataInputStream(new FileInputStream(cache.getFileStreamPath(other)))) {
            saved = AudioCacheMap.read(in);
        }
        assertTrue(saved.isAvailable(EP1));
        assertTrue(new File(saved.getFilePath(EP1)).exists());
        assertFalse(cache.isStored(EP1));
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        File file = download(EP1);
        final List<String> deleted = new ArrayList<String>();
        // A map with capacity 2 whose listener records each deletion as "url path success".
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String url, String filePath, boolean success) {
                deleted.add(url + " " + filePath + " " + success);
            }
        });
        map.setFilePath(EP1, file.getPath());
        // EP1 and EP2 fill the map, and reading EP1 makes EP2 the least recently used. Adding
        // "third" therefore evicts EP2 and keeps EP1.
        map.setFilePath(EP2, "");
        map.getStatus(EP1);
        map.setStatus("third", CacheItem.CacheState.QUEUED);
        assertTrue(map.isStored(EP1));
        assertFalse(map.isStored(EP2));

        // EP1 is now the least recently used, so adding "fourth" evicts it. The deletion is
        // reported later, hence the wait, and it must give EP1's path and success.
        map.setStatus("fourth", CacheItem.CacheState.QUEUED);
        services.runUntil(() -> !deleted.isEmpty());

        assertEquals(EP1 + " " + file.getPath() + " true", deleted.get(0));
        assertFalse(file.exists());
    }
}
