/*
 * Opens each of three podcast list screens as a parameterised test, with PodcastHost serving the
 * feeds and audio. The parameters give the screen, its episode screen, whether it is fed from a
 * feed, its episode count, and the first row's title and duration text. setUp binds the app's real
 * AudioCacheService and AudioService through StartedServices, so screen actions travel through
 * them; services.runUntil works them until a condition holds. The harness acts as a user does,
 * long-pressing rows, tapping context-menu and action-bar entries, then reads back row text,
 * adapter items and service state.
 */
package com.valtavio.BibleNIVStudyFree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The three podcast list screens, each opened as the launcher opens it, with the stand-in
 * podcast host serving the feeds and audio files and the app's own services doing the work.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row reads {screen, episode screen, feed, episode count, first title, first
        // duration}; the test name is the screen class. The non-feed screen shows an empty
        // duration and, as showsItsEpisodes checks, an empty date.
        return Arrays.asList(new Object[][] {
            {Podcast37946.class, Podcast37946_Episode.class, true, 3, "Genesis 1", "12:05"},
            {Podcast_1578523329_210517989f.class, Podcast_1578523329_210517989f_Episode.class, true, 2, "Grace", "25:00"},
            {Podcast_1592420934_3537b5e553.class, Podcast_1592420934_3537b5e553_Episode.class, false, 3, "Morning Prayer", ""},
        });
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends Activity> episodeScreen;
    private final boolean feed;
    private final int episodes;
    private final String firstTitle;
    private final String firstDuration;

    private static final String PKG = "com.valtavio.BibleNIVStudyFree.";

    private final StartedServices services = new StartedServices();
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PodcastListTest(Class<? extends Activity> screen, Class<? extends Activity> episodeScreen, boolean feed,
                           int episodes, String firstTitle, String firstDuration) {
        this.screen = screen;
        this.episodeScreen = episodeScreen;
        this.feed = feed;
        this.episodes = episodes;
        this.firstTitle = firstTitle;
        this.firstDuration = firstDuration;
    }

    @Before
    public void setUp() throws Exception {
        PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartedServices.everySourcePlays(60000, 0);
        app = RuntimeEnvironment.getApplication();
        // A phone is in touch mode: no row takes the focus (and scrolls itself into view).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        cache = services.bind(AudioCacheService.class, "AudioCache.action.START");
        audio = services.bind(AudioService.class, "audio.action.START");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Only a test that opened a screen has a controller; when a test reopens the screen,
            // this field holds the latest one, which is the one torn down here.
            controller.pause().stop().destroy();
        }
        // Destroyed after the activity, so the screen is gone before its services go.
        services.destroyAll();
    }

    // **** Harness: the user's view of the screen ****

    private void open() throws Exception {
        // setup() takes the activity through create, start, resume and its first layout.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // Feed screens fill their list later, so open waits until the adapter exists and holds
        // every episode.
        services.runUntil(() -> adapter() != null && adapter().getItemCount() == episodes);
    }

    private EpisodeAdapter adapter() {
        // Null until the screen sets an adapter, which is why open checks for null first.
        return (EpisodeAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 1080×1920 makes the layout manager bind the visible
        // rows, so findViewByPosition returns a row's view; a row outside the laid-out area still
        // gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(index);
    }

    private String text(int index, int viewId) {
        return ((TextView) row(index).findViewById(viewId)).getText().toString();
    }

    /** The options menu as the action bar holds it. */
    private Menu optionsMenu() {
        // Lets posted menu updates run first, so the bar holds the current items.
        shadowOf(getMainLooper()).idle();
        // Depth-first search from the decor view; the first ActionMenuView found is taken as the
        // action bar's menu.
        ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        return bar.getMenu();
    }

    private AlertDialog openContextMenu(int index) {
        // true only if the long press was handled; the screen then shows its context menu as an
        // AlertDialog.
        assertTrue(row(index).performLongClick());
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> contextMenu(int index) {
        ListAdapter items = openContextMenu(index).getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            // Each list entry is a MenuItem, kept in menu order, so a title's index is its
            // position in the dialog's list.
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses the row and taps the entry, as a user does. */
    private void choose(int index, int titleId) {
        String wanted = activity.getString(titleId);
        List<String> titles = contextMenu(index);
        assertTrue(wanted + " in " + titles, titles.contains(wanted));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A null view with position and id both set to the entry's index is enough for the
        // dialog's click handling.
        list.performItemClick(null, titles.indexOf(wanted), titles.indexOf(wanted));
        shadowOf(getMainLooper()).idle();
    }

    private void option(int id) {
        assertTrue(optionsMenu().performIdentifierAction(id, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Taps refresh: the spinner turns until the feed is read or fails. */
    private void refresh() throws Exception {
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh item's action view is the spinner: it must expand at once and collapse when
        // the feed is read or the read fails.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        services.runUntil(() -> !refresh.isActionViewExpanded());
    }

    private String uri(int index) {
        // Read from the adapter every time, so it follows the list after a refresh.
        return adapter().getItem(index).uri;
    }

    private void play(int index) throws Exception {
        choose(index, R.string.audio_context_menu_stream);
        services.runUntil(() -> audio.isPlaying());
    }

    private void download(int index) throws Exception {
        choose(index, R.string.audio_context_menu_download);
        // Waits on the cache rather than on the screen, so a row status checked afterwards
        // reflects the finished download.
        services.runUntil(() -> cache.isAvailable(uri(index)));
    }

    private String shared() {
        // Takes the next started activity off the queue, so each share is read once.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static <T> T find(View view, Class<T> type) {
        // Returns the view itself, the first match in depth-first order among its children, or
        // null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // **** Jobs ****

    @Test
    public void showsItsEpisodes() throws Exception {
        open();
        assertEquals(firstTitle, text(0, R.id.title_text));
        assertEquals(firstDuration, text(0, R.id.duration_text));
        // Feed rows show a date; rows built from the track arrays leave it empty.
        assertEquals(feed, text(0, R.id.date_text).length() > 0);
        // Before any action every row shows the status_none text.
        assertEquals(activity.getString(R.string.status_none), text(0, R.id.status_text));
    }

    @Test
    public void refreshReReadsTheFeedAndWithoutTheHostKeepsTheList() throws Exception {
        // A list built from the track arrays fetches nothing before it shows.
        PodcastHost.setOffline(!feed);
        try {
            open();
            if (!feed) {
                // A list from the track arrays has no refresh item at all.
                assertNull(optionsMenu().findItem(R.id.refresh));
                return;
            }
            AudioItem before = adapter().getItem(0);
            refresh();
            // A new item object with the same title shows the feed was read again.
            assertFalse(before == adapter().getItem(0));
            assertEquals(firstTitle, text(0, R.id.title_text));

            // With the host offline the spinner still stops, and the list keeps its count and
            // first row.
            PodcastHost.setOffline(true);
            refresh();
            assertEquals(episodes, adapter().getItemCount());
            assertEquals(firstTitle, text(0, R.id.title_text));
        } finally {
            PodcastHost.setOffline(false);
        }
    }

    @Test
    public void streamPauseRewindAndStopReachThePlayer() throws Exception {
        open();
        play(1);
        assertEquals(uri(1), audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());
        choose(1, R.string.audio_context_menu_pause);
        services.runUntil(() -> audio.isPaused());
        // Advances the main looper's clock by three seconds before the position is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.getCurrentPosition() > 0);
        choose(1, R.string.audio_context_menu_rewind);
        // Rewind takes effect at once, so no runUntil is needed before checking position 0.
        assertEquals(0, audio.getCurrentPosition());
        choose(1, R.string.audio_context_menu_stop);
        services.runUntil(() -> audio.isStopped());
    }

    @Test
    public void streamingAnotherRowMarksTheOneLeftStopped() throws Exception {
        open();
        play(1);
        choose(0, R.string.audio_context_menu_stream);
        services.runUntil(() -> audio.isPlaying() && uri(0).equals(audio.getCurrentItem().uri));
        // Row 1 is marked stopped and its menu offers stream again.
        assertEquals(activity.getString(R.string.status_stopped), text(1, R.id.status_text));
        assertTrue(contextMenu(1).contains(activity.getString(R.string.audio_context_menu_stream)));
    }

    @Test
    public void downloadShowsOnTheRowAndDeleteRemovesIt() throws Exception {
        open();
        download(0);
        assertEquals(activity.getString(R.string.status_downloaded), text(0, R.id.status_text));
        assertTrue(new File(cache.getFilePath(uri(0))).isFile());
        // the menu of a row follows its download state
        List<String> downloaded = contextMenu(0);
        List<String> remote = contextMenu(1);
        assertTrue(downloaded.contains(activity.getString(R.string.audio_context_menu_play)));
        assertFalse(downloaded.contains(activity.getString(R.string.audio_context_menu_download)));
        assertTrue(remote.contains(activity.getString(R.string.audio_context_menu_download_and_play)));
        assertFalse(remote.contains(activity.getString(R.string.audio_context_menu_delete)));

        choose(0, R.string.audio_context_menu_delete);
        services.runUntil(() -> !cache.isAvailable(uri(0)));
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache.getFilePath(uri(0))).exists());
    }

    @Test
    public void aDownloadStaysDownloadedWhenTheScreenComesBackWithoutANetwork() throws Exception {
        open();
        download(0);
        // Screen in the background, then no active network, then AsyncTasks run on the calling
        // thread, so the screen's pass over the cache runs to its end during resume.
        controller.pause().stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the screen's pass over the cache runs to its end when the services connect
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.start().resume();
        // A condition that is already true just works the pending service tasks once.
        services.runUntil(() -> true);
        assertTrue(cache.isAvailable(uri(0)));
        assertEquals(activity.getString(R.string.status_downloaded), text(0, R.id.status_text));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_download_and_play);
        services.runUntil(() -> audio.isPlaying());
        assertTrue(cache.isAvailable(uri(0)));
        // Playback comes from the cached file, not a stream.
        assertTrue(audio.isPlayingFromCache());
        assertEquals(uri(0), audio.getCurrentItem().uri);
    }

    @Test
    public void cancelDownloadStopsTheDownload() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_download);
        // The downloader reports that it has started; its work is held back until the cancel.
        Intent download = shadowOf(app).getNextStartedService();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent(PKG + "FileDownloader.broadcast.DOWNLOADING").putExtras(download));
        shadowOf(getMainLooper()).idle();
        choose(0, R.string.audio_context_menu_cancel_download);
        services.runUntil(() -> true);
        // The held download starts only after the cancel, and the test waits until the cache
        // reports it CANCELLED.
        app.startService(download);
        services.runUntil(() -> cache.getStatus(uri(0)) == CacheItem.CacheState.CANCELLED);
        assertEquals(activity.getString(R.string.status_cancelled), text(0, R.id.status_text));
        assertFalse(cache.isAvailable(uri(0)));
    }

    @Test
    public void shareFromARowSharesThatEpisode() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_share);
        String text = shared();
        // The shared text carries both the episode title and its URI.
        assertTrue(text, text.contains(adapter().getItem(1).title));
        assertTrue(text, text.contains(uri(1)));
    }

    @Test
    public void optionsShareWhatIsPlayingAndGoToIt() throws Exception {
        open();
        play(1);
        // go-to-current-track is shown only once something is playing.
        assertTrue(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        option(R.id.share);
        assertTrue(shared().contains(uri(1)));
        option(R.id.goto_current_track);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), started.getComponent().getClassName());
        // TRACK_INDEX is the row that was played, here 1.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void optionsRepeatModesAreStoredAndGoToThePlayerAndStopStopsIt() throws Exception {
        open();
        play(0);
        // Repeat mode is stored under REPEAT_MODE in preferences named PKG + "SoundBoardActivity",
        // as the enum's name.
        SharedPreferences stored = app.getSharedPreferences(PKG + "SoundBoardActivity", 0);
        Object[][] modes = {
            {R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK},
            {R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS},
            {R.id.repeat_mode_off, Playlist.RepeatMode.OFF},
        };
        for (Object[] mode : modes) {
            option((Integer) mode[0]);
            assertEquals(((Playlist.RepeatMode) mode[1]).name(), stored.getString("REPEAT_MODE", null));
            // Each choice is stored and also reaches the player's playlist.
            assertEquals(mode[1], audio.getPlaylist().repeatMode);
        }
        option(R.id.stop);
        services.runUntil(() -> audio.isStopped());
    }

    @Test
    public void optionsPreferencesAndUp() throws Exception {
        open();
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Home goes up to MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // **** Branches the jobs rest on ****

    @Test
    @Config(qualifiers = "w320dp-h250dp")
    public void theScrollPositionIsKeptWhenTheScreenComesBack() throws Exception {
        open();
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(episodes - 1);
        shadowOf(getMainLooper()).idle();
        assertTrue(fullyShown(episodes - 1) && !fullyShown(0));
        // The activity is destroyed and a new one opened, so only a stored position could bring
        // the scroll back.
        controller.pause().stop().destroy();
        open();
        shadowOf(getMainLooper()).idle();
        assertTrue(fullyShown(episodes - 1) && !fullyShown(0));
    }

    private boolean fullyShown(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        View row = list.getLayoutManager().findViewByPosition(index);
        // Fully shown means inside the list's top and bottom edges; a row that is not laid out
        // gives null and counts as not shown.
        return row != null && row.getTop() >= 0 && row.getBottom() <= list.getHeight();
    }

    @Test
    public void aPlayerErrorIsShownOnTheScreen() throws Exception {
        open();
        // The player throws this IOException when it is given row 1's URI.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(1)), new IOException("unreachable"));
        choose(1, R.string.audio_context_menu_stream);
        // The failure is shown in track_title, and the player is left stopped.
        services.runUntil(() -> ((TextView) activity.findViewById(R.id.track_title)).length() > 0);
        assertTrue(audio.isStopped());
    }
}
