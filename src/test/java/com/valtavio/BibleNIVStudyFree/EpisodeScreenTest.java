package com.valtavio.BibleNIVStudyFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The three episode screens, each opened as its list screen opens it (the manager holds the
 * playlist, the intent names the track), driven like a user under Robolectric with the real
 * AudioService and AudioCacheService and the stand-in podcast host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {
    private static final String P = "com.valtavio.BibleNIVStudyFree.";
    private static final int DURATION = 60000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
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

    public EpisodeScreenTest(String podcast) {
        this.podcast = podcast;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(podcast + "_cache.dat", null);
        cache = services.add(Robolectric.buildService(AudioCacheService.class).create());
        bindable(AudioCacheService.class, "AudioCache.action.START", cache.onBind(null));
        audio = services.add(Robolectric.buildService(AudioService.class).create());
        bindable(AudioService.class, "audio.action.START", audio.onBind(null));
        bindable(AudioService.class, "audio.action.PLAY", audio.onBind(null));
        playlist = podcastPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)),
                new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
    }

    @After
    public void tearDown() {
        services.destroyAll();
    }

    private void bindable(Class<?> service, String action, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(P + action, null, app, service), new ComponentName(app, service), binder);
    }

    /** The podcast's playlist as its manager holds it: feeds expanded from the stand-in host, files as written. */
    private Playlist podcastPlaylist() {
        Resources res = app.getResources();
        String[] files = res.getStringArray(res.getIdentifier(podcast + "_track_files", "array", app.getPackageName()));
        String[] titles = res.getStringArray(res.getIdentifier(podcast + "_track_titles", "array", app.getPackageName()));
        String[] descs = res.getStringArray(res.getIdentifier(podcast + "_track_descriptions", "array", app.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(podcast + "_track_types", "array", app.getPackageName()));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(podcast, "");
        expander.activityClassName = P + podcast + "_Episode";
        return expander.addTracks(files, titles, descs, types).build();
    }

    /** What a row tap on the list screen does: the manager gets the playlist, the episode opens at that track. */
    private void open(int track) throws Exception {
        if (podcast.equals("Podcast37946")) {
            Podcast37946_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (podcast.startsWith("Podcast_1578")) {
            Podcast_1578523329_210517989f_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Podcast_1592420934_3537b5e553_PlaylistManager.setCurrentPlaylist(playlist);
        }
        Class<? extends Activity> cls = Class.forName(P + podcast + "_Episode").asSubclass(Activity.class);
        screen = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("TRACK_INDEX", track)).setup().get();
        settle();
    }

    private void settle() throws Exception {
        services.runUntil(() -> true);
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
        return state.getLabel(screen);
    }

    // **** One test per job ****

    @Test
    public void showsItsEpisode() throws Exception {
        open(1);
        AudioItem item = playlist.getItem(1);

        assertEquals(item.title, text(R.id.title_text));
        assertEquals("2 of " + playlist.size(), text(R.id.track_text));
        assertEquals(item.description, text(R.id.description_text));
        assertTrue(shown(R.id.date_text));
        assertEquals(TimeFormatter.formatSeconds(item.duration), text(R.id.time_total));
    }

    @Test
    public void playStreamsAndPauseBlinks() throws Exception {
        open(0);
        screen.findViewById(R.id.play).performClick();
        services.runUntil(() -> audio.isPlaying());
        idle(1100);

        assertEquals(playlist.getUri(0), audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(label(CacheItem.CacheState.STREAMING), text(R.id.status_text));
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        services.runUntil(() -> audio.isPaused());
        assertEquals(label(CacheItem.CacheState.PAUSED), text(R.id.status_text));
        assertTrue(shown(R.id.play));
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
    }
}
