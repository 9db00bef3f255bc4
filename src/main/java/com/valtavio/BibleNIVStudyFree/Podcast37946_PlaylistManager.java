/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Callers start it with action
 * intents, such as the one from createLoadIntent, and onHandleIntent dispatches on the action. A
 * load goes through Playlist.PlaylistLoader. An expand builds a new playlist from string-array
 * resources through Playlist.PlaylistExpander and can then save it. The latest playlist sits in a
 * static field that other code reaches through getCurrentPlaylist and setCurrentPlaylist. Every
 * status change is also written to private shared preferences, so the static is-checks can read
 * progress from any context. A cancel intent is caught in onStartCommand on the main thread while
 * the worker may still be busy, and it flags the running loader or expander.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Podcast37946_PlaylistManager extends IntentService {
    /**
     * Name of the shared-preferences file for the persisted status and the stem of every action
     * and broadcast name; extras are built on ACTION_PREFIX_PACKAGE instead, so the two stems must
     * not be mixed up when matching intents.
     */
    private static final String ACTION_PREFIX = "com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager";
    private static final String ACTION_PREFIX_PACKAGE =
        "com.valtavio.BibleNIVStudyFree.PlaylistManager.";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * FILENAME is read from requests and echoed in results, while STATUS and PLAYLIST_ID are only
     * put on result broadcasts.
     */
    private static final String EXTRA_FILENAME = ACTION_PREFIX_PACKAGE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX_PACKAGE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX_PACKAGE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = ACTION_PREFIX_PACKAGE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX_PACKAGE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX_PACKAGE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX_PACKAGE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX_PACKAGE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = ACTION_PREFIX_PACKAGE + "extra.STATUS";

    /**
     * Result broadcasts go out through LocalBroadcastManager, so only receivers in this process
     * get them, and each carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once a cancel intent sets this, nothing in this class clears it, so later load and expand
     * requests handled by the same service instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Process-wide playlist replaced after a successful load or expand and read by the expand and
     * save actions.
     */
    private static Playlist currentPlaylist;

    public Podcast37946_PlaylistManager() {
        super("Podcast37946_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
     * without that extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Load a playlist from the filesystem
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on every path except a fresh, successful read; status ends as STALE, FRESH,
        // NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader reports cancelled or failed
        // without throwing.
        Playlist playlist = null;

        // Keep the loader as a field so we can cancel this long running operation
        Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
        this.playlistLoader = playlistLoader;
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // Check to see if the loaded playlist is old
                    long age = now - playlistLoader.timestamp;

                    // Data with a negative age or older than maxAgeMillisecs is stale
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Example: with maxAgeMillisecs 86,400,000 (one day) and a timestamp
                        // 90,000,000 ms before now, age exceeds the limit, so STALE is set and
                        // null returned; a timestamp ahead of the clock gives a negative age and
                        // is also STALE, and with maxAgeMillisecs 0 this branch is never taken.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes, and FRESH is
                        // already persisted when AudioService is told of it.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file counts as NOT_FOUND rather than as an error; this catch must come
                // before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads what setStatus persisted, so it works from any context, not only the service; returns
     * UNKNOWN when nothing is stored, and PlaylistStatus.valueOf throws if the stored string names
     * no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every request and broadcast action name starts with this value.
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
        // broadcast before any file work.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is replaced, so onDestroy, which does not cancel the
        // loader while SAVING, leaves this write alone.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Each status change goes to the volatile field and to shared preferences with a
        // synchronous commit, so readStatus elsewhere sees it once setStatus returns.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failure status first; filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the field, so they report the last status
        // written even when no service instance is alive.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Safe to set here because IntentService calls onCreate before handling any intent, and
        // every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled directly except during SAVING, so a save
        // in progress is not cut off; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (
            playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() ||
            playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole
                // request, including the early error exit below.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                // absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over the result: even if a playlist was read, it is neither
                // stored nor broadcast when the flag, the loader or an expander reports cancelled.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the new current playlist statically
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without cancellation; the status
                    // extra tells receivers why, for example STALE or NOT_FOUND.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; with none, ERROR_EXPANDING is broadcast.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist.id;

                // Array resource ids for the tracks; each is passed to getStringArray, and the
                // default 0 names no resource, so callers are expected to supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requires the flag and a filename that is not empty; a missing filename still
                // leaves shouldSave equal to the flag, and savePlaylist then ends with
                // ERROR_SAVING.
                boolean shouldSave = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander copies the source playlist's metadata, while its tracks
                            // come only from the resource arrays.
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            playlistExpander.activityClassName = playlist.activityClassName;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after building because onStartCommand may cancel the expander while
                // addTracks runs; a cancelled build is discarded.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Store the new current playlist statically
                    currentPlaylist = expandedPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
                // before the save result, and what is saved is the expanded playlist, not the
                // original.
                if (shouldSave) {
                    // If we got an expanded playlist, save it to the filesystem
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because the worker may be busy with an earlier intent;
        // the flag and the direct cancellation reach a long load or expand that is still running.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
