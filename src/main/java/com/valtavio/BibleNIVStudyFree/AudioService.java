/*
 * Drives one MediaPlayer at a time from the main thread. play releases any old player, picks the
 * source through the bound AudioCacheService and prepares asynchronously; onPrepared then starts
 * playback, and onCompletion picks the next track by repeat mode. Every state change goes through
 * setState, which updates the shared Playlist, the cache's per-episode status and the screens. A
 * PLAY naming a playlist the service lacks waits in the pending fields. It resumes when the
 * managers' reload reaches playlistReloaded through the static instance.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with the platform MediaPlayer. A track that AudioCacheService
 * holds is played from its cached file; any other track is streamed from its uri. The screens bind
 * the service (action audio.action.START), hand it their Playlist and start it with PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS; it answers with local broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR).
 *
 * The Playlist instance is shared with the screens: the service moves its current index and sets
 * its playerState as it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.valtavio.BibleNIVStudyFree.";

    /**
     * Actions of the start intents handled in onStartCommand; the getters at the end hand them to
     * the screens.
     */
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Sent only through LocalBroadcastManager, so they stay inside this process.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Position broadcasts repeat once a second while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The running service, so that the playlist managers can hand it a reloaded playlist. */
    private static AudioService instance;

    /** The player type of the screen that drives the service (the screens use 2). */
    public int playerType;
    /**
     * Change this only through setState, which mirrors it into the shared playlist and the cache.
     */
    public PlayerState currentState = PlayerState.Stopped;
    /** Index of the track being played in the playlist, -1 for none. */
    public int currentIndex = -1;

    private Playlist playlist;
    /**
     * Set by setPlaylistActive; cleared in onUnbind and when a waiting playlist arrives.
     */
    private boolean playlistActive;
    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until the next releasePlayer; position, duration and seekTo depend on
     * it.
     */
    private boolean prepared;
    /**
     * True when source is a cached file path rather than the item's own uri.
     */
    private boolean playingFromCache;
    /**
     * The path or url given to setDataSource; a resume compares it with the current source to
     * detect a change.
     */
    private String source;
    /** The item the player holds: a screen's setPlaylist may move currentIndex before its PLAY. */
    private AudioItem playerItem;
    /**
     * Milliseconds to seek to once preparation finishes; set by play, and by seekTo before the
     * player is prepared.
     */
    private int seekOnPrepare;
    private String nowPlayingText;

    // A PLAY for a playlist the service does not hold waits here until the manager loads it.
    private String pendingPlaylistId;
    /**
     * -1 means no PLAY is waiting.
     */
    private int pendingTrack = -1;
    private int pendingSeek;
    private BroadcastReceiver pendingLoadReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The cache reference is taken out of the binder. Until it connects, sourceOf streams every
     * track and setCacheStatus does nothing.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                Object cache = ((ServiceBinder<?>) service).serviceReference.get();

                if (cache instanceof AudioCacheService) {
                    audioCacheService = (AudioCacheService) cache;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once the state leaves Playing; startPlayer begins a new
            // one.
            if (currentState == PlayerState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered for postReloaded; the cache service is bound here and created if needed.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);

        Intent intent = new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class);
        // cacheBound records whether bindService succeeded, so onDestroy unbinds only a real
        // binding.
        cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player, the pending receiver and queued position updates all go before the cache is
        // unbound.
        releasePlayer();
        clearPendingPlay();
        handler.removeCallbacksAndMessages(null);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A newer service may already have replaced instance; only this one clears it.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // With no screen bound, nobody keeps the playlist in step any more.
        playlistActive = false;

        // Returning true makes the platform call onRebind when a screen binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a restart, runs no action.
        String action = intent != null ? intent.getAction() : null;

        // The player type changes only when the intent carries one.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }

        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }

        // Not sticky, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    // **** Commands ****

    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Negative seek values are clamped to 0.
        int seekTo = Math.max(0, intent.getIntExtra(EXTRA_SEEK_TO, 0));
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        // The autoplay intent of a finished download names its playlist. When the service does not
        // hold that playlist, the manager loads it and the track plays once it arrives.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitPlaylist(playlistId, index, seekTo, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    intent.getStringExtra(EXTRA_TITLE), loadIntent);
            return;
        }

        // -1 means play the playlist's own current track.
        if (index == -1 && playlist != null) {
            index = playlist.getCurrentIndex();
        }

        // Resumes instead of reloading only when paused on the same track, with a prepared player
        // and an unchanged source. If the episode finished downloading while paused, sourceOf now
        // names the cached file, so play restarts the track from it.
        if (currentState == PlayerState.Paused && index == currentIndex && mediaPlayer != null && prepared
                && TextUtils.equals(source, sourceOf(getCurrentItem()))) {
            // Seeks only when asked, since the default of 0 would otherwise rewind the paused
            // track.
            if (intent.hasExtra(EXTRA_SEEK_TO)) {
                mediaPlayer.seekTo(seekTo);
            }
            startPlayer();
        }
        else {
            play(index, seekTo);
        }
    }

    private void pause() {
        // Ignored unless playing; on pause, the frozen position is broadcast once.
        if (currentState == PlayerState.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
            broadcastPosition();
        }
    }

    private void stop() {
        // Any waiting PLAY is dropped too, and the service stops itself even when already stopped.
        clearPendingPlay();

        if (currentState != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
        }

        stopSelf();
    }

    /** NEXT and PREVIOUS on request: ALL_TRACKS wraps around, otherwise the ends hold. */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }

        int size = playlist.size();
        boolean wrap = getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS;
        // Example with 3 tracks: forward from 2 goes to 0 with ALL_TRACKS and does nothing
        // otherwise. Back from 0 goes to 2 with ALL_TRACKS and restarts track 0 otherwise. Forward
        // from -1 starts track 0.
        int index = currentIndex + (forward ? 1 : -1);

        if (index >= size) {
            index = wrap ? 0 : -1;
        }
        else if (index < 0) {
            index = forward ? 0 : (wrap ? size - 1 : 0);
        }

        if (index != -1) {
            play(index, 0);
        }
    }

    /**
     * Plays track index of the playlist from seekTo ms: the cached file when the cache holds it,
     * otherwise the remote uri (streaming).
     */
    private void play(int index, int seekTo) {
        // A direct play cancels any PLAY still waiting for a playlist.
        clearPendingPlay();

        if (currentState != PlayerState.Stopped) {
            // The outgoing track is marked STOPPED in the cache before its player is released.
            setCacheStatus(playerItem, PlayerState.Stopped);
        }

        releasePlayer();

        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlayerState.Stopped);
            // index + 1 gives the 1-based track number, so index 4 reports track 5.
            broadcastError(getString(R.string.unable_to_play_track, String.valueOf(index + 1)));
            return;
        }

        // Compared before currentIndex changes, so replaying the same track sends no
        // TRACK_CHANGED.
        boolean trackChanged = index != currentIndex;
        currentIndex = index;
        // The shared playlist follows the service's index.
        playlist.setCurrentIndex(index);

        AudioItem item = playerItem = playlist.getItem(index);

        if (trackChanged) {
            Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
            trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(trackIntent);
        }

        setNowPlayingText(item.title);

        source = sourceOf(item);
        // Any source that differs from the item's uri came from the cache.
        playingFromCache = !TextUtils.equals(source, item.uri);
        seekOnPrepare = seekTo;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            mediaPlayer.setDataSource(source);
            // Preparing is set before prepareAsync so the screens see it at once; the cache
            // ignores this state.
            setState(PlayerState.Preparing);
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException ex) {
            // If setDataSource or prepareAsync fails, the player ends in Stopped and an ERROR
            // broadcast is sent.
            fail(item);
        }
    }

    private String sourceOf(AudioItem item) {
        if (item == null || item.uri == null) {
            return null;
        }

        // A cached file is used only when isAvailable holds. Otherwise, and while the cache is not
        // connected, the uri is streamed.
        if (audioCacheService != null && audioCacheService.isAvailable(item.uri)) {
            return audioCacheService.getFilePath(item.uri);
        }

        return item.uri;
    }

    private void startPlayer() {
        mediaPlayer.start();
        setState(PlayerState.Playing);

        // Removing the callback first keeps a single update chain when start is called again.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Reset so that position, duration and isStreaming stop describing the released player.
        prepared = false;
        playingFromCache = false;
        source = null;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track, item != null ? item.title : ""));
    }

    // **** MediaPlayer callbacks ****

    @Override
    public void onPrepared(MediaPlayer player) {
        // Callbacks from a player that was already released and replaced are ignored.
        if (player != mediaPlayer) {
            return;
        }

        prepared = true;

        // A seek of 0 is skipped, since the player already starts there.
        if (seekOnPrepare > 0) {
            player.seekTo(seekOnPrepare);
        }

        startPlayer();
    }

    /** The end of a track: ONE_TRACK replays it, ALL_TRACKS wraps to the first, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer || playlist == null) {
            return;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        int next = currentIndex + 1;

        // Example with 3 tracks at index 2: ONE_TRACK plays 2 again, ALL_TRACKS plays 0, and OFF
        // stops and ends the service.
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            next = currentIndex;
        }
        else if (next >= playlist.size()) {
            next = repeatMode == Playlist.RepeatMode.ALL_TRACKS ? 0 : -1;
        }

        if (next != -1) {
            play(next, 0);
        }
        else {
            releasePlayer();
            setState(PlayerState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            fail(getCurrentItem());
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    // **** Playlist hand-over ****

    /** Called by the playlist managers (on their worker thread) after a LOAD. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        postReloaded(playlist);
    }

    /** Called by the playlist managers (on their worker thread) after an EXPAND. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        postReloaded(playlist);
    }

    private static void postReloaded(final Playlist playlist) {
        // The managers call from a worker thread; posting to the main looper keeps playlist
        // changes on the main thread with the rest of the service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the post runs, so a service destroyed in between receives
                // nothing.
                AudioService service = instance;

                if (service != null && playlist != null) {
                    service.playlistReloaded(playlist);
                }
            }
        });
    }

    /**
     * A waiting PLAY takes the playlist it asked for. Otherwise a reloaded copy of the playlist
     * being played replaces it while no screen keeps it in step, provided it still holds the
     * track being played. A list with no tracks is ignored.
     */
    private void playlistReloaded(Playlist reloaded) {
        if (reloaded.size() == 0) {
            return;
        }

        if (pendingPlaylistId != null && pendingPlaylistId.equals(reloaded.id)) {
            int index = pendingTrack;
            int seekTo = pendingSeek;

            playlist = reloaded;
            // No screen has handed this playlist over, so a later reload may replace it.
            playlistActive = false;
            // play clears the pending fields.
            play(index, seekTo);
        }
        else if (!playlistActive && playlist != null && reloaded != playlist
                && TextUtils.equals(playlist.id, reloaded.id)) {
            int index = reloaded.getCurrentIndex();

            if (hasCurrentTrack()) {
                // The track is found by uri; if the reloaded list lacks it, the old playlist
                // stays.
                index = reloaded.indexOf(getCurrentItem().uri);

                if (index == -1) {
                    return;
                }

                reloaded.setCurrentIndex(index);
            }

            // The new copy takes over the player's state, as setState would have set it.
            reloaded.playerState = currentState;
            playlist = reloaded;
            currentIndex = index;
        }
    }

    private void awaitPlaylist(String playlistId, int index, int seekTo, String managerPrefix, String title,
                               PendingIntent loadIntent) {
        // Any earlier waiting PLAY and its receiver are dropped first, so at most one receiver is
        // ever registered.
        clearPendingPlay();

        pendingPlaylistId = playlistId;
        pendingTrack = index;
        pendingSeek = seekTo;

        // The expected title shows as now playing while the playlist loads.
        if (title != null) {
            setNowPlayingText(title);
        }

        // A load that fails ends the waiting PLAY with an error.
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");

            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPendingPlay();
                    broadcastError(getString(R.string.unable_to_load_playlist));
                }
            };
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }

        try {
            // The manager's load reaches playlistReloaded through onPlaylistLoaded, which starts
            // the waiting track.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException ex) {
            clearPendingPlay();
            broadcastError(getString(R.string.unable_to_load_playlist));
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrack = -1;

        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    // **** Broadcasts ****

    private void setState(PlayerState state) {
        currentState = state;

        if (playlist != null) {
            // The Playlist object is shared with the screens, so they read the state from it too.
            playlist.playerState = state;
        }

        // The cache's per-episode status follows; Preparing is skipped there.
        setCacheStatus(getCurrentItem(), state);

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // CURRENT_ITEM is never null; with no track, it is an empty AudioItem.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache keeps the player's state of each episode (the screens' status lines read it):
     * STREAMING or PLAYING (from the cached file), PAUSED, STOPPED.
     */
    private void setCacheStatus(AudioItem item, PlayerState state) {
        if (audioCacheService == null || item.uri.length() == 0 || state == PlayerState.Preparing) {
            return;
        }

        // Example: Playing from the cached file gives PLAYING, while Playing a remote uri gives
        // STREAMING.
        CacheItem.CacheState status = state == PlayerState.Paused ? CacheItem.CacheState.PAUSED
                : state == PlayerState.Stopped ? CacheItem.CacheState.STOPPED
                : playingFromCache ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;

        audioCacheService.setStatus(item.uri, status);
    }

    private void setNowPlayingText(String text) {
        // A null title shows the no-track text.
        nowPlayingText = text != null ? text : getString(R.string.no_track);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // **** Members the screens call ****

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist; its current index becomes the service's. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only the index moves here; the player keeps its track until the next PLAY, which is why
        // playerItem is held separately.
        currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
    }

    /**
     * A screen shows this playlist and keeps it in step (TRACK_INDEX of its PLAY refers to it), so a
     * copy reloaded by a playlist manager does not replace it. Cleared when the last screen unbinds.
     */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A null repeat mode counts as OFF.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null && playlist.playOrder != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return currentState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return currentState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return currentState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while a remote uri (not a cached file) is loaded. */
    public boolean isStreaming() {
        // (?i) makes the scheme check case-insensitive; a local path that is not from the cache
        // does not count as streaming.
        return mediaPlayer != null && !playingFromCache && source != null && source.matches("(?i)https?://.*");
    }

    public boolean isPlayingFromCache() {
        return mediaPlayer != null && playingFromCache;
    }

    /** True while a track is loaded in the player (preparing, playing or paused). */
    public boolean hasCurrentTrack() {
        return currentState != PlayerState.Stopped && playlist != null && playlist.isValidIndex(currentIndex);
    }

    /** Position in ms, -1 when nothing is prepared. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when nothing is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The new position is broadcast at once instead of waiting for the next tick.
            mediaPlayer.seekTo(position);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
        else {
            // When not yet prepared, the position is kept and applied in onPrepared.
            seekOnPrepare = position;
        }
    }

    /** The item at the service's current index, or AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;

        return item != null ? item : AudioItem.empty();
    }

    public PlayerState getPlayerState() {
        return currentState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
