package com.valtavio.BibleNIVStudyFree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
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

    private final StartedServices services = new StartedServices();
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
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
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(screen.getSimpleName() + "_cache.dat", null);
        audio = services.add(Robolectric.buildService(AudioService.class).create());
        cache = services.add(Robolectric.buildService(AudioCacheService.class).create());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        services.destroyAll();
    }

    // **** Harness: the user's view of the screen ****

    private void open() throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        services.runUntil(() -> adapter() != null && adapter().getItemCount() == episodes);
        for (int i = 0; i < episodes; i++) {
            String uri = adapter().getItem(i).uri;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private EpisodeAdapter adapter() {
        return (EpisodeAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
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
        shadowOf(getMainLooper()).idle();
        ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        return bar.getMenu();
    }

    private static <T> T find(View view, Class<T> type) {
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
        assertEquals(feed, text(0, R.id.date_text).length() > 0);
    }

    @Test
    public void refreshReReadsTheFeed() throws Exception {
        open();
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        if (!feed) {
            assertNull(refresh);
            return;
        }
        AudioItem before = adapter().getItem(0);
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        services.runUntil(() -> !refresh.isActionViewExpanded());
        assertEquals(episodes, adapter().getItemCount());
        assertFalse(before == adapter().getItem(0));
        assertEquals(firstTitle, text(0, R.id.title_text));
    }

    @Test
    public void aRowOpensItsEpisodeScreen() throws Exception {
        open();
        row(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }
}
