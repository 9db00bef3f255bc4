/*
 * Drives the three podcast playlist managers through their EXPAND, SAVE and LOAD actions and
 * checks three things: what each broadcasts, what it writes to the app's files directory, and the
 * status it records. setUp registers one local receiver for every broadcast of every manager, so
 * each test reads results from the shared broadcasts list in arrival order. run builds a fresh
 * service, can send it a cancel first, calls onHandleIntent directly and then drains the main
 * looper so the broadcasts have arrived before any assertion. PodcastHost is started once for the
 * class and lives across tests, so every test that takes it offline turns it back on in a finally
 * block.
 */
package com.valtavio.BibleNIVStudyFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The three playlist managers: expanding feeds from the stand-in host, saving, loading, and their status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Ends with a dot, so actions, extras and class names are built by plain concatenation with no
     * separator.
     */
    private static final String PKG = "com.valtavio.BibleNIVStudyFree.";
    /**
     * Extra keys are the same for all managers and sit under the bare PlaylistManager name, while
     * actions and broadcasts (see run and setUp) carry each manager's id.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * 86,400,000 ms; the staleness test brackets it by one hour on either side.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    /**
     * Every broadcast the receiver sees, in order: last() reads the newest and broadcasts.get(0)
     * the first since the list was last cleared.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @BeforeClass
    public static void startHost() throws Exception {
        PodcastHost.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StartedServices.newProcess();
        IntentFilter filter = new IntentFilter();
        // A filter must contain every category an intent carries for the intent to match, so
        // listing the default category keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> manager : managers()) {
            // Five names for each of three managers gives 15 actions, e.g. PKG +
            // "Podcast37946.PlaylistManager.broadcast.PLAYLIST_SAVED".
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + id(manager) + ".PlaylistManager.broadcast." + name);
            }
        }
        // Local broadcasts reach this receiver only when the main looper runs, which is why run
        // idles it before returning.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static String id(Class<?> manager) {
        // "Podcast37946_PlaylistManager" gives "Podcast37946", the prefix the managers use in
        // their actions, broadcasts and file names.
        return manager.getSimpleName().replace("_PlaylistManager", "");
    }

    /** Runs one intent through a fresh manager the way its worker thread does, and collects its broadcasts. */
    private void run(Class<? extends IntentService> manager, String action, Intent extras, boolean cancelFirst)
        throws Exception {
        // For Podcast37946 this is PKG + "Podcast37946.PlaylistManager.", to which run appends
        // "action.EXPAND", "action.LOAD" and so on.
        String prefix = PKG + id(manager) + ".PlaylistManager.";
        // Copies the caller's extras and then sets the manager-specific action and target class.
        Intent intent = new Intent(extras).setAction(prefix + "action." + action).setClass(app, manager);
        // create() runs onCreate only, so no start command delivers this intent; the intent's work
        // is done by the reflective call below, on the test thread.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, intent).create();
        if (cancelFirst) {
            // The cancel goes in through onStartCommand with start id 1 before any work runs,
            // which is how failedOrCancelledLoadLeavesItsStatus gets its CANCELLED_LOADING status.
            controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        }
        // getDeclaredMethod searches only the class itself, so each manager must declare its own
        // onHandleIntent; setAccessible lets the test call it even though it is not public.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
        // Delivers the broadcasts the manager queued, so the list holds all of them before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Each run ends with the service destroyed; what carries over to the next run is the
        // static current playlist, the saved file and the recorded status.
        controller.destroy();
    }

    private Intent last() {
        // Throws if nothing has been broadcast; every caller uses it right after a run.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent broadcast) {
        // "…broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED"; the names hold underscores but no
        // dots, so the last dot always marks the split.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private static Intent expandExtras(String podcastId) {
        TrackArrays r = new TrackArrays(podcastId);
        // SAVE_AFTER_EXPANDING makes EXPAND end with a save, so the first broadcast is
        // PLAYLIST_EXPANDED, the last is PLAYLIST_SAVED, and the JSON file exists afterwards.
        return new Intent()
            .putExtra(EXTRA + "FILES_RES_ID", r.files).putExtra(EXTRA + "TITLES_RES_ID", r.titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", r.descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", r.types)
            .putExtra(EXTRA + "FILENAME", podcastId + "_playlist.json")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The R.array ids of one podcast, looked up by the name the screens use. */
    private static final class TrackArrays {
        /**
         * getIdentifier returns 0 for a name with no matching array, so a wrong podcast id yields
         * zeros here rather than an exception.
         */
        final int files, titles, descriptions, types;

        TrackArrays(String podcastId) {
            Context context = RuntimeEnvironment.getApplication();
            android.content.res.Resources res = context.getResources();
            String app = context.getPackageName();
            // For "Podcast37946" this looks up the array "Podcast37946_track_files", and likewise
            // for the other three.
            files = res.getIdentifier(podcastId + "_track_files", "array", app);
            titles = res.getIdentifier(podcastId + "_track_titles", "array", app);
            descriptions = res.getIdentifier(podcastId + "_track_descriptions", "array", app);
            types = res.getIdentifier(podcastId + "_track_types", "array", app);
        }
    }

    /** The empty playlist a list screen hands its manager before asking it to expand (refreshPlaylist). */
    private Playlist seed(String podcastId) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The same id fromArrays gives, so the expanded playlist and one built from the arrays
        // name the same podcast.
        builder.id = podcastId + "/podcast_playlist";
        // Expansion must carry this class name through; the expand test checks it on the result.
        builder.activityClassName = PKG + podcastId + "_Episode";
        return builder.build();
    }

    private Playlist fromArrays(String podcastId) {
        TrackArrays r = new TrackArrays(podcastId);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = podcastId + "/podcast_playlist";
        // Builds every item straight from the four arrays without fetching anything.
        return builder.fromResources(app, r.files, r.titles, r.descriptions, r.types).build();
    }

    @Test
    public void expandFetchesEachFeedPodcastAndSavesIt() throws Exception {
        // A player that holds this podcast, with no screen keeping its list, takes the expanded one.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(fromArrays("Podcast37946"));
        Podcast37946_PlaylistManager.setCurrentPlaylist(seed("Podcast37946"));
        run(Podcast37946_PlaylistManager.class, "EXPAND", expandExtras("Podcast37946"), false);
        // Identity, not equality: the player must hold the very object the manager made current,
        // not a copy.
        assertTrue(player.get().getPlaylist() == Podcast37946_PlaylistManager.getCurrentPlaylist());

        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        Playlist playlist = Podcast37946_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Genesis 1", first.title);
        assertEquals("In the beginning.", first.description);
        assertEquals(PodcastHost.URL + "/audio/podcast37946-ep3.mp3", first.uri);
        // 725, the twelve minutes five seconds that PodcastListTest expects to see as "12:05".
        assertEquals(12 * 60 + 5, first.duration);
        assertEquals("Bible Study Daily", first.album);
        assertEquals("Study Team", first.artist);
        assertEquals("Guest Reader", playlist.getItem(1).artist);
        // 3723 is 1×3600 + 2×60 + 3.
        assertEquals(3723, playlist.getItem(1).duration);
        assertEquals(95, playlist.getItem(2).duration);
        // Read in UTC so the day and hour checks do not depend on the machine's time zone.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(DateParser.parse(first.pubDate));
        assertEquals(2026, date.get(Calendar.YEAR));
        assertEquals(7, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(PKG + "Podcast37946_Episode", playlist.activityClassName);
        assertEquals("PLAYLIST_SAVED", action(last()));
        // After an expand that saves, the status is SAVED; a plain LOAD leaves FRESH instead.
        assertEquals(PlaylistStatus.SAVED, Podcast37946_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "Podcast37946_playlist.json").isFile());

        // Cleared so that broadcasts.get(0) is the first broadcast of the second podcast's run.
        broadcasts.clear();
        String other = "Podcast_1578523329_210517989f";
        Podcast_1578523329_210517989f_PlaylistManager.setCurrentPlaylist(seed(other));
        run(Podcast_1578523329_210517989f_PlaylistManager.class, "EXPAND", expandExtras(other), false);

        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        playlist = Podcast_1578523329_210517989f_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("Grace", playlist.getItem(0).title);
        assertEquals(PodcastHost.URL + "/audio/podcast1578523329-ep1.mp3", playlist.getItem(1).uri);
        assertEquals(31 * 60 + 40, playlist.getItem(1).duration);
        assertEquals("PLAYLIST_SAVED", action(last()));
        player.destroy();
    }

    @Test
    public void nonFeedPodcastIsBuiltFromItsArraysAsWritten() {
        TrackArrays feed = new TrackArrays("Podcast37946");
        TrackArrays files = new TrackArrays("Podcast_1592420934_3537b5e553");
        // isExpandable tells the two kinds apart from their type and file arrays alone: a feed
        // podcast can be expanded, a list of files cannot.
        assertTrue(Playlist.isExpandable(app, feed.types, feed.files));
        assertFalse(Playlist.isExpandable(app, files.types, files.files));

        Playlist playlist = fromArrays("Podcast_1592420934_3537b5e553");
        assertEquals(3, playlist.size());
        assertEquals("Evening Prayer", playlist.getItem(1).title);
        assertEquals(PodcastHost.URL + "/audio/podcast1592420934-track2.mp3", playlist.getItem(1).uri);
        assertTrue(playlist.getItem(1).isRemote());
        assertFalse(playlist.getItem(1).isStreamOnly());
        // A playlist built from arrays starts at its first item.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void saveWritesJsonAndLoadReadsTheSamePlaylistBack() throws Exception {
        Playlist saved = fromArrays("Podcast_1592420934_3537b5e553");
        // The index and repeat mode are changed before saving, so the load below can show that
        // both are restored.
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Podcast_1592420934_3537b5e553_PlaylistManager.setCurrentPlaylist(saved);
        Intent file = new Intent().putExtra(EXTRA + "FILENAME", "Podcast_1592420934_3537b5e553_playlist.json");
        run(Podcast_1592420934_3537b5e553_PlaylistManager.class, "SAVE", file, false);

        assertEquals("PLAYLIST_SAVED", action(last()));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
            new File(app.getFilesDir(), "Podcast_1592420934_3537b5e553_playlist.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(3, json.getJSONArray("items").length());

        // With no current playlist left, whatever getCurrentPlaylist returns after LOAD can only
        // have come from the file.
        Podcast_1592420934_3537b5e553_PlaylistManager.setCurrentPlaylist(null);
        run(Podcast_1592420934_3537b5e553_PlaylistManager.class, "LOAD", file, false);

        assertEquals("PLAYLIST_LOADED", action(last()));
        Playlist loaded = Podcast_1592420934_3537b5e553_PlaylistManager.getCurrentPlaylist();
        // A distinct object that still matches the saved one in content.
        assertTrue(loaded != saved && loaded.matches(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(PlaylistStatus.FRESH, Podcast_1592420934_3537b5e553_PlaylistManager.readStatus(app));
    }

    @Test
    public void feedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
        // Offline before the run, and always back online afterwards, because the host is shared by
        // every test in the class.
        PodcastHost.setOffline(true);
        try {
            Podcast37946_PlaylistManager.setCurrentPlaylist(seed("Podcast37946"));
            run(Podcast37946_PlaylistManager.class, "EXPAND", expandExtras("Podcast37946"), false);
        } finally {
            PodcastHost.setOffline(false);
        }
        assertEquals("ERROR", action(last()));
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        // The failed expand never reached its save, so no file was written.
        assertFalse(new File(app.getFilesDir(), "Podcast37946_playlist.json").exists());

        // A feed the host answers with 404 fails the same way.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // addTracks with a single feed URL the host answers with 404 leaves the expander with
        // nothing to build, so build gives null.
        assertNull(expander.addTracks(new String[] {PodcastHost.URL + "/feeds/missing.xml"},
            new String[] {"t"}, new String[] {"d"}, new String[] {"podcast"}).build());
    }

    /** Writes a saved playlist whose save time lies the given age in the past. */
    private void saveAged(Class<? extends IntentService> manager, long age) throws Exception {
        // Named after the manager id, the same name the LOAD intents in the tests ask for.
        File file = new File(app.getFilesDir(), id(manager) + "_playlist.json");
        // Every manager gets the same three-item playlist, because only its age matters to these
        // tests.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(fromArrays("Podcast_1592420934_3537b5e553"));
        loader.save(app, file.getName());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Overwrites the save time with now minus age; a negative age puts it in the future, e.g.
        // −1 h gives a time one hour ahead.
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void savedPlaylistOlderThanOneDayIsStaleUnlessAgeIsUnchecked() throws Exception {
        for (Class<? extends IntentService> manager : managers()) {
            Intent file = new Intent().putExtra(EXTRA + "FILENAME", id(manager) + "_playlist.json");
            // 25 hours old, one hour past the one-day limit, so LOAD refuses it as STALE.
            saveAged(manager, DAY + 60 * 60 * 1000L);
            run(manager, "LOAD", file, false);
            assertEquals(manager.getSimpleName(), "PLAYLIST_NOT_LOADED", action(last()));
            assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

            // A save time in the future is stale too.
            saveAged(manager, -60 * 60 * 1000L);
            run(manager, "LOAD", file, false);
            assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

            // 23 hours old, inside the limit, so it loads.
            saveAged(manager, DAY - 60 * 60 * 1000L);
            run(manager, "LOAD", file, false);
            assertEquals(manager.getSimpleName(), "PLAYLIST_LOADED", action(last()));

            // createLoadIntent's max age of 0 loads any saved playlist.
            saveAged(manager, 30 * DAY);
            // A max age of 0 turns the age check off, so even a 30-day-old file loads.
            run(manager, "LOAD", new Intent(file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), false);
            assertEquals("PLAYLIST_LOADED", action(last()));

            // Saving the loaded list again (as the list screen does) keeps its age.
            run(manager, "SAVE", file, false);
            run(manager, "LOAD", file, false);
            assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void failedOrCancelledLoadLeavesItsStatus() throws Exception {
        for (Class<? extends IntentService> manager : managers()) {
            String name = id(manager) + "_playlist.json";
            Intent file = new Intent().putExtra(EXTRA + "FILENAME", name);

            // No file exists yet under this name, so the status extra is NOT_FOUND.
            run(manager, "LOAD", file, false);
            assertEquals("PLAYLIST_NOT_LOADED", action(last()));
            assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

            // Malformed JSON; the failure is recorded as ERROR_LOADING and read back through
            // readStatus.
            Files.write(new File(app.getFilesDir(), name).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
            run(manager, "LOAD", file, false);
            assertEquals("PLAYLIST_NOT_LOADED", action(last()));
            assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(manager));

            // A fresh file that would load, so the cancel sent first is the only thing that can
            // stop it; the ERROR broadcast then names the file.
            saveAged(manager, 0);
            run(manager, "LOAD", file, true);
            assertEquals("ERROR", action(last()));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(manager));
            assertEquals(name, last().getStringExtra(EXTRA + "FILENAME"));
        }
    }

    private PlaylistStatus readStatus(Class<?> manager) throws Exception {
        // The lookup needs the exact declared parameter type, ContextWrapper; invoke with null
        // works because the method is static, and the Application passes as a ContextWrapper.
        Method read = manager.getDeclaredMethod("readStatus", android.content.ContextWrapper.class);
        read.setAccessible(true);
        return (PlaylistStatus) read.invoke(null, app);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService>[] managers() {
        // The fixed set that setUp's filter and the per-manager loops iterate over.
        return new Class[] {Podcast37946_PlaylistManager.class, Podcast_1578523329_210517989f_PlaylistManager.class,
            Podcast_1592420934_3537b5e553_PlaylistManager.class};
    }
}
