/*
 * Runs a podcast episode list screen. It gets a playlist, shows it through EpisodeAdapter, and
 * sends play, pause, stop, download, delete, share and set-as-sound requests to an AudioService
 * and an AudioCacheService. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of it, so the cache service and receivers exist only between
 * those two calls. The playlist manager service loads or expands the playlist in the background,
 * and its broadcasts replace the shared playlist field and refresh the list. CacheStatusTask
 * passes over the playlist to bring cache records in line with files on storage and with the
 * player, then redraws the list.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own episode click and context menu listener; updateEpisodeList hands itself
 * to EpisodeAdapter for both roles. Context menu entries carry the action as group id and the
 * track index as item id, and onContextItemSelected decodes both.
 */
public class Podcast_1578523329_210517989f extends AndromoActivity
        implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * Background pass that brings cache records in line with storage and the player. A record
     * marked complete whose file is gone is reset, and a DOWNLOADED record becomes complete or
     * falls back to NONE. Queued items are resubmitted when a network is up, and stale PLAYING or
     * STREAMING marks become STOPPED. The boolean result tells onPostExecute whether to redraw.
     * startCacheStatusTask makes a fresh instance for each run, and onStop cancels the newest one.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Podcast_1578523329_210517989f.this.playlist;
            boolean changed = false;
            // onStop drops the field while this pass may still run, so the pass keeps its own
            // reference.
            AudioCacheService cacheService = Podcast_1578523329_210517989f.this.cacheService;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (currentPlaylist != null && cacheService != null) {
                // Storage and network availability are sampled once per pass, so a change that
                // happens mid-pass is only seen on the next run.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isAvailable();
                // There are two variants of the loop. With the audio service bound, the pass also
                // copies the player's state onto the current item. Without it, only whether each
                // cached file exists on disk is checked.
                if (Podcast_1578523329_210517989f.this.audioService != null) {
                    // The current item is looked up only when the service plays this same
                    // playlist; otherwise it is AudioItem.empty(). isCurrent is only ever acted on
                    // together with isServicePlaylist, so the empty item never drives a state
                    // change.
                    boolean isServicePlaylist = Podcast_1578523329_210517989f.this.playlist
                            .isSamePlaylist(Podcast_1578523329_210517989f.this.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist
                            ? Podcast_1578523329_210517989f.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast_1578523329_210517989f.this.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass between items rather than mid-update.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = Podcast_1578523329_210517989f.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items with a cache record go through file and queue
                            // reconciliation. Items without one can still receive a player state
                            // in the isServicePlaying block further down.
                            if (cacheService.isStored(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A complete record is downgraded to incomplete when storage is
                                // unmounted or its file no longer exists. A complete record with
                                // its file present is left as it is.
                                if (cacheItem.complete) {
                                    if (!(storageAvailable
                                            && Podcast_1578523329_210517989f.this.cachedFileExists(cacheItem.fileUri))) {
                                        cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable
                                            && Podcast_1578523329_210517989f.this.cachedFileExists(cacheItem.fileUri)) {
                                        cacheService.setComplete(uri, true);
                                    } else {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are resubmitted to the download queue when a
                                // network is available, but only remote items that are not live
                                // streams. Example: a queued local asset is never resubmitted.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        cacheService.queueDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state. A player that is neither playing nor paused
                            // hits continue, which leaves the mark and the changed flag untouched.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (Podcast_1578523329_210517989f.this.audioService.isPlaying()) {
                                    if (Podcast_1578523329_210517989f.this.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Podcast_1578523329_210517989f.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is reconciled, and continue
                    // skips the changed flag when a record needed no change. Example: a complete
                    // item whose file exists continues unchanged, while a complete item whose file
                    // is missing is set incomplete and marks changed.
                    int size = Podcast_1578523329_210517989f.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = Podcast_1578523329_210517989f.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isStored(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (storageAvailable
                                            && Podcast_1578523329_210517989f.this.cachedFileExists(cacheItem.fileUri)) {
                                        continue;
                                    }
                                    cacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable
                                            && Podcast_1578523329_210517989f.this.cachedFileExists(cacheItem.fileUri)) {
                                        cacheService.setComplete(uri, true);
                                    } else {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Cancellation needs no cleanup here; AsyncTask does not call onPostExecute for a
         * cancelled task.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast_1578523329_210517989f.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1578523329_210517989f.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. A loaded playlist is installed. A failed
     * load falls back to expanding from resources. An expanded playlist is installed and the
     * refresh indicator stops. An expansion error only stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoaded = "com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService stays true when the bound service has no playlist or plays this same
            // one. A service busy with another playlist is left alone, and a missing service
            // cannot be updated.
            if (isLoaded) {
                if (Podcast_1578523329_210517989f.this.audioService == null
                        || Podcast_1578523329_210517989f.this.audioService.getPlaylist() != null
                        && !Podcast_1578523329_210517989f.this.audioService.getPlaylist()
                        .isSamePlaylist(Podcast_1578523329_210517989f.this.playlist)) {
                    updateService = false;
                }
                // Repeat mode is taken from preferences and play order from getPlayOrder,
                // overriding whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = Podcast_1578523329_210517989f.this.getPlayOrder();
                // The manager publishes its result in a static slot. A null there means there is
                // nothing to install, and the current playlist stays.
                Playlist loadedPlaylist = Podcast_1578523329_210517989f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1578523329_210517989f.this.playlist = loadedPlaylist;
                    Podcast_1578523329_210517989f.this.playlist.repeatMode = repeatMode;
                    Podcast_1578523329_210517989f.this.playlist.playOrder = playOrder;
                    // syncServicePlaylist runs before updateEpisodeList, so the new playlist
                    // already carries the service's current index and player state when the
                    // adapter draws it.
                    Podcast_1578523329_210517989f.this.syncServicePlaylist(Podcast_1578523329_210517989f.this.playlist);
                    Podcast_1578523329_210517989f.this.updateEpisodeList();
                    // The load path writes the installed playlist back through a SAVE request. The
                    // expand path below skips this because expandPlaylist already asked the
                    // manager to save after expanding.
                    Podcast_1578523329_210517989f.this.savePlaylist();
                    if (updateService) {
                        Podcast_1578523329_210517989f.this.audioService.setPlaylist(Podcast_1578523329_210517989f.this.playlist);
                        Podcast_1578523329_210517989f.this.audioService.playerType = 2;
                    }
                    hasPlaylistSelector();
                    hasPlayerControls();
                    isCacheEnabled();
                    // Rebuilding the options menu lets onPrepareOptionsMenu recompute whether
                    // goto_current_track is visible for the new playlist.
                    Podcast_1578523329_210517989f.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            // If the saved playlist file could not be loaded, the screen rebuilds the playlist by
            // expansion from its bundled resource arrays.
            if ("com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Podcast_1578523329_210517989f.this.expandPlaylist();
                return;
            }
            if ("com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Podcast_1578523329_210517989f.this.audioService == null
                        || Podcast_1578523329_210517989f.this.audioService.getPlaylist() != null
                        && !Podcast_1578523329_210517989f.this.audioService.getPlaylist()
                        .isSamePlaylist(Podcast_1578523329_210517989f.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = Podcast_1578523329_210517989f.this.getPlayOrder();
                Playlist loadedPlaylist = Podcast_1578523329_210517989f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1578523329_210517989f.this.playlist = loadedPlaylist;
                    Podcast_1578523329_210517989f.this.playlist.repeatMode = repeatMode;
                    Podcast_1578523329_210517989f.this.playlist.playOrder = playOrder;
                    Podcast_1578523329_210517989f.this.syncServicePlaylist(Podcast_1578523329_210517989f.this.playlist);
                    Podcast_1578523329_210517989f.this.updateEpisodeList();
                    if (updateService) {
                        Podcast_1578523329_210517989f.this.audioService.setPlaylist(Podcast_1578523329_210517989f.this.playlist);
                        Podcast_1578523329_210517989f.this.audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    Podcast_1578523329_210517989f.this.supportInvalidateOptionsMenu();
                }
                // The refresh indicator is stopped whether or not a playlist arrived, so an
                // expansion that yields nothing does not leave it spinning.
                Podcast_1578523329_210517989f.this.hideRefreshing();
                return;
            }
            if (!"com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds an enum name. valueOf throws IllegalArgumentException for
                // a name that is not a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect: it stops the indicator that expandPlaylist started.
                String status = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Podcast_1578523329_210517989f.this.hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valtavio.BibleNIVStudyFree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valtavio.BibleNIVStudyFree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles cache service broadcasts. Status changes redraw the list, and deletions of this
     * playlist's items show a toast. A LOADED broadcast for one of this screen's two cache files
     * starts a reconciliation pass, and errors that carry a message are toasted. Any broadcast
     * first calls isCacheEnabled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // recyclerView is set in onCreate, which runs before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = Podcast_1578523329_210517989f.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                    // The toast shows only for deleted files that belong to this playlist;
                    // indexOf returns -1 for others.
                    if (uri != null && uri.length() > 0 && Podcast_1578523329_210517989f.this.playlist != null
                            && Podcast_1578523329_210517989f.this.playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast_1578523329_210517989f.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED".equals(action)) {
                    // Only the shared cache file selected by switchToFile and this screen's own
                    // file loaded by preload trigger a pass. Files loaded for other screens are
                    // ignored.
                    String filename = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME");
                    if (filename != null && (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast_1578523329_210517989f_cache.dat"))) {
                        Podcast_1578523329_210517989f.this.startCacheStatusTask();
                        RecyclerView.Adapter adapter = Podcast_1578523329_210517989f.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR".equals(action)) {
                    // An error is toasted only when its message is present and not empty.
                    String errorMessage = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast_1578523329_210517989f.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && Podcast_1578523329_210517989f.this.playlist != null) {
                Podcast_1578523329_210517989f.this.playlist.indexOf(uri);
            }
        }
    }

    /**
     * Handles player broadcasts, but only while the service plays this screen's playlist. This
     * keeps another playlist's state and progress out of this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast_1578523329_210517989f.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.STATE");
                intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 0);
                // A state change can move play marks on any row, so the whole list is redrawn.
                RecyclerView.Adapter adapter = Podcast_1578523329_210517989f.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in milliseconds and defaults to 0. It moves the seek bar
                // and the time label together.
                if (Podcast_1578523329_210517989f.this.seekBar != null) {
                    int position = intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_POSITION", 0);
                    Podcast_1578523329_210517989f.this.seekBar.setProgress(position);
                    Podcast_1578523329_210517989f.this.setCurrentTimeText(formatTime(position));
                    return;
                }
                hasPlayerControls();
                return;
            }
            if ("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                return;
            }
            if (!"com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valtavio.BibleNIVStudyFree.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title through setStatusText, which also
                // stores it so it survives recreation.
                String errorMessage = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast_1578523329_210517989f.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Gates the download entries in the context menu. The static initializer sets it to true.
     */
    private static boolean downloadOptionsEnabled;
    private static AndromoActivity.ActivityNavigator parentNavigator;
    /**
     * Last text passed to setStatusText. It is saved in onSaveInstanceState and shown again in
     * onCreate after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound is set once the cache service connects, and cacheBindRequested is set as soon as
     * the bind is issued. onStart checks both to avoid a second bind, and onStop unbinds if either
     * is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog reapplies it through a posted scroll.
     */
    int trackInfoScrollY;
    /**
     * The dialog 2 text fields. setTrackInfo and the tag listener fill them, onPrepareDialog shows
     * or hides a section for each, and the saved state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. Non-null means a fetch is pending. It is saved so
     * that a recreated activity reopens the flow for the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader, kept so that cancelling dialog 3 or onDestroy can cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * The last live stream uri for which metadata came back null, or "" after a successful fetch.
     * The metadata listener writes it, and the UI thread reads it; the field is volatile.
     */
    volatile String lastUrlWithoutMetadata;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * between loading or expanding and building in place, and whether onRestart and onStop talk to
     * the manager.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the service and playlist are both ready. updateEpisodeList
     * and onServiceConnected each clear it after one attempt.
     */
    private boolean autoPlayOnConnect;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null when the menu is not built yet or has no refresh entry,
     * and in that case showRefreshing only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh has been asked for before its menu item existed. onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshing;
    /**
     * Whether the refresh entry stays in the options menu. It is set for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It is replaced by the service's instance on connect and by
     * the manager's result on load, so code that keeps an older reference may act on a list the
     * screen no longer uses.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Index of this screen among the app's activities, found lazily in onCreate. ShareHelper uses
     * it to name the screen in share text.
     */
    int podcastId = -1;
    /**
     * A set-as-sound request held across a permission dialog or the system settings screen. -1 in
     * both fields means none is pending. Request types 1, 2 and 3 become sound types 1, 2 and 4.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM in the constructor and is reread from preferences on every onStart.
     */
    private PlayMode playbackMode;
    /**
     * One toast reused by setRepeatMode, so quick taps replace the text rather than queueing
     * several toasts.
     */
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int savedSeekOffset = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * When true, the context menu offers share, and group 4 acts on it.
     */
    private boolean shareContextItem = true;
    private boolean showShareOption = true;
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it may touch views and dialogs.
     */
    private final Handler handler;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1. It is played once the service and playlist
     * are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceReference, and get() yields the running
            // service instance.
            Podcast_1578523329_210517989f.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast_1578523329_210517989f.this.serviceBound = true;
            hasPlayerControls();
            if (Podcast_1578523329_210517989f.this.playlist != null && Podcast_1578523329_210517989f.this.audioService != null) {
                Playlist servicePlaylist = Podcast_1578523329_210517989f.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast_1578523329_210517989f.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast_1578523329_210517989f.this.playlist = servicePlaylist;
                        Podcast_1578523329_210517989f.this.audioService.playerType = 2;
                        Podcast_1578523329_210517989f.this.audioService.setPlaylistActive(isCacheEnabled());
                        isCacheEnabled();
                        EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1578523329_210517989f.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast_1578523329_210517989f.this.audioService.setPlaylist(Podcast_1578523329_210517989f.this.playlist);
                    Podcast_1578523329_210517989f.this.audioService.playerType = 2;
                    Podcast_1578523329_210517989f.this.audioService.setPlaylistActive(isCacheEnabled());
                }
                isCacheEnabled();
                Podcast_1578523329_210517989f.this.startCacheStatusTask();
                // A requested track wins over autoPlayOnConnect. Both flags are cleared so
                // playback starts only once per connection.
                if (Podcast_1578523329_210517989f.this.autoPlayTrack >= 0) {
                    Podcast_1578523329_210517989f.this.playTrack(Podcast_1578523329_210517989f.this.autoPlayTrack);
                    Podcast_1578523329_210517989f.this.autoPlayTrack = -1;
                    Podcast_1578523329_210517989f.this.autoPlayOnConnect = false;
                } else if (Podcast_1578523329_210517989f.this.autoPlayOnConnect) {
                    Podcast_1578523329_210517989f.this.playTrack(0);
                    Podcast_1578523329_210517989f.this.autoPlayOnConnect = false;
                }
            }
            Podcast_1578523329_210517989f.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast_1578523329_210517989f.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast_1578523329_210517989f.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast_1578523329_210517989f.this.cacheBound = true;
            Podcast_1578523329_210517989f.this.cacheService.switchToFile("audio_cache.dat");
            Podcast_1578523329_210517989f.this.cacheService.preload("Podcast_1578523329_210517989f_cache.dat");
            isCacheEnabled();
            // A service already playing this playlist is marked active now that cache data is
            // available.
            if (Podcast_1578523329_210517989f.this.audioService != null && Podcast_1578523329_210517989f.this.playlist != null
                    && Podcast_1578523329_210517989f.this.playlist
                    .isSamePlaylist(Podcast_1578523329_210517989f.this.audioService.getPlaylist())) {
                Podcast_1578523329_210517989f.this.audioService.setPlaylistActive(true);
            }
            // The adapter gets the cache so each row can show its download state, and the
            // following pass reconciles those states.
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1578523329_210517989f.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(Podcast_1578523329_210517989f.this.cacheService);
            }
            Podcast_1578523329_210517989f.this.startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service detaches it from the adapter, so rows stop reading a cache
            // that is gone.
            Podcast_1578523329_210517989f.this.cacheBound = false;
            Podcast_1578523329_210517989f.this.cacheSource = null;
            isCacheEnabled();
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1578523329_210517989f.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache((AudioCacheApi) null);
            }
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. timeVisible holds the
     * state for the next tick.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1578523329_210517989f.this.currentTimeView != null) {
                Podcast_1578523329_210517989f.this.currentTimeView
                        .setVisibility((Podcast_1578523329_210517989f.this.timeVisible) ? View.VISIBLE : View.INVISIBLE);
                Podcast_1578523329_210517989f.this.timeVisible = !Podcast_1578523329_210517989f.this.timeVisible;
            }
        }
    });
    /**
     * Polls the service position about once a second. The runnable reposts itself through the seek
     * bar only while isPlaying, so the polling stops on its own when playback pauses or ends. A
     * position of -1 shows 0:00. Without a seek bar it only calls hasPlayerControls.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1578523329_210517989f.this.audioService != null) {
                if (Podcast_1578523329_210517989f.this.seekBar != null) {
                    int position = Podcast_1578523329_210517989f.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Podcast_1578523329_210517989f.this.seekBar.setProgress(position);
                        Podcast_1578523329_210517989f.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Podcast_1578523329_210517989f.this.seekBar.setProgress(position);
                        Podcast_1578523329_210517989f.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast_1578523329_210517989f.this.audioService.isPlaying()) {
                        Podcast_1578523329_210517989f.this.seekBar.postDelayed(Podcast_1578523329_210517989f.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * Starts in STREAM mode until onStart reads the play mode preference.
     */
    public Podcast_1578523329_210517989f() {
        super();
        this.playbackMode = PlayMode.STREAM;
        this.handler = new Handler();
    }

    static {
        Podcast_1578523329_210517989f.downloadOptionsEnabled = true;
        Podcast_1578523329_210517989f.parentNavigator = new AndromoActivity.ActivityNavigator();
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent so that another component can start
     * playback later, for example the cache service after a download. PendingIntents with equal
     * intents and request codes are reused regardless of extras, so callers pass a fresh code from
     * RequestCodes.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
            int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent that carries what the audio service needs without this screen: track
     * index, player type, playlist id, the manager's action prefix, an optional title, and a
     * pending intent for the manager's load request on this playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1578523329_210517989f_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1578523329_210517989f_PlaylistManager.createLoadIntent(context,
                "Podcast_1578523329_210517989f_playlist.json");
        intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text in the listening_to format from an item. Example: title T, artist A, no
     * album, a date D gives "T (A, D formatted) uri". A bare title gives "T uri". With no title
     * only the uri is used. A null item yields the format with an empty label.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // The parenthesised part appears only when at least one detail exists, and it
                // joins the present fields with ", " in artist, album, date order.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details
                                    + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), 524304);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), 524304);
                        }
                    }
                    title = details + ")";
                }
                // The item's uri always follows the title after one space.
                label = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Records the request, then runs it or asks for WRITE_EXTERNAL_STORAGE. A result other than 0
     * (PERMISSION_GRANTED) means it is not granted. When the system wants a rationale, a dialog
     * explains first, and OK requests the permission using requestType as the request code so
     * onRequestPermissionsResult can finish it. Cancel, other buttons or dismissal clear the
     * request.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // which is -2 for the negative button and -1 for the positive one,
                                // the DialogInterface button constants.
                                switch (which) {
                                    case -2:
                                        Podcast_1578523329_210517989f.this.pendingRequestType = -1;
                                        Podcast_1578523329_210517989f.this.pendingTrackIndex = -1;
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Podcast_1578523329_210517989f.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Podcast_1578523329_210517989f.this.pendingRequestType);
                                        return;
                                    default:
                                        Podcast_1578523329_210517989f.this.pendingRequestType = -1;
                                        Podcast_1578523329_210517989f.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast_1578523329_210517989f.this.pendingRequestType = -1;
                                Podcast_1578523329_210517989f.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // With the permission held, request types 1 and 2 pass through as sound types, and 3
        // becomes 4, the alarm type in getSoundTypeName. The pending fields are cleared whatever
        // happened.
        switch (requestType) {
            case 1:
                this.setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                this.setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                this.setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Starts the manager's LOAD action on this screen's playlist file with a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.action.LOAD",
                null, this, Podcast_1578523329_210517989f_PlaylistManager.class);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILENAME",
                "Podcast_1578523329_210517989f_playlist.json");
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Loader results are posted to the handler, so the dialog swap runs on the main thread. The
     * progress dialog 3 goes, the fields are filled, the scroll resets to the top, and dialog 2
     * opens. The loader and pending item are cleared at once, so a new request can start.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.trackInfoLoader = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast_1578523329_210517989f.this.removeDialog(3);
                    Podcast_1578523329_210517989f.this.setTrackInfo(item, metadata);
                    Podcast_1578523329_210517989f.this.trackInfoScrollY = 0;
                    Podcast_1578523329_210517989f.this.showingTrackInfo = true;
                    Podcast_1578523329_210517989f.this.showDialog(2);
                    Podcast_1578523329_210517989f.this.differsFromLastUrlWithoutMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item, adding stream status lines when real metadata is
     * given. With a song title, the dialog title becomes the item title, a blank line, then the
     * song title. Artist, album and year reset to empty so values from an earlier track disappear.
     * The tag listener sets them after calling this.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private static boolean hasPlayerControls() {
        return false;
    }

    /**
     * Resolves the record's file uri to a path through the cache service and checks that path on
     * disk. The result is false without a service or with a null or empty path.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null url that differs from lastUrlWithoutMetadata, also when that field is
     * null.
     */
    private boolean differsFromLastUrlWithoutMetadata(String url) {
        return url != null && !url.equals(this.lastUrlWithoutMetadata);
    }

    /**
     * position is in milliseconds, matching the service's getCurrentPosition and the
     * POSITION_CHANGED extra.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Explains why WRITE_SETTINGS is needed, and on OK opens the system screen for this package
     * with request code 50. onActivityResult then resumes the pending request if the permission
     * was granted. Cancel, other buttons or dismissal drop the request.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Podcast_1578523329_210517989f.this.pendingRequestType = -1;
                                Podcast_1578523329_210517989f.this.pendingTrackIndex = -1;
                                return;
                            case -1: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.valtavio.BibleNIVStudyFree"));
                                Podcast_1578523329_210517989f.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                Podcast_1578523329_210517989f.this.pendingRequestType = -1;
                                Podcast_1578523329_210517989f.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1578523329_210517989f.this.pendingRequestType = -1;
                        Podcast_1578523329_210517989f.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // If the service's playlist already matches the screen's, no index is remapped. A
                // service holding another playlist keeps it, because the method returns before
                // setPlaylist. For the same playlist, the service's index is trusted only if it
                // points at the track the service holds; otherwise that track is searched in the
                // new list, first as an item, then by uri.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 now holds item X, but the service plays Y
                    // after a refresh reordered the list. Y is found at 5 in the new list, so the
                    // new playlist's current index becomes 5.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, which onCreateContextMenu
                // reads through playlist.playerState.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The title view is looked up lazily, because playTrack and onStop clear the cached reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Sets the current index, then starts the service with a PLAY intent for that track. Playback
     * resumes from the position the cache keeps for the uri when that value is 0 or more. Nothing
     * is sent without a service or an adapter item at the index. If the service is not bound yet,
     * the same intent also binds it.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            // The service receives this playlist and is marked active before the PLAY intent, so
            // the index in the intent refers to this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaylistActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                int savedPosition = this.cacheService.getDownloadProgress(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", savedPosition);
                }
            }
            this.startService(intent);
            // Dropping the title view makes the next setStatusText look it up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks a track and hands it to SetRingtoneService. It needs mounted storage, a playlist, a
     * valid index and an item that is not a live stream. Ringtones also need a phone radio. Each
     * failure shows a toast, several of which name the sound type. soundType must be 1, 2 or 4,
     * because getSoundTypeName throws for anything else.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones (type 1) require a phone. hasPhoneRadio is also true when
                    // no TelephonyManager is available.
                    if (!this.hasPhoneRadio() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /** The mode setRepeatMode stored last, or the default while none is stored. */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // The stored value is an enum name. valueOf throws IllegalArgumentException for a name
        // that is not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.valtavio.BibleNIVStudyFree.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", getDefaultRepeatMode().name()));
    }

    /**
     * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound. Any other value throws,
     * including request type 3, which callers turn into 4 before calling.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static boolean hasPlaylistSelector() {
        return false;
    }

    private static String getEventKey() {
        // Lower-cases the literal and appends "_event", giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built with only this screen's id, order, repeat mode and episode
     * activity as the manager's current playlist. It then asks the manager to expand it from the
     * four resource arrays and save it to the playlist file. Publishing comes first, so the
     * manager finds it when it handles the intent. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast_1578523329_210517989f_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1578523329_210517989f/podcast_playlist_1";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playOrder = this.getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f_Episode";
        Podcast_1578523329_210517989f_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1578523329_210517989f_track_files);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1578523329_210517989f_track_titles);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1578523329_210517989f_track_descriptions);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1578523329_210517989f_track_types);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILENAME",
                "Podcast_1578523329_210517989f_playlist.json");
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshing();
    }

    /**
     * Creates the adapter on first use, and afterwards only swaps in the playlist and the cache.
     * It then restores the saved scroll position. With the service bound, a pending autoplay
     * starts only when the service is stopped, or paused on another playlist, so a track already
     * playing here is not restarted. Both autoplay flags are cleared after one attempt.
     */
    private void updateEpisodeList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new EpisodeAdapter(this, this, this, this.playlist, this.cacheService,
                    R.layout.podcast_list_row_podcast_1578523329_210517989f));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setAudioCache(this.cacheService);
                }
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnConnect) {
                    return;
                }
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnConnect = false;
        }
    }

    /**
     * The order stamped on every playlist this screen builds or loads. It is SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.playOrder;
            } else if (this.audioService != null) {
                playOrder = this.audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Reads the listIndex written by saveScrollPosition from this activity's private preferences,
     * using 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, plus the playlist's player state and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this same playlist, whatever its player state. Callers use
     * it to decide whether prev, next and player broadcasts concern this screen.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install time, so only newer systems check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new pass without cancelling a running one. The field then tracks only the
     * newest pass, and that is the one onStop cancels.
     */
    private void startCacheStatusTask() {
        this.cacheStatusTask = this.new CacheStatusTask();
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * A device without a phone radio returns false,
     * while a missing TelephonyManager counts as true.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Environment reports "mounted" only for readable and writable media, so read-only media
     * counts as unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when its menu item exists. Otherwise it records refreshing
     * as true, so onCreateOptionsMenu starts the indicator once the menu is built.
     */
    private void showRefreshing() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshing = pending;
    }

    private void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshing = false;
    }

    /**
     * Publishes this playlist as the manager's current one before starting SAVE, so the service
     * writes this instance to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.action.SAVE", null, this, Podcast_1578523329_210517989f_PlaylistManager.class);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILENAME", "Podcast_1578523329_210517989f_playlist.json");
        Podcast_1578523329_210517989f_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indexes are ignored. With FLAG_ACTIVITY_CLEAR_TOP, an episode
     * screen already in the task is reused. The playlist is shared through the manager so the
     * episode screen sees this instance, and the launch waits for AdLoader.
     */
    @Override
    public final void openEpisode(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1578523329_210517989f_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1578523329_210517989f_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                boolean isCurrent = true;
                // This branch covers remote items that are not stream-only and not yet available
                // in the cache. Local, stream-only and cached items use the else branch.
                if (item != null && item.isRemote() && !item.isStreamOnly() && !this.cacheService.isAvailable(item.uri)) {
                    if (downloadOptionsEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheState state;
                        boolean canDownload;
                        // canDownload excludes QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. A
                        // STREAMING item still gets the plain download entry, but not
                        // download-and-play.
                        if (this.cacheService != null && (state = this.cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    if (this.cacheService != null && this.cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = item.uri;
                    CacheItem.CacheState streamState;
                    boolean canStream;
                    // canStream excludes STREAMING, DOWNLOADING, DOWNLOADED and PLAYING. Example:
                    // a QUEUED item is offered stream but no download entries.
                    if (this.cacheService != null && (streamState = this.cacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent holds only when the service plays this playlist and trackIndex is
                    // its current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(trackIndex)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind apply to the current track while it plays or is paused, and
                    // rewind needs a position past 0. Any other track gets rewind when the cache
                    // keeps a saved position above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getDownloadProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(trackIndex)) {
                        isCurrent = false;
                    }
                    // Here the player state is read from playlist.playerState, not from the
                    // service.
                    AudioService.PlayerState playerState = this.playlist.playerState;
                    // Play shows unless this is the current track and it is playing. Pause shows
                    // while the track is playing or Preparing, and stop shows in any state but
                    // Stopped.
                    if (!isCurrent || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playerState == AudioService.PlayerState.Playing
                                || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getDownloadProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose file is available in the cache.
                    if (item != null && this.cacheService.isAvailable(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareContextItem) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1578523329_210517989f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.canNavigateToParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service first, replacing any other playlist
                    // it held. It resumes at the current index, or at 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (this.getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                        this.getString(R.string.audio_shuffle_is_on);
                        return;
                    }
                    this.getString(R.string.audio_shuffle_is_off);
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // A missing playlist counts as OFF, so the cycle goes OFF, ONE_TRACK,
                    // ALL_TRACKS, OFF. The first tap without a playlist sets ONE_TRACK.
                    Playlist.RepeatMode currentMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE,
     * where getSavedRepeatMode reads it when a playlist is installed. The message appears in the
     * reused toast. A null or empty message shows nothing, which is what the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.valtavio.BibleNIVStudyFree.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The item id carries the track index set in onCreateContextMenu. -1 means the entry did not
     * come from that menu, and it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 starts the track info flow. The item is parked in pendingTrackItem and progress
        // dialog 3 is shown, and onPrepareDialog picks and starts the loader.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingTrackItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm when that option is
            // enabled. WRITE_SETTINGS is checked first, and then the storage permission in
            // setSoundWithPermission. Each step can defer the request through a dialog.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareContextItem) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String label = this.formatTrackLabel(selected);
                            // When the item label is empty, the shared text names the screen
                            // instead.
                            String shareText = label.length() == 0
                                    ? getString(R.string.listening_to, ShareHelper.getActivityName(this, this.podcastId))
                                    : label;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play. A fresh request code keeps this play PendingIntent apart from
                // earlier ones. With the cache bound, the download starts directly; otherwise an
                // intent starts AudioCacheService with the autoplay extras. Local items and live
                // streams are ignored.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, selected.title,
                                requestCode);
                        if (playIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(selected.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // This path is reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Download only. The item is queued through the bound service, or sent to
                // AudioCacheService as a DOWNLOAD intent with autoplay off while unbound.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.queueDownload(selected.uri, false);
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Stream and play share one path, playTrack.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on this playlist's current track in the service. A
                // request for any other track does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setPlaylistActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setPlaylistActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // For the current track, rewind seeks the service to 0 and clears the position the
                // cache keeps for that uri. For other tracks only that saved position is cleared,
                // because playTrack would otherwise pass it as SEEK_TO.
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setPlaylistActive(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setDownloadProgress(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setDownloadProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete goes to the bound cache service, or as a DELETE intent to
                // AudioCacheService while unbound. The DELETED broadcast then shows the toast.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteCachedFile(selected.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every decoded group reports the item as handled, even when a guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores dialog and refresh state, reads the autoplay track, then gets a playlist. If
        // the manager is already loading or expanding, the receiver will deliver the result.
        // Otherwise an expandable playlist is loaded from file, with expansion as the receiver's
        // fallback, and a fixed one is built directly from the resource arrays.
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1578523329_210517989f_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.podcastId == -1) {
            this.podcastId = ShareHelper.getActivityIndex(this);
        }
        boolean wasShowingInfo;
        if (savedInstanceState != null) {
            wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingInfo;
            // LastBad7Html is the saved-state key for lastUrlWithoutMetadata.
            this.lastUrlWithoutMetadata = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing info, so the load below uses a maximum age of
            // 0.
            if (this.pendingTrackItem != null) {
                wasShowingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnConnect = false;
        if (!Podcast_1578523329_210517989f_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578523329_210517989f_track_types,
                    R.array.Podcast_1578523329_210517989f_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // With the info dialog open or its fetch pending, the maximum age is 0; otherwise
                // it is 86400000 ms, one day.
                this.loadPlaylist(!this.showingTrackInfo && !wasShowingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1578523329_210517989f/podcast_playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Podcast_1578523329_210517989f_track_files,
                        R.array.Podcast_1578523329_210517989f_track_titles,
                        R.array.Podcast_1578523329_210517989f_track_descriptions,
                        R.array.Podcast_1578523329_210517989f_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.playOrder = this.getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = "com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f_Episode";
                this.playlist = trackBuilder.build();
                this.updateEpisodeList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out here. After
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1578523329_210517989f_track_types,
                        R.array.Podcast_1578523329_210517989f_track_files);
            }
            // An expansion still running from before recreation restarts the indicator, which the
            // PLAYLIST_EXPANDED broadcast later stops.
            if (Podcast_1578523329_210517989f_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Podcast_1578523329_210517989f.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Podcast_1578523329_210517989f.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast_1578523329_210517989f.this.trackInfoLoader != null) {
                            Podcast_1578523329_210517989f.this.trackInfoLoader.cancel(true);
                            Podcast_1578523329_210517989f.this.trackInfoLoader = null;
                            Podcast_1578523329_210517989f.this.pendingTrackItem = null;
                            Podcast_1578523329_210517989f.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                this.showRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the track the service is playing from this
                // playlist, reusing an episode screen already in the task. Otherwise a toast says
                // there is no current track. Both cases count as handled.
                if (this.playlist != null && this.audioService != null) {
                    boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isServicePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1578523329_210517989f_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1578523329_210517989f_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateEpisodeList restores it after the
                // expanded playlist arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist. Without one they are passed to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Prefers the service's now-playing text, unless it equals the no_track string,
                // followed by a space and the current uri. Without a current track in the service,
                // the playlist's current item is labelled. With neither, the screen name is
                // shared.
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatTrackLabel(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ShareHelper.getActivityName(this, this.podcastId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries are not handled here and go to the superclass.
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // The scroll position and player state are saved on every pause, so they are written
        // before the activity can be killed.
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each section (artist, album, year, stream status, description) has a
        // heading, a divider and a text view. A section shows only when its field is non-empty,
        // missing views are skipped, and an empty title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted, so it runs after the description text has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast_1578523329_210517989f.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 picks a loader by item type. Live streams query stream metadata unless the
            // uri equals lastUrlWithoutMetadata. Assets read tags from the bundled file. The rest
            // reads them from the remote uri. With no pending item, the progress dialog is removed
            // again.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (this.differsFromLastUrlWithoutMetadata(item.uri)) {
                        // pendingTrackItem is set again because showTrackInfo and the listeners
                        // clear it when they finish.
                        this.pendingTrackItem = item;
                        MetadataTask.Listener shoutcastListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                // A station that gave no metadata is not asked again.
                                Podcast_1578523329_210517989f.this.lastUrlWithoutMetadata = metadata == null ? item.uri : "";
                                Podcast_1578523329_210517989f.this.showTrackInfo(item, metadata);
                            }
                        };
                        // The task is kept in trackInfoLoader, so cancelling dialog 3 or onDestroy
                        // can stop it.
                        MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                        this.trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Stream info is shown without metadata when the uri is null or equals
                    // lastUrlWithoutMetadata.
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // The asset and remote loaders share this listener. On success it posts to the
                // main thread: the progress dialog goes and the item's base fields are set. A
                // non-empty tag title then replaces the item title, and album, artist and year are
                // taken as given, even if null.
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist,
                            final String year) {
                        Podcast_1578523329_210517989f.this.trackInfoLoader = null;
                        Podcast_1578523329_210517989f.this.pendingTrackItem = null;
                        if (Podcast_1578523329_210517989f.this.handler != null) {
                            Podcast_1578523329_210517989f.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1578523329_210517989f.this.removeDialog(3);
                                    Podcast_1578523329_210517989f.this.setTrackInfo(item, null);
                                    if (title != null && title.length() > 0) {
                                        Podcast_1578523329_210517989f.this.trackInfoTitle = title;
                                    }
                                    Podcast_1578523329_210517989f.this.trackInfoAlbum = album;
                                    Podcast_1578523329_210517989f.this.trackInfoArtist = artist;
                                    Podcast_1578523329_210517989f.this.trackInfoYear = year;
                                    Podcast_1578523329_210517989f.this.trackInfoScrollY = 0;
                                    Podcast_1578523329_210517989f.this.showingTrackInfo = true;
                                    Podcast_1578523329_210517989f.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError() {
                        // The tags could not be read: the progress dialog goes and a toast says so.
                        Podcast_1578523329_210517989f.this.trackInfoLoader = null;
                        Podcast_1578523329_210517989f.this.pendingTrackItem = null;
                        Podcast_1578523329_210517989f.this.removeDialog(3);
                        Toast.makeText(Podcast_1578523329_210517989f.this, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.trackInfoLoader = assetTask;
                    try {
                        String uri = item.uri;
                        // A dialog restored after rotation may come before the playlist is loaded.
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
                        // empty folder uses the uri alone.
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still shows the dialog, with only the
                        // item's own fields.
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1578523329_210517989f.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets have their tags read from the remote
                // uri.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tagListener);
                this.trackInfoLoader = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast_1578523329_210517989f.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays this playlist and it has a
        // current index. onOptionsItemSelected applies the same test.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            Playlist currentPlaylist = this.playlist;
            boolean visible = false;
            if (currentPlaylist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isServicePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, the manager's last status decides what happens. EXPANDED
        // reruns expansion, and SAVED reloads with a one-day maximum age. Any other status leaves
        // the playlist as it is.
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Podcast_1578523329_210517989f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores. The dialog's scroll offset is read from the live view only
        // while the info dialog is open. Otherwise the key is absent, and onCreate falls back to
        // 0.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastUrlWithoutMetadata);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service with a START intent, and starts and binds the cache service,
        // each only when neither bound nor requested. When the cache is already bound, its two
        // files are reselected. The four receivers are then registered once each with the local
        // broadcast manager, and onStop unregisters and nulls them.
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds it,
            // until it is stopped. BIND_IMPORTANT raises its priority while this screen is bound.
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.switchToFile("audio_cache.dat");
            this.cacheService.preload("Podcast_1578523329_210517989f_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcast.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavio.BibleNIVStudyFree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valtavio.BibleNIVStudyFree.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1578523329_210517989f_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // A bind that has not connected yet is still registered with the system, so it is unbound
        // too when only requested.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        if (episodeAdapter != null) {
            episodeAdapter.setAudioCache((AudioCacheApi) null);
        }
        // requestSave runs before cacheService is set to null, so it receives the bound instance.
        AudioCacheService.requestSave(this, this.cacheService);
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped, so setStatusText and setCurrentTimeText look them up again
        // after a restart.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 is ignored, and the previous toolbar color is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
