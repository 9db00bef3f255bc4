/*
 * Drives AudioService through start-command intents under Robolectric and checks what it
 * broadcasts and what its getters report. setUp records every local state, track, error and
 * position broadcast into two lists, creates the service, and hands it the podcast playlist. Each
 * test then sends commands and advances the main looper's clock by the preparation delay and track
 * duration. It compares the recorded events, the service's getters and the shared playlist. Tests
 * that need the cache call bindCache, which replaces the service with one created after
 * AudioCacheService is bound.
 */
package com.valtavio.BibleNIVStudyFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService under Robolectric: ShadowMediaPlayer plays the host's part, with media info
 * (duration, preparation delay) given per source by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name used here: a broadcast is P + "broadcast." + name, a
     * command P + "audio.action." + name.
     */
    private static final String P = "com.valtavio.BibleNIVStudyFree.";
    /**
     * The tests time their idles on every source lasting 5000 ms and being ready 100 ms after
     * PLAY. So idle(PREPARE + 10) = 110 ms reaches Playing, and idle(PREPARE + DURATION + 10) =
     * 5110 ms passes the end of the track.
     */
    private static final int DURATION = 5000;
    private static final int PREPARE = 100;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * The same object is handed to the service, so tests read its current index and playerState to
     * see what the service wrote back into it.
     */
    private Playlist playlist;
    /**
     * Replaced on each MediaPlayer creation, so it names the player of the latest track.
     */
    private MediaPlayer lastPlayer;
    /** "State:uri" of each STATE_CHANGED, "ERROR:message" of each ERROR, "TRACK:i" of each TRACK_CHANGED. */
    private final List<String> events = new ArrayList<>();
    /**
     * SEEK_POSITION of each POSITION_CHANGED, -1 if the extra is missing.
     */
    private final List<Integer> positions = new ArrayList<>();
    private final StartedServices services = new StartedServices();

    /**
     * Sorts by action suffix, and anything else counts as ERROR; that holds because the filter in
     * setUp admits only these four actions. A STATE_CHANGED without CURRENT_ITEM would throw here.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith("STATE_CHANGED")) {
                AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                events.add(intent.getStringExtra(P + "extra.STATE") + ":" + item.uri);
            } else if (action.endsWith("POSITION_CHANGED")) {
                positions.add(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
            } else if (action.endsWith("TRACK_CHANGED")) {
                events.add("TRACK:" + intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
            } else {
                // Only ERROR reaches this branch, given the filter.
                events.add("ERROR:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        playlist = podcastPlaylist();
        // Every source gets the same length and preparation delay, which all the idles below are
        // computed from.
        StartedServices.everySourcePlays(DURATION, PREPARE);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        // Registered before the service exists, so none of its broadcasts go unrecorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Only created, never started; commands reach it through command().
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // What a screen does once bound, before it sends PLAY.
        service.setPlaylist(playlist);
        // The same value the PLAY commands below send as PLAYER_TYPE.
        service.playerType = 2;
        // Marks the list as kept by a screen; the reload test turns this off to let a loaded list
        // replace it.
        service.setPlaylistActive(true);
    }

    @After
    public void tearDown() {
        // controller may be the one bindCache rebuilt, after it destroyed the first.
        controller.destroy();
        services.destroyAll();
    }

    /** The non-feed podcast's playlist, built from its arrays as its list screen does. */
    private Playlist podcastPlaylist() {
        // Builds a new Playlist object on each call from the same four arrays, which lets tests
        // tell a reloaded list from the held one.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast_1592420934_3537b5e553";
        return builder.fromResources(app, R.array.Podcast_1592420934_3537b5e553_track_files,
                R.array.Podcast_1592420934_3537b5e553_track_titles,
                R.array.Podcast_1592420934_3537b5e553_track_descriptions,
                R.array.Podcast_1592420934_3537b5e553_track_types).build();
    }

    private void command(String action, Intent extras) {
        // Explicit intent to AudioService, for example "PLAY" becomes P + "audio.action.PLAY".
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // startCommand runs onStartCommand at once on the test thread, so anything the command
        // does before posting to the looper is visible right after.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void play(int track) {
        command("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", track).putExtra(P + "extra.PLAYER_TYPE", 2));
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward, running the player's scheduled prepare,
        // completion and error callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String state(String name, int track) {
        // Builds an expected event as the recorder writes it, for example state("Playing", 1) is
        // "Playing:" plus track 1's uri.
        return name + ":" + playlist.getUri(track);
    }

    // **** One test per job ****

    @Test
    public void playBroadcastsPreparingThenPlayingForThatItem() {
        play(1);
        idle(PREPARE + 10);

        // TRACK comes first, and Playing follows only once the 100 ms preparation has passed
        // within the 110 ms idled.
        assertEquals(Arrays.asList("TRACK:1", state("Preparing", 1), state("Playing", 1)), events);
        assertTrue(service.isPlaying());
        // Index and state are mirrored into the shared playlist as well as kept in the service.
        assertEquals(1, service.currentIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
    }

    @Test
    public void pauseGivesPausedAndPlayResumesThere() {
        play(0);
        idle(PREPARE + 1000);
        command("PAUSE", null);
        // Read straight after PAUSE; the following second of idling must not move it.
        int pausedAt = service.getCurrentPosition();
        idle(1000);

        assertEquals(state("Paused", 0), events.get(events.size() - 1));
        assertTrue(service.isPaused());
        assertEquals(pausedAt, service.getCurrentPosition());

        // Resuming a paused track broadcasts Playing alone, with no TRACK or Preparing event.
        events.clear();
        play(0);
        assertEquals(Arrays.asList(state("Playing", 0)), events);
    }

    @Test
    public void stopGivesStopped() {
        play(0);
        idle(PREPARE + 10);
        command("STOP", null);

        assertEquals(state("Stopped", 0), events.get(events.size() - 1));
        assertTrue(service.isStopped());
        // After STOP there is no current track and the position reads -1.
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void seekToMovesThePosition() {
        play(0);
        idle(PREPARE + 10);
        // Called directly, not as a command; the POSITION_CHANGED broadcast carries the requested
        // 3000.
        service.seekTo(3000);
        idle(10);
        assertEquals(Integer.valueOf(3000), positions.get(positions.size() - 1));

        // The 10 ms idled after the seek lets the clock move on a little, hence the 50 ms
        // tolerance.
        assertTrue(Math.abs(service.getCurrentPosition() - 3000) < 50);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Default mode: track 0 prepares at 100 ms and ends at 5100 ms, and the service moves to
        // track 1. At 5110 ms track 1's 100 ms preparation is not yet over, so Preparing is last.
        play(0);
        idle(PREPARE + DURATION + 10);
        assertEquals(1, service.currentIndex);
        assertEquals(state("Preparing", 1), events.get(events.size() - 1));

        // Track 2 is the last of three, so in default mode its end stops playback instead of
        // moving on.
        play(2);
        idle(PREPARE + DURATION + 10);
        assertEquals(state("Stopped", 2), events.get(events.size() - 1));

        // ALL_TRACKS wraps from the last track to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(PREPARE + DURATION + 10);
        assertEquals(0, service.currentIndex);
        assertEquals(state("Preparing", 0), events.get(events.size() - 1));

        // ONE_TRACK replays track 1. Playing comes at 100 ms and the end at 5100 ms, then it
        // prepares again and plays at 5200 ms, which is why this idle adds a second PREPARE (5210
        // ms).
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        idle(PREPARE + DURATION + PREPARE + 10);
        assertEquals(1, service.currentIndex);
        assertEquals(Arrays.asList(state("Playing", 1), state("Preparing", 1), state("Playing", 1)),
                events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void aSourceThatFailsOrAnErrorWhilePlayingBroadcastsError() {
        // Setting track 2's source throws, so PLAY fails without any idle: Stopped, then an error
        // naming the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("not found"));
        play(2);
        assertTrue(events.contains(state("Stopped", 2)));
        assertEquals("ERROR:" + app.getString(R.string.unable_to_play_track, playlist.getItem(2).title),
                events.get(events.size() - 1));
        assertTrue(service.isStopped());

        // Track 0 now prepares, then errors 1000 ms into playback, that is 1100 ms after PLAY,
        // within the 1600 ms idled; the provider applies to every source.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE);
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        play(0);
        idle(PREPARE + 1500);
        assertTrue(events.get(events.size() - 1).startsWith("ERROR:"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsCachedFileWhileAnotherStreams() throws Exception {
        AudioCacheService cache = bindCache();
        final String uri = playlist.getUri(0);
        // Track 0 is downloaded first, and the test waits until the cache reports it available.
        PodcastHost.start();
        cache.queueDownload(uri, false);
        services.runUntil(() -> cache.isAvailable(uri));
        String path = cache.getFilePath(uri);
        assertTrue(new File(path).isFile());

        play(0);
        idle(PREPARE + 10);
        // The player got the cached file's path as its source, not the uri.
        assertEquals(DataSource.toDataSource(path), shadowOf(lastPlayer).getDataSource());
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
        // Cache status follows the player: PLAYING while the file plays, STOPPED once another
        // track takes over, STREAMING for the track read from its uri.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(uri));

        play(1);
        idle(PREPARE + 10);
        assertEquals(DataSource.toDataSource(playlist.getUri(1)), shadowOf(lastPlayer).getDataSource());
        assertTrue(service.isStreaming());
        assertFalse(service.isPlayingFromCache());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(uri));
        // Track 1 was never downloaded, so it is played from its uri.
        assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(playlist.getUri(1)));
    }

    @Test
    public void setRingtoneServiceMakesADownloadedEpisodeTheRingtone() throws Exception {
        AudioCacheService cache = bindCache();
        final String uri = playlist.getUri(0);
        PodcastHost.start();
        cache.queueDownload(uri, false);
        services.runUntil(() -> cache.isAvailable(uri));
        final List<String> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, new IntentFilter(P + "SetRingtoneService.RINGTONE_SET"));

        // The ringtone service gets the downloaded item and its playlist folder, and answers with
        // a local RINGTONE_SET broadcast that the test waits for.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        services.runUntil(() -> !results.isEmpty());

        // Expected as a file in the public Ringtones directory and as the default ringtone uri.
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "podcast1592420934-track1.mp3");
        assertTrue(ringtone.isFile());
        assertEquals(Uri.fromFile(ringtone), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** A new AudioService bound to a running AudioCacheService, as on a device. */
    private AudioCacheService bindCache() {
        // The setUp service is destroyed first so only one AudioService runs. The new one is
        // created after the cache is bound, and idle(10) runs whatever the binding posted.
        controller.destroy();
        AudioCacheService cache = services.bind(AudioCacheService.class, "AudioCache.action.START");
        controller = Robolectric.buildService(AudioService.class).create();
        idle(10);
        service = controller.get();
        // playerType is not set here; PLAY commands still send PLAYER_TYPE 2.
        service.setPlaylist(playlist);
        service.setPlaylistActive(true);
        return cache;
    }

    // **** Rules the jobs rest on ****

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        play(2);
        idle(PREPARE + 10);
        // Default mode: NEXT on the last track leaves the index at 2.
        command("NEXT", null);
        assertEquals(2, service.currentIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("NEXT", null);
        assertEquals(0, service.currentIndex);
        // With ALL_TRACKS, PREVIOUS from 0 wraps back to 2.
        command("PREVIOUS", null);
        assertEquals(2, service.currentIndex);
    }

    @Test
    public void autoplayForAnUnheldPlaylistLoadsItThenPlaysTheTrack() {
        // With no list held, a PLAY carrying a playlist id and a load PendingIntent makes the
        // service fire that intent. Robolectric records it as a started service, and playback
        // waits stopped until a list arrives.
        service.setPlaylist(null);
        Intent load = new Intent(P + "Podcast_1592420934_3537b5e553.PlaylistManager.action.LOAD", null, app,
                Podcast_1592420934_3537b5e553_PlaylistManager.class);
        // Cleared so the next started service is the one this PLAY causes.
        shadowOf(app).clearStartedServices();
        command("PLAY", new Intent()
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast_1592420934_3537b5e553_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE)));

        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        assertEquals(load.getAction(), sent.getAction());
        assertTrue(service.isStopped());

        Playlist loaded = podcastPlaylist();
        // Static hand-off of the loaded list, after which the waiting PLAY runs at track 2.
        AudioService.onPlaylistLoaded(loaded);
        idle(PREPARE + 10);
        assertEquals(loaded, service.getPlaylist());
        assertEquals(state("Playing", 2), events.get(events.size() - 1));
    }

    @Test
    public void aFailedLoadEndsTheWaitingPlayWithError() {
        // The PLAY names a playlist id other than the held one, and a PLAYLIST_NOT_LOADED
        // broadcast under the manager's prefix ends the wait.
        Intent load = new Intent(app, Podcast_1592420934_3537b5e553_PlaylistManager.class);
        String prefix = Podcast_1592420934_3537b5e553_PlaylistManager.getActionPrefix();
        command("PLAY", new Intent()
                .putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "another")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 8, load, PendingIntent.FLAG_IMMUTABLE)));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED"));
        idle(10);

        assertEquals("ERROR:" + app.getString(R.string.unable_to_load_playlist), events.get(events.size() - 1));
        // A list arriving after the failure starts nothing, so the failed play is not retried.
        AudioService.onPlaylistLoaded(podcastPlaylist());
        idle(PREPARE + 10);
        assertTrue(service.isStopped());
    }

    @Test
    public void aReloadedPlaylistIsTakenOnlyWhenNoScreenKeepsItAndItHoldsTheTrack() {
        // While a screen keeps the playlist active, a reload is ignored.
        play(1);
        idle(PREPARE + 10);
        Playlist reloaded = podcastPlaylist();
        AudioService.onPlaylistLoaded(reloaded);
        idle(10);
        assertEquals(playlist, service.getPlaylist());

        // With no screen keeping it, an expanded list with no tracks is still not taken, since it
        // cannot hold the current track.
        service.setPlaylistActive(false);
        Playlist.PlaylistBuilder feed = new Playlist.PlaylistBuilder(app);
        feed.id = playlist.id;
        AudioService.onPlaylistExpanded(feed.build());
        idle(10);
        assertEquals(playlist, service.getPlaylist());

        // A reload holding the same tracks is taken, and the current index 1 and the Playing state
        // carry over into it.
        AudioService.onPlaylistLoaded(reloaded);
        idle(10);
        assertEquals(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, reloaded.playerState);
    }
}
