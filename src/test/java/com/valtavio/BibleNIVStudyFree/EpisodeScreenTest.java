/*
 * Runs every test once per podcast, opening that podcast's episode activity by class name and
 * driving it as a user would. It uses clicks, the options and context menus, the seek bar and sent
 * broadcasts, with AudioService and AudioCacheService bound for the whole test. open() first gives
 * the podcast's manager the playlist and then starts the episode at a track index. settle(),
 * untilPlaying() and idle() let the services and posted view updates run before the assertions
 * read views and service getters. Every activity controller is kept so tearDown can take it down
 * before the services go.
 */
package com.valtavio.BibleNIVStudyFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The three episode screens, each opened as its list screen opens it (the manager holds the
 * playlist, the intent names the track), driven like a user under Robolectric with the real
 * AudioService and AudioCacheService and the stand-in podcast host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {
    private static final String P = "com.valtavio.BibleNIVStudyFree.";
    /**
     * Every source runs 60 s and prepares in 100 ms, so time labels read as minutes:seconds, for
     * example 30000 ms shows "0:30".
     */
    private static final int DURATION = 60000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each test runs three times, once per name; the name prefixes the activity classes and
        // the resource arrays.
        return Arrays.asList(new Object[][] {
            {"Podcast37946"}, {"Podcast_1578523329_210517989f"}, {"Podcast_1592420934_3537b5e553"}});
    }

    private final String podcast;
    private final StartedServices services = new StartedServices();
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private Playlist playlist;
    private Activity screen;
    /**
     * Every controller started, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public EpisodeScreenTest(String podcast) {
        this.podcast = podcast;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PodcastHost.start();
        // Downloads need mounted storage; one test unmounts it after this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = services.bind(AudioCacheService.class, "AudioCache.action.START");
        audio = services.bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
        playlist = podcastPlaylist();
        // A 100 ms preparation, which two 50 ms steps of untilPlaying cover.
        StartedServices.everySourcePlays(DURATION, 100);
    }

    @After
    public void tearDown() {
        // a stopped screen unregisters its receivers from the process-wide LocalBroadcastManager
        for (ActivityController<? extends Activity> controller : started) {
            controller.pause().stop().destroy();
        }
        services.destroyAll();
    }

    /** The podcast's playlist as its manager holds it: feeds expanded from the stand-in host, files as written. */
    private Playlist podcastPlaylist() {
        // The arrays are looked up by name at run time, since the podcast is a parameter: for
        // example the name + "_track_files".
        Resources res = app.getResources();
        String[] files = res.getStringArray(res.getIdentifier(podcast + "_track_files", "array", app.getPackageName()));
        String[] titles = res.getStringArray(res.getIdentifier(podcast + "_track_titles", "array", app.getPackageName()));
        String[] descs = res.getStringArray(res.getIdentifier(podcast + "_track_descriptions", "array", app.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(podcast + "_track_types", "array", app.getPackageName()));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(podcast, "");
        // Points the tracks at this podcast's episode activity.
        expander.activityClassName = P + podcast + "_Episode";
        return expander.addTracks(files, titles, descs, types).build();
    }

    /** What a row tap on the list screen does: the manager gets the playlist, the episode opens at that track. */
    private void open(int track) throws Exception {
        // The manager must hold the list before the screen starts, because the intent carries only
        // TRACK_INDEX.
        setManagersPlaylist(playlist);
        Class<? extends Activity> cls = Class.forName(P + podcast + "_Episode").asSubclass(Activity.class);
        screen = start(cls, new Intent(app, cls).putExtra("TRACK_INDEX", track));
        settle();
    }

    private Activity start(Class<? extends Activity> cls, Intent intent) {
        // setup() takes the activity through creation to resumed and visible before the test
        // touches it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private void setManagersPlaylist(Playlist list) {
        if (podcast.equals("Podcast37946")) {
            Podcast37946_PlaylistManager.setCurrentPlaylist(list);
        } else if (podcast.startsWith("Podcast_1578")) {
            Podcast_1578523329_210517989f_PlaylistManager.setCurrentPlaylist(list);
        } else {
            Podcast_1592420934_3537b5e553_PlaylistManager.setCurrentPlaylist(list);
        }
    }

    private void settle() throws Exception {
        // A condition that already holds, so the call waits on no state and only runs what
        // runUntil runs before its check.
        services.runUntil(() -> true);
    }

    /** Lets the services run, and the clock go on, until the player plays (the player prepares in 100 ms). */
    private void untilPlaying() throws Exception {
        services.runUntil(() -> {
            // Each check moves the clock 50 ms, so the 100 ms preparation is over by the second
            // check.
            idle(50);
            return audio.isPlaying();
        });
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String label(CacheItem.CacheState state) {
        // Expected status texts come from the state's own label, so the tests follow the strings
        // rather than spell them out.
        return state.getLabel(screen);
    }

    /** Picks an options-menu item as a user does: only one that the prepared menu shows. */
    private void choose(int id) throws Exception {
        // Rebuilding the menu and idling makes visibility reflect the current state; a hidden item
        // fails the test instead of being selected.
        screen.invalidateOptionsMenu();
        idle(0);
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(id);
        assertTrue("menu item shown", item.isVisible());
        screen.onOptionsItemSelected(item);
        settle();
    }

    private boolean inMenu(int id) {
        screen.invalidateOptionsMenu();
        idle(0);
        // The same rebuild as choose, without selecting anything.
        return shadowOf(screen).getOptionsMenu().findItem(id).isVisible();
    }

    /** The context menu of a long press on the play button. */
    private ContextMenu contextMenu() {
        // Built here and filled by the screen's own onCreateContextMenu for the play button, as a
        // long press would fill it, with no menu info.
        ContextMenu menu = new ContextMenuBuilder(screen);
        View play = screen.findViewById(R.id.play);
        screen.onCreateContextMenu(menu, play, null);
        return menu;
    }

    private void chooseFromContextMenu(String title) throws Exception {
        ContextMenu menu = contextMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Titles must match exactly; with no match the test fails below.
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                idle(0);
                return;
            }
        }
        throw new AssertionError(title + " not in the context menu");
    }

    private String contextMenuTitles() {
        ContextMenu menu = contextMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Joined with ", ", so expectations read like "Download and play, Download, Stream".
            titles.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    private void play() throws Exception {
        screen.findViewById(R.id.play).performClick();
        settle();
        // The 200 ms covers the 100 ms preparation, so a streamed track has been playing about 100
        // ms on return.
        idle(200);
    }

    /** Each text the status line shows from now on. */
    private List<String> statusSteps() {
        final List<String> steps = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Keeps the text after each change, one entry per update of the status line.
                steps.add(s.toString());
            }
        });
        return steps;
    }

    private void download() throws Exception {
        choose(R.id.download);
        // Always track 0, which every caller has open; the wait is on the cache, not the screen.
        services.runUntil(() -> cache.isAvailable(playlist.getUri(0)));
    }

    // **** One test per job ****

    @Test
    public void showsItsEpisodeOpenedFromItsListScreen() throws Exception {
        Class<? extends Activity> list = Class.forName(P + podcast).asSubclass(Activity.class);
        Activity listScreen = start(list, new Intent(app, list));
        RecyclerView rows = (RecyclerView) listScreen.findViewById(R.id.recycler);
        // Waits until the list screen has an adapter with one row per track.
        services.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == playlist.size());
        // Measured and laid out at 1080x1920 so the layout manager has row views and
        // findViewByPosition(1) finds one.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.getLayoutManager().findViewByPosition(1).performClick();
        // The row click only records the intent; it is replayed here to start the episode under a
        // kept controller.
        Intent intent = shadowOf(listScreen).getNextStartedActivity();
        screen = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        settle();

        AudioItem item = playlist.getItem(1);
        assertEquals(P + podcast + "_Episode", screen.getClass().getName());
        assertEquals(item.title, text(R.id.title_text));
        // The display is one-based: index 1 reads "2 of n".
        assertEquals("2 of " + playlist.size(), text(R.id.track_text));
        assertEquals(item.description, text(R.id.description_text));
        // The date is shown only when the item has a pubDate.
        assertEquals(!item.pubDate.isEmpty(), shown(R.id.date_text));
        assertEquals(TimeFormatter.formatSeconds(item.duration), text(R.id.time_total));
    }

    @Test
    public void playStreamsAndPauseBlinks() throws Exception {
        open(0);
        play();
        // Play begins 100 ms into play()'s 200 ms; with this 1000 ms about 1.1 s has played, shown
        // as "0:01".
        idle(1000);

        assertEquals(playlist.getUri(0), audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(label(CacheItem.CacheState.STREAMING), text(R.id.status_text));
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audio.isPaused());
        assertEquals(label(CacheItem.CacheState.PAUSED), text(R.id.status_text));
        assertTrue(shown(R.id.play));
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopStopsThePlayer() throws Exception {
        open(0);
        play();
        choose(R.id.stop);

        assertTrue(audio.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // Stopping empties the status line and resets the time to "0:00".
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void seekBarSeeksAndRewindGoesBackToTheStart() throws Exception {
        open(0);
        play();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        bar.setProgress(30000);
        // The listener is called with fromUser true, as a drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle(0);

        // idle(0) advances no time, so the position is still exactly the 30000 sought.
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(R.id.time_current));

        choose(R.id.rewind);
        // Rewind is allowed 100 ms of drift.
        assertEquals(0, audio.getCurrentPosition(), 100);
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void downloadShowsEachStepAndThenDeleteRemovesTheFile() throws Exception {
        open(0);
        // Delete is hidden before any file exists.
        assertFalse(inMenu(R.id.delete));
        // Attached before the download starts, so every status text is caught.
        List<String> steps = statusSteps();
        download();

        File file = new File(cache.getFilePath(playlist.getUri(0)));
        assertTrue(file.exists());
        assertTrue(steps.contains(label(CacheItem.CacheState.QUEUED)));
        long size = file.length();
        // The final progress step shows the file's full size as both done and total.
        assertTrue(steps.contains(TimeFormatter.formatProgress(app, size, size,
            app.getString(R.string.downloading_x_of_y_bytesize))));
        assertEquals(label(CacheItem.CacheState.DOWNLOADED), text(R.id.status_text));
        assertFalse(shown(R.id.download_progress));
        assertFalse(inMenu(R.id.download));

        choose(R.id.delete);
        // Deleting removes the file, sets a deleted status and shows a toast. After 4.5 s more the
        // status clears and Download is offered again.
        services.runUntil(() -> !file.exists() && text(R.id.status_text).equals(app.getString(R.string.status_deleted)));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isAvailable(playlist.getUri(0)));
        idle(4500);
        assertEquals("", text(R.id.status_text));
        assertTrue(inMenu(R.id.download));
    }

    @Test
    public void aDownloadKeepsNoPlayerPositionOfAnotherTrack() throws Exception {
        open(1);
        play();
        // Track 1 plays for about 3 s; the download of track 0 must then report 0, not track 1's
        // playback position.
        idle(3000);
        open(0);
        download();
        assertEquals(0, cache.getDownloadProgress(playlist.getUri(0)));
    }

    @Test
    public void cancelDownloadStopsAQueuedDownload() throws Exception {
        open(0);
        cache.queueDownload(playlist.getUri(1), false); // another episode's download goes first; this one waits
        // Selected without rebuilding the menu or settling, and read with only idle(0) after it,
        // so the status is read while this download is QUEUED.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.download));
        idle(0);
        assertEquals(label(CacheItem.CacheState.QUEUED), text(R.id.status_text));
        choose(R.id.cancel_download);
        services.runUntil(() -> text(R.id.status_text).equals(label(CacheItem.CacheState.CANCELLED)));

        assertFalse(cache.isAvailable(playlist.getUri(0)));
        // No partial file is left behind.
        assertFalse(new File(cache.getFilePath(playlist.getUri(0))).exists());
        assertTrue(inMenu(R.id.download));
    }

    @Test
    public void playInDownloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
        // A play mode of DOWNLOAD makes the play button download first; commit() writes it before
        // the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);
        play();
        untilPlaying();

        assertTrue(cache.isAvailable(playlist.getUri(0)));
        assertTrue(audio.isPlayingFromCache());
        assertEquals(playlist.getUri(0), audio.getCurrentItem().uri);
    }

    @Test
    public void contextMenuDownloadsAndPlaysThenDeletes() throws Exception {
        open(0);
        // Before any download the long-press menu offers these three.
        assertEquals("Download and play, Download, Stream", contextMenuTitles());
        chooseFromContextMenu("Download and play");
        untilPlaying();
        assertTrue(audio.isPlayingFromCache());
        idle(1000);

        // While a downloaded file plays, it offers playback controls and deletion instead.
        assertEquals("Pause, Stop, Rewind, Delete download", contextMenuTitles());
        chooseFromContextMenu("Pause");
        settle();
        assertTrue(audio.isPaused());
        chooseFromContextMenu("Delete download");
        services.runUntil(() -> !cache.isAvailable(playlist.getUri(0)));
    }

    @Test
    public void contextMenuQueuesADownloadAndCancelsIt() throws Exception {
        open(0);
        cache.queueDownload(playlist.getUri(1), false); // another episode's download goes first; this one waits
        chooseFromContextMenu("Download");
        assertEquals(label(CacheItem.CacheState.QUEUED), text(R.id.status_text));
        // A queued download replaces both download entries with Cancel download.
        assertEquals("Cancel download, Stream", contextMenuTitles());
        chooseFromContextMenu("Cancel download");
        services.runUntil(() -> text(R.id.status_text).equals(label(CacheItem.CacheState.CANCELLED)));

        assertFalse(cache.isAvailable(playlist.getUri(0)));
    }

    @Test
    public void shareSendsTheEpisode() throws Exception {
        open(1);
        choose(R.id.share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text opens with the title and ends with the uri after a space.
        assertTrue(text, text.startsWith("Listening to " + playlist.getItem(1).title));
        assertTrue(text, text.endsWith(" " + playlist.getUri(1)));
    }

    @Test
    public void goToCurrentTrackShowsTheTrackPlaying() throws Exception {
        open(0);
        play();
        // The first screen finishes while track 0 plays; the new one shows track 1, so it offers
        // play, not pause.
        screen.finish();
        open(1);
        assertTrue(shown(R.id.play));
        choose(R.id.goto_current_track);

        assertEquals(playlist.getItem(0).title, text(R.id.title_text));
        assertEquals("1 of " + playlist.size(), text(R.id.track_text));
        assertTrue(shown(R.id.pause));
        // Once the screen shows the playing track, the menu item is hidden.
        assertFalse(inMenu(R.id.goto_current_track));
    }

    @Test
    public void preferencesOpensThePreferencesScreenAndUpGoesBackToTheList() throws Exception {
        open(0);
        choose(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Home is the Up button, and choosing it finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    // **** Branches the jobs rest on ****

    @Test
    public void barMovedWhileNotPlayingIsWherePlayStarts() throws Exception {
        open(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // the bar spans the episode's duration when the feed gives one
        int target = Math.min(bar.getMax(), DURATION) / 2;
        bar.setProgress(target);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, target, true);
        assertEquals(TimeFormatter.formatMillis(target), text(R.id.time_current));
        play();

        assertTrue(audio.isPlaying());
        // Play starts from the target; with 200 ms idled and 100 ms spent preparing, about 100 ms
        // has run, well under 1000.
        assertTrue(audio.getCurrentPosition() >= target && audio.getCurrentPosition() < target + 1000);
    }

    @Test
    public void followsThePlayerToTheNextTrack() throws Exception {
        open(0);
        play();
        // Idling the full 60 s ends track 0; untilPlaying then waits for track 1 to prepare.
        idle(DURATION);
        untilPlaying();

        assertEquals(1, audio.currentIndex);
        assertEquals(playlist.getItem(1).title, text(R.id.title_text));
        assertEquals("2 of " + playlist.size(), text(R.id.track_text));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void reopenedDownloadedEpisodeShowsDownloaded() throws Exception {
        open(0);
        download();
        // A new screen on the same track reads the cache's state, not anything kept by the old
        // screen.
        screen.finish();
        open(0);

        assertEquals(label(CacheItem.CacheState.DOWNLOADED), text(R.id.status_text));
        assertFalse(inMenu(R.id.download));
        assertTrue(inMenu(R.id.delete));
        assertEquals("Play, Delete download", contextMenuTitles());
    }

    @Test
    public void downloadBarShowsTheBytesSoFar() throws Exception {
        open(0);
        // 512 KiB of 2048 KiB is a quarter, so the bar must sit at max / 4 whatever its max is.
        long done = 512 * 1024;
        long total = 2048 * 1024;
        // what FileDownloader broadcasts a quarter of the way through a larger file
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.PROGRESS")
            .putExtra(P + "extra.FROM_URI", playlist.getUri(0))
            .putExtra(P + "extra.PROGRESS_BYTES", done).putExtra(P + "extra.TOTAL_BYTES", total));
        // idle(0) delivers the broadcast to the screen's receiver.
        idle(0);

        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        assertTrue(shown(R.id.download_progress));
        assertEquals(bar.getMax() / 4, bar.getProgress());
        assertEquals(TimeFormatter.formatProgress(app, done, total, app.getString(R.string.downloading_x_of_y_bytesize)),
            text(R.id.status_text));
    }

    @Test
    public void downloadModeWithoutExternalStorageSaysSo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Unmounted after setUp had mounted it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open(0);
        play();

        // Play only shows a toast: nothing plays and the cache holds no entry, status NONE.
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(audio.isPlaying());
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(playlist.getUri(0)));
    }
}
