/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and
 * per-episode actions through two bound services: an audio player and an audio cache. The playlist
 * is either built at once from four parallel resource arrays or, when those resources mark it
 * expandable, obtained from a playlist manager service. That service loads, expands and saves a
 * JSON file, announces the result by local broadcast, and hands the list over through its static
 * current-playlist slot. onStart binds both services and registers four local receivers, and
 * onStop saves, unbinds and unregisters them, so the service callbacks and broadcast handlers here
 * expect to run between those two calls. Row context menus encode the track index as the item id
 * and the action as the group id, which onContextItemSelected decodes.
 */
package com.valtavio.BibleNIVStudyFree;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import java.util.Date;

/**
 * The activity is its own click and context-menu listener: refreshList passes this instance to the
 * EpisodeAdapter three times, so row taps arrive in openEpisode and menu requests arrive in
 * onCreateContextMenu(ContextMenu, int), whose entries onContextItemSelected later handles.
 */
public class Podcast37946 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * Index of this screen among the app's activities, looked up in onCreate only while it is
     * still -1; the share actions pass it to ShareHelper to name the screen when no track text is
     * available.
     */
    int podcastId = -1;

	/**
	 * Static switch read by onCreateContextMenu: while true, remote episodes that are not yet
	 * cached get the download entries; the cancel, stream and playback entries for those rows are
	 * added regardless of it.
	 */
	private static boolean s_showDownloadActions = true;

	private static AndromoActivity.ActivityNavigator s_navigator = new AndromoActivity.ActivityNavigator ();

	@Override
	protected boolean isParentReachable () {
		return s_navigator.canNavigateToParent (this, "material");
	}

    // **** Constants ****

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog: the info dialog
     * shows the fields filled by setTrackInfo, and preparing the metadata progress dialog is what
     * starts the fetch for pendingTrackItem.
     */
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Tag this screen writes to audioService.playerType, and puts into the play intents it builds,
     * each time it hands its playlist to the player service.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * NO_REQUEST marks pendingRequestCode and pendingTrackIndex as empty. The three SET_* values
     * serve both as the kind of sound to set and as the runtime-permission request code, so
     * onRequestPermissionsResult can tell from the code alone which RingtoneManager type to apply;
     * WRITE_SETTINGS_RESULT is the activity-result code for the system write-settings screen.
     */
    private static final int NO_REQUEST = -1;
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_RESULT = 50;

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. loadPlaylist passes it to the manager as the
     * maximum age of the saved playlist file; onCreate passes 0 instead while track info is
     * showing or being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Context menu group ids. onCreateContextMenu adds each entry with the row's track index as
     * the item id and one of these as the group id, so onContextItemSelected switches on the group
     * to pick the action and uses the item id as the playlist index.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Intent extra keys shared with the player, cache and playlist manager services; the receiving
     * side must read the same strings for the values to be found.
     */
    private static final String EXTRA_TRACK_INDEX = "com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.valtavio.BibleNIVStudyFree.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILENAME";
    private static final String ACTION_CACHE_DOWNLOAD = "com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD";

    /**
     * PLAYLIST_FILENAME is the file the playlist manager loads, expands into and saves for this
     * screen. The cache service is switched to the shared AUDIO_CACHE_FILENAME and additionally
     * preloads PODCAST_CACHE_FILENAME; a LOADED broadcast naming either one triggers a cache
     * refresh.
     */
    private static final String PLAYLIST_FILENAME = "Podcast37946_playlist.json";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PODCAST_CACHE_FILENAME = "Podcast37946_cache.dat";

    /**
     * cacheBindRequested is set before bindService is called and cacheBound only once the
     * connection arrives, so a second onStart in between does not bind twice; onStop unbinds if
     * either is set and clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    /**
     * Non-null only while registered with the local broadcast manager: onStart creates and
     * registers it when null, onStop unregisters it and sets it back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Inflated once in onCreateDialog and kept for onPrepareDialog, which fills its fields every
	 * time the info dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog shows
	 * and reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a newly
	 * fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * Display strings for the info dialog, written by setTrackInfo, read by onPrepareDialog and
	 * carried across recreation in the saved instance state; an empty or null value hides that
	 * field's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set by the context-menu choice and cleared when the fetch
	 * finishes, fails or is cancelled. It is saved as a parcelable, so a recreated activity that
	 * restores the progress dialog can start the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream URL whose metadata fetch returned nothing; shouldFetchMetadata skips a repeat
	 * fetch for that same URL. Declared volatile, so a write made by the fetch callback on any
	 * thread is seen by later reads.
	 */
	volatile String lastUrlWithoutMetadata;

	/**
	 * True when the track-type and file resources mark the list as needing expansion by the
	 * playlist manager. It selects loading over building from resources in onCreate, enables the
	 * reload checks in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Read by the player connection and by refreshList: when set and no explicit autoPlayTrack is
	 * waiting, track 0 is played and the flag is cleared.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

    private PlayMode playerMode;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Kept only while the refresh entry is in the menu (needRefresh true); null otherwise, which
	 * makes startSpinner store its request in refreshSpinning instead of acting.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * refreshSpinning records a spinner request made before the menu existed, replayed by
	 * onCreateOptionsMenu; needRefresh decides whether the refresh entry is in the menu at all.
	 * Both survive recreation through the saved state.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;

	/**
	 * True while the info dialog is meant to be on screen; both of the dialog's dismiss paths
	 * clear it, and onCreate uses it to request the playlist reload with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
    private AudioCacheApi itemSource;

    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and setTrackTitle; onStop and playTrack null
     * titleView so the next call finds the view again.
     */
    private TextView currentTimeView;
    private TextView titleView;

    private int toolbarSwatch;

    /**
     * Gates for the ringtone, notification and alarm context actions: onContextItemSelected acts
     * on those groups only while the matching flag is true. showShareOption adds and enables the
     * per-row share entry; showShareMenu keeps the toolbar share action or removes it.
     */
    private boolean ringtonePending = false;
    private boolean notificationPending = false;
    private boolean alarmPending = false;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

// **** Broadcast Response Methods ****

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Follows the player service's broadcasts while this screen is started. Every event is
         * dropped unless the service currently holds this screen's playlist, so playback of
         * another screen's list leaves these rows and the time display untouched.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if (!isCurrentPlaylistPlaying ()) {
                return;
            }

            if ("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED".equals (action)) {
                intent.getStringExtra ("com.valtavio.BibleNIVStudyFree.extra.STATE");
                intent.getIntExtra (EXTRA_PLAYER_TYPE, 0);

                // A state change can affect how any row is drawn, so the whole list is rebound
                // rather than a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            }
            else if ("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED".equals (action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds, as its use with
                    // TimeFormatter.formatMillis shows, and defaults to 0 when absent.
                    int position = intent.getIntExtra ("com.valtavio.BibleNIVStudyFree.extra.SEEK_POSITION", 0);

                    seekBar.setProgress (position);
                    setCurrentTimeText (TimeFormatter.formatMillis (position));
                }
            }
            else if ("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                // Nothing to update
            }
            else if ("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED".equals (action)) {
                // Nothing to update
            }
            else if ("com.valtavio.BibleNIVStudyFree.broadcast.ERROR".equals (action)) {
                String error = intent.getStringExtra (EXTRA_ERROR_MESSAGE);

                // The error text takes the place of the track title; setTrackTitle also stores it
                // in statusText, so it is still shown after recreation.
                if (error != null) {
                    setTrackTitle (error);
                }
            }
        }
    }

    /**
     * Follows the cache service's broadcasts to keep per-row download state current. Unlike the
     * player receiver it does not check which playlist the player holds, so it reacts while
     * another screen's list is playing too.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE".equals (action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            }
            else if (   "com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED".equals (action)
                     || "com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)
                    ) {
                String downloadedFrom = intent.getStringExtra (EXTRA_FROM_URI);

                if (downloadedFrom != null && downloadedFrom.length () > 0) {
                    if (playlist != null) {
                        playlist.indexOf (downloadedFrom);
                    }
                }
            }
            else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED".equals (action)) {
                // The toast appears only when the deleted URL belongs to this playlist (indexOf
                // returns -1 otherwise), so deletions of other screens' files stay silent here.
                String deletedFrom = intent.getStringExtra (EXTRA_FROM_URI);

                if (deletedFrom != null && deletedFrom.length () > 0) {
                    if (playlist != null && playlist.indexOf (deletedFrom) != -1) {
                        Toast.makeText (Podcast37946.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show ();
                    }
                }
            }
            else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED".equals (action)) {
                String storageFilename = intent.getStringExtra ("com.valtavio.BibleNIVStudyFree.extra.FILENAME");

                // The cache service serves several files; only loads of the shared audio cache or
                // this podcast's own cache affect these rows. After such a load a background pass
                // re-checks every entry, and the list is redrawn at once with the newly loaded
                // records.
                if (storageFilename != null && (   storageFilename.equals (AUDIO_CACHE_FILENAME)
                                                || storageFilename.equals (PODCAST_CACHE_FILENAME)
                                               )
                   ) {
                    refreshCache ();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged ();
                    }
                }
            }
            else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED".equals (action)) {
                // Nothing to update
            }
            else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR".equals (action)) {
                String error = intent.getStringExtra (EXTRA_ERROR_MESSAGE);

                // Errors with empty text are ignored; others are shown as a long toast.
                if (error != null && error.length () > 0) {
                    Toast.makeText (Podcast37946.this, error, Toast.LENGTH_LONG).show ();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if (!"com.valtavio.BibleNIVStudyFree.SetRingtoneService.RINGTONE_SET".equals (action)) {
                "com.valtavio.BibleNIVStudyFree.SetRingtoneService.ERROR".equals (action);
            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests this screen sends to the playlist
     * manager service. The new list itself is not in the broadcast: it is read from the manager's
     * static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                // Evaluated before the playlist field is replaced, because isSamePlaylist compares
                // against the list this screen had until now: the service may take the new list
                // only if it holds nothing or holds this screen's previous list.
                boolean playIfConnected = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSamePlaylist (playlist));
                Playlist.RepeatMode loopMode = getSavedRepeatMode ();
                Playlist.PlayOrder playOrder = getPlayOrder ();
                Playlist newPlaylist = Podcast37946_PlaylistManager.getCurrentPlaylist ();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded list starts with the repeat mode this screen stored last.
                    playlist.repeatMode = loopMode;
                    playlist.playOrder = playOrder;

                    // adoptPlaylist carries over the player's current index and state; refreshList
                    // then rebinds the adapter, restores scroll and serves any waiting auto-play,
                    // and savePlaylist writes the freshly loaded list back through the manager.
                    adoptPlaylist (playlist);
                    refreshList ();
                    savePlaylist ();

                    // Handing the list over only in that case keeps a different screen's playing
                    // list in the service from being replaced by a reload here.
                    if (playIfConnected) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    // Rebuilds the options menu, so the current-track entry's visibility is
                    // checked against the new list.
                    supportInvalidateOptionsMenu ();
                }
            }
            else if ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // No usable saved copy: the list is expanded from resources instead, which also
                // starts the refresh spinner until EXPANDED or an expansion error arrives.
                refreshPlaylist ();
            }
            else if ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                // Same handover as a completed load, except no save is requested here: the expand
                // request built by refreshPlaylist already asks the manager to save after
                // expanding.
                boolean playIfConnected = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSamePlaylist (playlist));
                Playlist.RepeatMode loopMode = getSavedRepeatMode ();
                Playlist.PlayOrder playOrder = getPlayOrder ();
                Playlist newPlaylist = Podcast37946_PlaylistManager.getCurrentPlaylist ();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.playOrder = playOrder;

                    adoptPlaylist (playlist);
                    refreshList ();

                    if (playIfConnected) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu ();
                }

                // Runs even when the manager offers no list, so the spinner does not stay on after
                // an expansion that produced nothing.
                stopSpinner ();
            }
            else if ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
                // Nothing to update
            }
            else if ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.ERROR".equals (action)) {
                String statusName = intent.getStringExtra ("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Of the statuses, only a failed expansion needs
                    // action here, and that action is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf (statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopSpinner ();

                            break;
                        }
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

// **** Service Connections ****

    private AudioService audioService;
    /**
     * Same two-flag scheme as the cache binding: serviceBindRequested prevents a duplicate bind
     * before the connection arrives, serviceBound records the live connection. A disconnect only
     * clears serviceBound; onDestroy nulls audioService.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * When the player service connects, decides which playlist object is shared. If the service
     * already holds a non-empty copy of this same list, this screen adopts the service's instance
     * so index and state changes are seen by both; if it holds nothing or an empty list, it is
     * given this screen's list. A different non-empty list in the service is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName componentName, IBinder iBinder) {
            // The binder carries the service reference; the result is null-checked below before
            // any use.
            ServiceBinder binder = (ServiceBinder) iBinder;

            audioService = (AudioService) binder.serviceReference.get ();

            serviceBound = true;

            // Without a playlist yet there is nothing to sync; the later PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast performs the handover instead.
            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist ();

                if (   nowPlaying != null
                    && nowPlaying.size () != 0
                   ) {
                    // There is a playlist, so adopt its current settings...
                    //
                    if (playlist.isSamePlaylist (nowPlaying)) {
                        playlist = nowPlaying;
                        audioService.playerType = PLAYER_TYPE;

                        audioService.setPlaylistActive (true);

                        // The adapter switches to the adopted instance too, so rows reflect the
                        // object the service changes rather than the discarded copy.
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter ();

                        if (adapter != null) {
                            adapter.setPlaylist (nowPlaying);
                        }
                    }
                }
                else {
                    // There is no playlist yet, so send our track list to AudioService
                    //
                    audioService.setPlaylist (playlist);
                    audioService.playerType = PLAYER_TYPE;

                    audioService.setPlaylistActive (true);
                }

                // Now that the player's current track is known, rows can be reconciled with its
                // state in the background.
                refreshCache ();

                // Auto-play waits until the service can take commands. An AutoPlayTrack extra of 3
                // plays index 3 and resets the field to -1, so reconnecting on a later onStart
                // does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack (autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack (0);

                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu ();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Points the shared cache service at this screen's files, marks this list active when the
     * player holds it, gives the adapter the cache so rows can show download state, and re-checks
     * the cache entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;

            audioCacheService = (AudioCacheService) binder.serviceReference.get ();

            cacheBound = true;

            // switchToFile selects the shared audio cache; preload additionally loads this
            // podcast's cache file, whose completion arrives as a LOADED broadcast handled by the
            // cache receiver.
            audioCacheService.switchToFile (AUDIO_CACHE_FILENAME);
            audioCacheService.preload (PODCAST_CACHE_FILENAME);

            if (audioService != null && playlist != null) {
                Playlist nowPlaying = audioService.getPlaylist ();

                if (playlist.isSamePlaylist (nowPlaying)) {
                    audioService.setPlaylistActive (true);
                }
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter ();

            if (adapter != null) {
                adapter.setAudioCache (audioCacheService);
            }

            refreshCache ();
        }

        @Override
        public void onServiceDisconnected (ComponentName componentName) {
            // The adapter loses its cache so rows stop querying a disconnected service; the
            // audioCacheService field itself is cleared only in onStop.
            cacheBound = false;

            itemSource = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter ();

            if (adapter != null) {
                adapter.setAudioCache ((AudioCacheApi) null);
            }
        }
    };

    // **** Helper Methods ****

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only or absent volume makes setAsRingtone refuse and
        // the cache pass treat every cached file as missing.
        return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
    }

    /**
     * Assumes a phone radio when the telephony service is unavailable; otherwise a phone type of
     * PHONE_TYPE_NONE, as on devices without telephony, makes setAsRingtone refuse the ringtone
     * type.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;

        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (phone != null) {
            result = phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    // **** Constructors ****

    public Podcast37946 () {
        super ();

        // Playback defaults to streaming until onStart reads the saved play mode from the podcast
        // preferences.
        playerMode = PlayMode.STREAM;
    }

    // **** Activity Life Cycle Methods ****

	@Override
	protected void onToolbarSwatchReady (int toolbarSwatch,
	                                     int textColor
	                                    )
	{
		// A swatch of -1 is ignored, keeping the colour already stored; the text colour is not
		// used by this screen.
		if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
        }
	}

	@Override
	protected void setContentView () {
		setContentView (R.layout.audio_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If writing is now allowed and a request is
        // still pending, it resumes through setRingtoneChecked, which adds the storage-permission
        // check; if not allowed, the pending request is dropped. The result is passed on to the
        // base class in every case.
        if (requestCode == WRITE_SETTINGS_RESULT) {
            if (canWriteSettings ()) {
                if (pendingRequestCode != NO_REQUEST && pendingTrackIndex != NO_REQUEST) {
                    setRingtoneChecked (pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = NO_REQUEST;
                pendingTrackIndex = NO_REQUEST;
            }
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the SET_* type that was passed to requestPermissions, so it maps
        // straight to a RingtoneManager type. An empty grantResults array, which Android delivers
        // when the request is interrupted, counts as a denial. The pending request is cleared
        // afterwards on every path, including codes handled by the base class.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SET_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SET_ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);

                break;
            }
        }

        pendingRequestCode = NO_REQUEST;
        pendingTrackIndex = NO_REQUEST;
    }

    /**
     * The ringtone request waiting on a permission decision: which kind of sound, and which
     * playlist index. NO_REQUEST in either means nothing is waiting.
     */
    private int pendingRequestCode = NO_REQUEST;
    private int pendingTrackIndex = NO_REQUEST;

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back-press or touching outside, which neither button sees.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder (this)
                .setMessage (message)
                .setPositiveButton (android.R.string.ok, listener)
                .setNegativeButton (android.R.string.cancel, listener)
                .setOnCancelListener (cancelListener)
                .create ()
                .show ();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once write access to external storage
     * is held. With permission it acts at once; otherwise it asks, optionally after an
     * explanation, and onRequestPermissionsResult finishes using the stored pending values.
     * Example: type SET_ALARM_REQUEST and index 5 with permission held calls setAsRingtone(5,
     * TYPE_ALARM) immediately and clears the pending pair.
     */
    private void setRingtoneChecked (int type, int index) {
        // Store request & index so we can complete request after permission
        // dialog is shown.
        //
        pendingRequestCode = type;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to write temp files to SD card, so check
            // if we should show a message explaining this, or get permission
            //
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog (   getString (R.string.file_save_permission_request)
                                   ,  new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              switch (which) {
                                                  case DialogInterface.BUTTON_NEGATIVE: {
                                                      pendingRequestCode = NO_REQUEST;
                                                      pendingTrackIndex = NO_REQUEST;

                                                      break;
                                                  }

                                                  case DialogInterface.BUTTON_POSITIVE: {
                                                      // The pending type doubles as the request code, so
                                                      // the grant result is routed back to the same sound
                                                      // type.
                                                      ActivityCompat.requestPermissions(Podcast37946.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                                      break;
                                                  }

                                                  default: {
                                                      pendingRequestCode = NO_REQUEST;
                                                      pendingTrackIndex = NO_REQUEST;

                                                      break;
                                                  }
                                              }
                                          }
                                      }
                                   , new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             pendingRequestCode = NO_REQUEST;
                                             pendingTrackIndex = NO_REQUEST;
                                         }
                                     });
            }
            else {
                // No explanation needed: the system permission dialog is shown directly, with the
                // type as request code; the pending pair stays set until the result arrives.
                ActivityCompat.requestPermissions (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // A type outside the three SET_* values falls through without action; the pending
            // values are cleared either way.
            switch (type) {
                case SET_RINGTONE_REQUEST: {
                    setAsRingtone (index, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case SET_NOTIFICATION_REQUEST: {
                    setAsRingtone (index, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case SET_ALARM_REQUEST: {
                    setAsRingtone (index, RingtoneManager.TYPE_ALARM);

                    break;
                }
            }

            pendingRequestCode = NO_REQUEST;
            pendingTrackIndex = NO_REQUEST;
        }
    }

    /**
     * Used when the app may not modify system settings. After the user agrees, the system screen
     * for this package's write-settings permission opens, and onActivityResult with
     * WRITE_SETTINGS_RESULT resumes the stored request; declining or cancelling clears it.
     */
    private void setRingtoneWithWriteSettings (int type, int index) {
        // Store request & index so we can complete request after the
        // Write Settings screen returns.
        //
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog (   getString (R.string.write_settings_permission_request)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE: {
                                            pendingRequestCode = NO_REQUEST;
                                            pendingTrackIndex = NO_REQUEST;

                                            break;
                                        }

                                        case DialogInterface.BUTTON_POSITIVE: {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                            // The package URI opens the settings screen on this
                                            // app's own entry rather than on a list of apps.
                                            intent.setData(Uri.parse("package:com.valtavio.BibleNIVStudyFree"));

                                            startActivityForResult (intent, WRITE_SETTINGS_RESULT);

                                            break;
                                        }

                                        default: {
                                            pendingRequestCode = NO_REQUEST;
                                            pendingTrackIndex = NO_REQUEST;

                                            break;
                                        }
                                    }
                                }
                            }
                            , new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = NO_REQUEST;
                                    pendingTrackIndex = NO_REQUEST;
                                }
                            });
    }

    /**
     * Before Android M the permission is granted at install, so only M and later query
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings () {
        return    (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
               || Settings.System.canWrite (this);
    }

    /**
     * Sets up the list view, restores dialog and refresh state from a saved bundle, reads the
     * auto-play request, then obtains the playlist: static lists are built at once from resources,
     * expandable ones are requested from the playlist manager unless it is already busy, in which
     * case its broadcast delivers the list.
     */
    @Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

        // Fetched before onStart runs, which registers all four receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Podcast37946_activity_title);

		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);

		layoutManager = new LinearLayoutManager (this);

		recyclerView.setLayoutManager (layoutManager);

        // Still -1 means not yet resolved; ShareHelper maps this activity to its index.
        if (podcastId == -1) {
            podcastId = ShareHelper.getActivityIndex (this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastUrlWithoutMetadata = savedInstanceState.getString ("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable ("GettingTrackInfo");

            // A fetch that was in progress also counts as restoring track info, so the reload
            // below is requested with a maximum age of 0 rather than one day.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

            // A status or error text shown before recreation is put back in the title line.
            statusText = savedInstanceState.getString ("StatusText");

            if (statusText != null) {
                setTrackTitle (statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent ();

        if (intent != null) {
            // -1 when the launching intent did not ask for a track; a valid index is played once
            // the player connects or refreshList runs with the player connected.
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            intent.getBooleanExtra ("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion already running will broadcast its result, so a second request here
        // would only duplicate the work.
        if (!Podcast37946_PlaylistManager.isLoadingOrExpanding (this)) {
            playlistExpandable = Playlist.isExpandable (   this
                                              , R.array.Podcast37946_track_types
                                              , R.array.Podcast37946_track_files
                                            );

            if (playlistExpandable) {
                // Dynamic list; reload it if it is older than a day, or
                // always when track info is being shown or restored.
                //
                needRefresh = true;

                loadPlaylist (!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else {
                // Static track list
                //
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);

                builder.id = "Podcast37946/podcast_playlist_2";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources (   this
                        , R.array.Podcast37946_track_files
                        , R.array.Podcast37946_track_titles
                        , R.array.Podcast37946_track_descriptions
                        , R.array.Podcast37946_track_types
                );

                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.playOrder = getPlayOrder ();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.valtavio.BibleNIVStudyFree.Podcast37946_Episode";

                playlist = resourceBuilder.build ();

                refreshList ();
            }
        }
        else {
            // A manager request is already in flight. On a fresh start the expandable flag is
            // recomputed so the refresh entry appears; after recreation the restored values stand.
            // While it is expanding, the spinner is started, or deferred until the menu exists.
            if (savedInstanceState == null) {
                // Make sure the playlist will be refreshed...

                playlistExpandable = Playlist.isExpandable (   this
                        , R.array.Podcast37946_track_types
                        , R.array.Podcast37946_track_files
                );
                needRefresh = playlistExpandable;
            }

            if (Podcast37946_PlaylistManager.isExpanding (this)) {
                startSpinner ();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdLoader.loadAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService (Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay ();

        if (display != null) {
            displayRotation = display.getRotation ();
        }
	}

    private int displayRotation = -1;

	/**
	 * Creates each managed dialog once per id; the content is filled later in onPrepareDialog,
	 * which runs on every showDialog. Both dismiss paths of the info dialog clear showingTrackInfo
	 * so the saved state no longer records it as showing.
	 */
	@Override
    protected Dialog onCreateDialog (int id) {
        AlertDialog.Builder builder;
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from (this);

                trackInfoView = inflater.inflate (R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder (this)
                        .setTitle (R.string.track_info_dialog_title)
                        .setView (trackInfoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener (new DialogInterface.OnCancelListener () {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create ();

                break;
            }

            case DIALOG_GETTING_METADATA: {
                ProgressDialog progress = new ProgressDialog (this);

                dialog = progress;

                progress.setMessage (getString (R.string.getting_track_info));
                progress.setIndeterminate (true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so a
                // later request creates a fresh one and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener (new DialogInterface.OnCancelListener() {
                                                  @Override
                                                  public void onCancel(DialogInterface dialog) {
                                                      if (trackInfoTask != null) {
                                                          trackInfoTask.cancel (true);

                                                          trackInfoTask = null;
                                                          pendingTrackItem = null;

                                                          removeDialog (DIALOG_GETTING_METADATA);
                                                      }
                                                  }
                                              });

                break;
            }

            default: {
                dialog = super.onCreateDialog (id);

                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields or, for the progress dialog, starts the
     * metadata fetch. A progress dialog restored after recreation is prepared again, so its fetch
     * restarts with the restored pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // A missing title falls back to a placeholder. Each of the other five fields shows
                // its heading, divider and text only when non-empty and hides all three otherwise,
                // so an absent artist leaves no empty section.
                TextView titleText = (TextView) trackInfoView.findViewById (R.id.title_text);

                if (titleText != null) {
                    titleText.setText (   (trackInfoTitle != null && trackInfoTitle.length () > 0)
                                    ? trackInfoTitle
                                    : getString (R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById (R.id.artist_heading);
                View line = trackInfoView.findViewById (R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById (R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length () > 0) {
                    if (heading != null) {
                        heading.setVisibility (View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility (View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText (trackInfoArtist);
                        text.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility (View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility (View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility (View.GONE);
                    }
                }

                heading = trackInfoView.findViewById (R.id.album_heading);
                line = trackInfoView.findViewById (R.id.album_line);
                text = (TextView) trackInfoView.findViewById (R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
                    if (heading != null) {
                        heading.setVisibility (View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility (View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText (trackInfoAlbum);
                        text.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility (View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility (View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility (View.GONE);
                    }
                }

                heading = trackInfoView.findViewById (R.id.year_heading);
                line = trackInfoView.findViewById (R.id.year_line);
                text = (TextView) trackInfoView.findViewById (R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length () > 0) {
                    if (heading != null) {
                        heading.setVisibility (View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility (View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText (trackInfoYear);
                        text.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility (View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility (View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility (View.GONE);
                    }
                }

                heading = trackInfoView.findViewById (R.id.shoutcast_heading);
                line = trackInfoView.findViewById (R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
                    if (heading != null) {
                        heading.setVisibility (View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility (View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText (trackInfoShoutcast);
                        text.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility (View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility (View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility (View.GONE);
                    }
                }

                heading = trackInfoView.findViewById (R.id.description_heading);
                line = trackInfoView.findViewById (R.id.description_line);
                text = (TextView) trackInfoView.findViewById (R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
                    if (heading != null) {
                        heading.setVisibility (View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility (View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText (trackInfoDescription);
                        text.setVisibility (View.VISIBLE);

                        // Posted so the scroll applies after the dialog has laid out its text;
                        // scrolling earlier would have no content height to move through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post (new Runnable () {
                                @Override
                                public void run () {
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility (View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility (View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility (View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_METADATA) {
            // Live streams query station metadata over the network; other tracks read their file's
            // tags from an asset or a remote URL. Each path clears its state and removes the
            // progress dialog when cancelled or failing.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.trackType.isLiveStream ()) {
                    // Live streams get Shoutcast metadata unless this URL already failed.
                    // lastUrlWithoutMetadata holds the last URL with no metadata, so reopening the same
                    // station skips the download.
                    if (shouldFetchMetadata (item.uri)) {
                        pendingTrackItem = item;

                        MetadataTask.Listener callbacks =
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onPreExecute() {
                                        // Intentionally empty...
                                    }

                                    @Override
                                    public void onCancelled() {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;

                                        // The removal is posted to the main handler rather than
                                        // run inside the task callback.
                                        if (handler != null) {
                                            handler.post (new Runnable () {
                                                @Override
                                                public void run () {
                                                    removeDialog (DIALOG_GETTING_METADATA);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                        // Remember a URL that gave no metadata, so the
                                        // download is not attempted again.
                                        //
                                        if (metadata == null) {
                                            lastUrlWithoutMetadata = item.uri;
                                            metadata = ShoutcastMetadata.empty ();
                                        }
                                        else {
                                            lastUrlWithoutMetadata = "";
                                        }

                                        showTrackInfo (item, metadata);
                                    }
                                };

                        MetadataTask task = new MetadataTask (callbacks);

                        trackInfoTask = task;

                        task.execute (item.uri);
                    }
                    else {
                        // If we already tried and failed to get metadata for this
                        // URL, just show track info without metadata details.
                        //
                        showTrackInfo (item, ShoutcastMetadata.empty ());
                    }
                }

                else {
                    pendingTrackItem = item;

                    TrackInfoTask.Listener callbacks =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onPreExecute () {
                                    // Intentionally ignored...
                                }

                                @Override
                                public void onCancelled () {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    if (handler != null) {
                                        handler.post (new Runnable () {
                                            @Override
                                            public void run () {
                                                removeDialog (DIALOG_GETTING_METADATA);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onTrackInfoLoaded (String title, String album, String artist, String year) {
                                    // showTrackInfo receives null metadata here, so setTrackInfo
                                    // takes its plain branch: the item's own title and
                                    // description.
                                    showTrackInfo (item, null);
                                }
                            };

                    // Asset tracks are opened as a file descriptor from the app's assets; all
                    // other non-live tracks are read from their URL.
                    if (item.isAsset ()) {
                        AssetInfoTask task = new AssetInfoTask (callbacks);

                        trackInfoTask = task;

                        try {
                            String uriStr = null;
                            String filename = item.uri;
                            // A dialog restored after rotation may come before the playlist is
                            // loaded.
                            String dirStr = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while a null
                            // or empty folder opens "ep1.mp3".
                            if (dirStr != null && ! "".equals (dirStr)) {
                                uriStr = dirStr + "/" + filename;
                            }
                            else {
                                uriStr = filename;
                            }

                            AssetFileDescriptor afd = getAssets ().openFd (uriStr);

                            task.execute (afd);
                        }
                        catch (IOException e) {
                            // openFd throws when the asset cannot be opened; the fetch is
                            // abandoned, its state cleared and the progress dialog removed.
                            e.printStackTrace ();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post (new Runnable () {
                                    @Override
                                    public void run () {
                                        removeDialog (DIALOG_GETTING_METADATA);
                                    }
                                });
                            }
                        }
                    }

                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask (callbacks);

                        trackInfoTask = task;

                        task.execute (item.uri);
                    }
                }
            }

            else if (handler != null) {
                // With no item to fetch, as after recreation without a saved item, the progress
                // dialog is simply removed.
                handler.post (new Runnable () {
                    @Override
                    public void run () {
                        removeDialog (DIALOG_GETTING_METADATA);
                    }
                });
            }
        }
    }

    /**
     * Finishes a fetch, possibly from a task callback. Fetch state is cleared at once so a new
     * request can start; the UI work is posted to the main handler, which swaps the progress
     * dialog for the info dialog scrolled to the top and puts the track URI in the title line.
     */
    private void showTrackInfo (final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post (new Runnable () {
                              @Override
                              public void run () {
                                  removeDialog (DIALOG_GETTING_METADATA);

                                  setTrackInfo (item, metadata);

                                  trackInfoScrollY = 0;

                                  showingTrackInfo = true;

                                  showDialog (TRACK_INFO_DIALOG);

                                  setTrackTitle (item.uri);
                              }
                          }
            );
        }
    }

    /**
     * Turns an item and optional stream metadata into the dialog strings. With real metadata the
     * song title follows a blank line, e.g. item "Morning Show" and song "Track A" give "Morning
     * Show", two line separators, then "Track A"; the status, listener, peak, maximum and bitrate
     * lines form the station section. Artist, album and year are set empty, so onPrepareDialog
     * hides those sections.
     */
    private void setTrackInfo (AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastInfo;
        String title;

        // null and the empty metadata instance both count as no metadata; the check against the
        // empty instance compares references.
        if (metadata != null && metadata != ShoutcastMetadata.empty ()) {
            String newline = System.getProperty ("line.separator");

            title = item.title;

            if (metadata.getSongTitle ().length () > 0) {
                title += newline + newline + metadata.getSongTitle ();
            }

            String frag;

            // Any non-zero stream status reads as online.
            if (metadata.streamStatus != 0) {
                frag = getString (R.string.metadata_status_online);
            }
            else {
                frag = getString (R.string.metadata_status_offline);
            }

            shoutcastInfo = frag;

            frag = getString (R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);

            shoutcastInfo += newline + frag;

            frag = getString (R.string.metadata_peak_listeners, metadata.peakListeners);

            shoutcastInfo += newline + frag;

            frag = getString (R.string.metadata_max_listeners, metadata.maxListeners);

            shoutcastInfo += newline + frag;

            frag = getString (R.string.metadata_bitrate, metadata.bitrate);

            shoutcastInfo += newline + frag;
        }
        else {
            title = item.title;
            shoutcastInfo = "";
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Inflates the list menu, promotes share to an always-visible action with its icon or removes
     * it, and keeps the refresh entry only when needRefresh is set; a spinner requested while the
     * menu did not exist starts now that refreshMenuItem is known.
     */
    @Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater ();

		inflater.inflate (R.menu.podcast_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem (R.id.share);

            if (item != null) {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem (R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem (R.id.refresh);

            if (refreshSpinning) {
                startSpinner ();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem (R.id.refresh);
        }
		
		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	/**
	 * Reloads the banner into the content ad layout when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad ();

        AdLoader.loadAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch so its callbacks stop posting dialog work for this activity, and
	 * drops the player reference; unbinding already happened in onStop.
	 */
	@Override
	public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel (true);

            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

		super.onDestroy ();
	}

	/**
	 * Handles toolbar actions; anything not marked handled goes on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = false;

		switch (item.getItemId ()) {
		case R.id.share: {
            // Share text, in order of preference: the player's now-playing text plus its current
            // item's URI when it has a track; else this list's current item through
            // buildListeningText; else the screen's name. Example: now playing "Episode 4" at URI
            // U gives the listening_to text for "Episode 4", a space, then U.
            String extra = "";

            if (audioService != null && audioService.hasCurrentTrack ()) {
                String trackName = audioService.getNowPlayingText ();

                // The player's placeholder for no track is not shared, so only the URI is used
                // then.
                if (trackName != null && trackName.length () > 0 && ! trackName.equals (getString (R.string.no_track))) {
                    extra = getString (R.string.listening_to, trackName);
                }

                AudioItem currentItem = audioService.getCurrentItem ();

                if (currentItem != null) {
                    if (extra.length () > 0) {
                        extra += " ";
                    }

                    extra += currentItem.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex () != -1) {
                    extra = buildListeningText (playlist.getCurrentItem ());
                }
            }

            if (extra.length () == 0) {
                extra = getString (R.string.listening_to, ShareHelper.getActivityName (this, podcastId));
            }

			Intent shareIntent = new Intent (Intent.ACTION_SEND);

			shareIntent.setType ("text/plain");

			shareIntent.putExtra (Intent.EXTRA_TEXT, extra);

			startActivity (shareIntent);

			result = true;

			break;
		}

        case R.id.refresh: {
            // The scroll position is saved first so the reloaded list comes back at the same rows.
            saveScrollPosition ();
            refreshPlaylist ();

            getEventName ();
            getActivityTitleForAnalytics ();

            result = true;

            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;

            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;

            break;
        }

        // Repeat choices from the menu pass no toast text, so the mode changes silently;
        // setRepeatMode also stores it for lists loaded later.
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.ONE_TRACK;

                setRepeatMode (loopMode, null);

                result = true;
            }

            break;
        }

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.ALL_TRACKS;

                setRepeatMode (loopMode, null);

                result = true;
            }

            break;
        }

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
            
                setRepeatMode (loopMode, null);
            
                result = true;
            }
            
            break;
        }

        case R.id.preferences: {
            Intent intent = new Intent (this, PodcastPreferences.class);

            startActivity (intent);

            result = true;

            break;
        }

        case R.id.stop: {
            if (audioService != null) {
                // Stop goes to the player as a service intent with the service's own stop action.
                Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());

                startService (intent);
            }

            result = true;

            break;
        }

        // Opens the episode screen for the current track only when the player holds this playlist
        // and it has a current index. The list reaches that screen through the manager's static
        // slot, and CLEAR_TOP removes anything above an existing episode screen in the task.
        case R.id.goto_current_track: {
            boolean foundCurrentTrack = false;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist ();
                boolean isCurrentPlaylistPlaying  = playlist.isSamePlaylist (currentPlaylist);
                int currentIndex = playlist.getCurrentIndex ();

                if (isCurrentPlaylistPlaying && currentIndex != -1) {
                    foundCurrentTrack = true;

                    Intent intent = new Intent (this, Podcast37946_Episode.class);

                    intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra ("TRACK_INDEX", currentIndex);

                    Podcast37946_PlaylistManager.setCurrentPlaylist (playlist);

                    startActivity (intent);
                }
            }

            if (!foundCurrentTrack) {
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
            }

            result = true;

            break;
        }
		}

		return result || super.onOptionsItemSelected (item);
	}

	/**
	 * Saves the first visible row and the playback fields each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause () {
		super.onPause ();

		saveScrollPosition ();

		retainingInstance = false;
	}

	/**
	 * Shows the go-to-current-track entry under the same condition its handler checks, so the
	 * entry is visible only when it can act.
	 */
	@Override
    public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem currentTrackMenu = menu.findItem (R.id.goto_current_track);

        if (currentTrackMenu != null) {
            boolean showCurrentItemOption = false;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist ();
                boolean isCurrentPlaylistPlaying  = playlist.isSamePlaylist (currentPlaylist);
                int currentIndex = playlist.getCurrentIndex ();

                showCurrentItemOption = isCurrentPlaylistPlaying && currentIndex != -1;
            }

            currentTrackMenu.setVisible (showCurrentItemOption);
        }

        return super.onPrepareOptionsMenu (menu);
    }

	/**
	 * Example: after a fetch for URL A returned nothing, A is skipped while URL B is still
	 * fetched; a null URL is never fetched.
	 */
	private boolean shouldFetchMetadata (String url) {
		return url != null && ! url.equals (lastUrlWithoutMetadata);
	}

    /**
     * Only expandable lists are rechecked, and the ad is refreshed: if the manager last expanded a
     * list, it is expanded again; if a saved copy exists, it is loaded with the one-day limit. Any
     * other status leaves the current list.
     */
    @Override
    protected void onRestart () {
        super.onRestart ();

        if (playlistExpandable) {
            AdLoader.refresh ();

            PlaylistStatus status = Podcast37946_PlaylistManager.readStatus (Podcast37946.this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist ();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist (PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
	}
	
	@Override
	public void onResume () {
		super.onResume ();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance ();
	}
	
	/**
	 * Writes the same keys onCreate reads. The info dialog's scroll offset is stored only while
	 * the dialog shows; otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);

        if (pendingTrackItem != null) {
            outState.putParcelable ("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString ("LastBad7Html", lastUrlWithoutMetadata);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY ();

                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean ("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean ("NeedRefreshAction", needRefresh);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

        outState.putString ("StatusText", statusText);
	}
	
	/**
	 * Binds the player and cache services and registers the four local receivers. Each step is
	 * guarded by its flag or null check, so repeated starts never bind or register twice, and
	 * onStop undoes each one.
	 */
	@Override
	public void onStart () {
	    super.onStart ();

        playerMode = PodcastPreferences.getPlayMode (this);

        if (!serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;

            // The bind intent carries the START action and this screen's player type;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent ("com.valtavio.BibleNIVStudyFree.audio.action.START", null, this, AudioService.class);

            intent.putExtra (EXTRA_PLAYER_TYPE, PLAYER_TYPE);

            bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent ("com.valtavio.BibleNIVStudyFree.AudioCache.action.START", null, getApplicationContext (), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService (intent);

            bindService (intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // Already bound from an earlier start: the cache is pointed at this screen's files
            // again.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.switchToFile (AUDIO_CACHE_FILENAME);
                audioCacheService.preload (PODCAST_CACHE_FILENAME);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED");

            filter.addAction ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver ();

            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver (cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED");

            filter.addAction ("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.broadcast.ERROR");

            filter.addCategory (Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver ();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver (audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.valtavio.BibleNIVStudyFree.SetRingtoneService.RINGTONE_SET");

            filter.addAction ("com.valtavio.BibleNIVStudyFree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver ();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver (ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver ();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver (playlistReceiver, filter);
            }
        }
	}
	
	/**
	 * Releases everything onStart set up. An expandable playlist is saved unless the manager is
	 * already saving or expanding. The adapter loses its cache first so rows stop querying it, and
	 * requestSave gets the cache reference before the unbind sets it to null. View references are
	 * cleared so they are looked up anew.
	 */
	@Override
	public void onStop () {
        super.onStop ();

        if (playlistExpandable && ! Podcast37946_PlaylistManager.isSavingOrExpanding (this)) {
            savePlaylist ();
        }

        // A running cache pass is cancelled so it does not keep working against services that are
        // about to be unbound.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel (true);

            cacheRefreshTask = null;
        }

        // Unbinding is needed even when the bind was only requested, since bindService already
        // registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService (audioServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter ();

        if (adapter != null) {
            adapter.setAudioCache ((AudioCacheApi) null);
        }

        AudioCacheService.requestSave (this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService (cacheServiceConnection);

            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver (cacheReceiver);

            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver (audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver (ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver (playlistReceiver);

            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopSpinner ();
	}
	
	@Override
	protected void onUserLeaveHint () {
	}

    // **** Private Data Members ****

    private LocalBroadcastManager localBroadcastManager;

    private CacheRefreshTask cacheRefreshTask;

    private int autoPlayTrack = -1;
    private String statusText;

    private int defaultSentinel = -536870913;

    private int unsetSentinel = -536870913;
    
    /**
     * Reused so that quick repeat-mode taps replace the shown text instead of queueing one toast
     * per tap.
     */
    private Toast statusToast = null;

    private boolean timeVisible = false;

    // Toggles the visibility of the current time text
    //
    private BlinkHandler blinkTask = new BlinkHandler (new Runnable () {
        @Override
        public void run () {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility (View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility (View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created along with the activity on its thread; fetch callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler ();

    private Runnable timeUpdater = new Runnable () {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition ();

                    if (seekPosition != -1) {
                        seekBar.setProgress (seekPosition);
                        setCurrentTimeText (TimeFormatter.formatMillis (seekPosition));
                    }
                    else {
                        seekBar.setProgress (seekPosition);
                        setCurrentTimeText ("0:00");
                    }

                    if (audioService.isPlaying ()) {
                        seekBar.postDelayed (timeUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Pending intents with the same request code and equal intents are treated as one, so callers
     * pass a fresh RequestCodes value to keep one track's play intent separate from another's;
     * flags 0 returns an existing match unchanged.
     */
    static PendingIntent playPendingIntent (Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent (context, playlist, index, title);

        return PendingIntent.getService (context, requestCode, intent, 0);
    }

    /**
     * Besides track index, player type, playlist id and optional title, the play intent carries
     * the manager's action prefix and a pending intent that loads this screen's saved playlist
     * file, so the player service can obtain the list without this activity.
     */
    private static Intent createPlayIntent (Context context, Playlist playlist, int index, String title) {
        Intent result = new Intent ("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null, context, AudioService.class);
    
        result.putExtra (EXTRA_TRACK_INDEX, index);
        result.putExtra (EXTRA_PLAYER_TYPE, PLAYER_TYPE);

        if (playlist != null) {
            result.putExtra ("com.valtavio.BibleNIVStudyFree.extra.PLAYLIST_ID", playlist.id);
        }

        // Tell AudioService how to communicate with its playlist...
        //
        result.putExtra ("com.valtavio.BibleNIVStudyFree.extra.PLAYLIST_MANAGER_PREFIX", Podcast37946_PlaylistManager.getActionPrefix ());

        if (title != null && ! title.isEmpty ()) {
            result.putExtra ("com.valtavio.BibleNIVStudyFree.extra.TITLE", title);
        }

        // Tell AudioService how to load the playlist
        //
        Intent loadIntent = Podcast37946_PlaylistManager.createLoadIntent (context, PLAYLIST_FILENAME);
        PendingIntent loadPendingIntent = PendingIntent.getService (context, RequestCodes.next (), loadIntent, 0);

        result.putExtra ("com.valtavio.BibleNIVStudyFree.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return result;
    }

    /**
     * Builds share text: the title, then album, artist and publication date in parentheses when
     * present, then the URI, all wrapped in the listening_to string. Example: title "Ep 5", album
     * "Series", no artist, a publication date and uri U give "Ep 5 (Series, " plus the formatted
     * date, ") U". With no title the URI alone is used; with neither, listening_to gets an empty
     * string.
     */
    private String buildListeningText (AudioItem audioItem) {
        String listeningText = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;

            if (itemTitle != null && itemTitle.length () > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.pubDate;

                boolean hasAlbum = album != null && album.length () > 0;
                boolean hasArtist = artist != null && artist.length () > 0;
                boolean hasYear = year != null && year.length () > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";

                    if (hasAlbum) {
                        itemTitle += album;

                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }

                        if (hasYear) {
                            // Publication dates are parsed by DateParser and shown as an
                            // abbreviated date with no time.
                            Date itemDate = DateParser.parse (year);

                            itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;

                        if (hasYear) {
                            Date itemDate = DateParser.parse (year);

                            itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date itemDate = DateParser.parse (year);

                        itemTitle += DateUtils.formatDateTime(this, itemDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    itemTitle += ")";
                }

                listeningText = (itemTitle.length () > 0 ? itemTitle + " " : itemTitle) + audioItem.uri;
            }
            else {
                itemTitle = audioItem.uri;

                if (itemTitle != null && itemTitle.length () > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }

        return getString (R.string.listening_to, listeningText);
    }

    /**
     * Maps a RingtoneManager type to its label for messages; every caller here passes one of the
     * three types chosen from the SET_* requests, and any other value throws.
     */
    private String describeRingtoneType (int ringtoneType) {
        int typeResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeResId = R.string.ringtone;

                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeResId = R.string.notification_sound;

                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeResId = R.string.alarm_sound;

                break;
            }

            default: {
                throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
            }
        }

        return getString (typeResId);
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid index, not a live stream, and
     * for ringtones only, a phone radio; each failure shows its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and does the work
     * outside this activity.
     */
    private void setAsRingtone (int index, int ringtoneType) {
        if (isExternalStorageMounted ()) {
            Playlist currentPlaylist = playlist;

            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex (index)) {
                    item = currentPlaylist.getItem (index);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream ()) {
                        Toast.makeText (   this
                                , getString (R.string.unable_to_set_live_stream, describeRingtoneType (ringtoneType))
                                , Toast.LENGTH_LONG
                        ).show ();
                    }
                    else if (! hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
                    }
                    else {
                        Intent intent = new Intent (this, SetRingtoneService.class);

                        intent.putExtra ("com.valtavio.BibleNIVStudyFree.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra ("com.valtavio.BibleNIVStudyFree.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra ("com.valtavio.BibleNIVStudyFree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService (intent);
                    }
                }
                else {
                    Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                }
            }
            else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
        }
        else {
            Toast.makeText (   this
                             , getString (R.string.unable_to_set_no_external_storage, describeRingtoneType (ringtoneType))
                             , Toast.LENGTH_LONG
            ).show ();
        }
    }

    /**
     * statusText is updated even when the view is not found, so onSaveInstanceState still keeps
     * the text.
     */
    private void setTrackTitle (String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById (R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText (text);
        }
    }

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById (R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText (text);
        }
    }

    private Playlist.PlayOrder getPlayOrder () {
        Playlist.PlayOrder result = Playlist.PlayOrder.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            }
            else if (audioService != null) {
                result = audioService.getPlayOrder ();
            }
            else {
                result = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * The mode setRepeatMode stored last, OFF while none is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode () {
        // Shares its preference file and REPEAT_MODE key with setRepeatMode; valueOf throws
        // IllegalArgumentException if the stored name is not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf (getSharedPreferences ("com.valtavio.BibleNIVStudyFree.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name ()));
    }

    /**
     * Applies a repeat mode everywhere it lives: the player service, this playlist, and the
     * preference that getSavedRepeatMode returns for later loads. commit writes synchronously
     * before the optional toast appears.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode (repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences ("com.valtavio.BibleNIVStudyFree.SoundBoardActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit ();

            if (editor != null) {
                editor.putString ("REPEAT_MODE", repeatMode.name ());

                editor.commit ();
            }
        }

        if (toastMessage != null && toastMessage.length () > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText (toastMessage);
                statusToast.show ();
            }
        }
    }

    /**
     * True whenever the player holds this playlist, whether it is playing, paused or stopped; the
     * player receiver and the previous and next buttons use it to decide whether to address the
     * service.
     */
    private boolean isCurrentPlaylistPlaying () {
        return audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ());
    }

    /**
     * Expands the refresh entry's action view when the menu exists; otherwise keeps the request in
     * refreshSpinning for onCreateOptionsMenu. Example: startSpinner called from onCreate runs
     * before the menu is built, so the spinner appears once the menu is created.
     */
    private void startSpinner () {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView (refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopSpinner () {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView (refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum acceptable age; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter falling back to
     * expansion.
     */
    private void loadPlaylist (long maxAgeMilliSecs) {
        Intent intent = new Intent ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.action.LOAD", null, this, Podcast37946_PlaylistManager.class);

        intent.putExtra (EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra ("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService (intent);
    }

    /**
     * The manager saves the list held in its static current-playlist slot, so this list is placed
     * there before the service is started.
     */
    private void savePlaylist () {
        Intent saveIntent = new Intent ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.action.SAVE", null, this, Podcast37946_PlaylistManager.class);

        saveIntent.putExtra (EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        Podcast37946_PlaylistManager.setCurrentPlaylist (playlist);

        startService (saveIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, or points the
     * existing one at the current playlist and cache; then restores scroll and serves a waiting
     * auto-play. Example: autoPlayTrack 2 with the player stopped plays index 2; with the player
     * playing anything, or paused on this list, nothing starts, and the request is dropped either
     * way.
     */
    private void refreshList () {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter () == null) {
            EpisodeAdapter adapter = new EpisodeAdapter (   this
                                                            , this
                                                            , this
                                                            , playlist
                                                            , audioCacheService
                                                            , R.layout.podcast_list_row_podcast37946
                                                        );

            recyclerView.setAdapter (adapter);
        }

        else {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter ();

            if (adapter != null) {
                adapter.setPlaylist (playlist);

                if (audioCacheService != null) {
                    adapter.setAudioCache (audioCacheService);
                }
            }
        }

        restoreScrollPosition ();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());

                if (   audioService.isStopped ()
                    || (audioService.isPaused () && ! isCurrentPlaylist)
                   ) {
                    playTrack (autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());

                if (   audioService.isStopped ()
                    || (audioService.isPaused () && ! isCurrentPlaylist)
                   ) {
                    playTrack (0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * -1 means no row is fully visible, as with an empty list, and is stored as 0. The
     * per-activity preferences also record the playlist's player state and current index alongside
     * it.
     */
    private void saveScrollPosition () {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();

            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit ();

                if (ed != null) {
                    ed.putInt ("listIndex", itemIndex);

                    if (playlist != null) {
                        ed.putString ("playerState", playlist.playerState.name ());
                        ed.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }
                    
                    ed.commit ();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 if none was stored.
     */
    private void restoreScrollPosition () {
        SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);

        if (preferences != null) {
            int itemIndex = preferences.getInt ("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition (itemIndex);
            }
        }
    }

    /**
     * Builds a row's menu, every entry using the row index as item id. Remote, downloadable items
     * not yet cached get download, cancel and stream entries plus playback entries based on the
     * live player; other items get playback entries based on the playlist's stored player state
     * and a delete entry when a cached copy exists. Apart from share, nothing is added while the
     * cache service is unbound.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex (index)) {
            AudioItem item = playlist.getItem (index);

            if (item != null) {
                menu.setHeaderTitle (item.title);
            }
            else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isRemote () && ! item.isStreamOnly () && ! audioCacheService.isAvailable (item.uri)) {
                    if (s_showDownloadActions) {
                        boolean canDownload = false;

                        String sourcePath = item.uri;

                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus (sourcePath);

                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing.
                            canDownload =    cacheState != CacheItem.CacheState.QUEUED
                                          && cacheState != CacheItem.CacheState.DOWNLOADING
                                          && cacheState != CacheItem.CacheState.DOWNLOADED
                                          && cacheState != CacheItem.CacheState.PLAYING;
                        }

                        if (canDownload) {
                            // While the item streams, download-and-play is left out because it is
                            // already playing; plain download is still offered.
                            if (audioCacheService.getStatus (item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add (GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add (GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getStatus (item.uri) == CacheItem.CacheState.DOWNLOADING;

                    if (isDownloading) {
                        menu.add (GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus (item.uri);

                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream =    cacheState != CacheItem.CacheState.STREAMING
                                    && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED
                                    && cacheState != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream) {
                        menu.add (GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist (audioService.getPlaylist ());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex (index);

                    if (isCurrentTrack && audioService.isPlaying ()) {
                        menu.add (GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying () || audioService.isPaused ())) {
                        menu.add (GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition () > 0) {
                            menu.add (GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getDownloadProgress (item.uri) > 0) {
                        // For a track that is not current, a saved resume position above 0 still
                        // offers rewind, which resets that position.
                        menu.add (GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist (audioService.getPlaylist ());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex (index);
                    AudioService.PlayerState state = playlist.playerState;
                    
                    // Play is offered unless this is the current track and playing; pause also
                    // covers preparing, and stop covers any state except stopped.
                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add (GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add (GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add (GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition () > 0) {
                            menu.add (GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int resumePosition = audioCacheService.getDownloadProgress (item.uri);

                        if (resumePosition > 0) {
                            menu.add (GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    
                    if (item != null && audioCacheService.isAvailable (item.uri)) {
                        menu.add (GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (showShareOption) {
                menu.add (GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title and type labels the base class uses for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics () {
        return getString (R.string.Podcast37946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Podcast";
    }

    private static String getEventName () {
        return "Podcast".toLowerCase () + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. An empty playlist with
     * the fixed id, current play order and repeat OFF goes into the manager's static slot as the
     * template; the EXPAND intent names the arrays and the file and asks for a save afterwards,
     * and the spinner runs until EXPANDED or an expansion error arrives.
     */
    private void refreshPlaylist () {
        Intent intent = new Intent ("com.valtavio.BibleNIVStudyFree.Podcast37946.PlaylistManager.action.EXPAND", null, getApplicationContext (), Podcast37946_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);

        builder.id = "Podcast37946/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playOrder = getPlayOrder ();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.valtavio.BibleNIVStudyFree.Podcast37946_Episode";

        Playlist fullPlaylist = builder.build ();

        Podcast37946_PlaylistManager.setCurrentPlaylist (fullPlaylist);

        intent.putExtra ("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37946_track_files);
        intent.putExtra ("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37946_track_titles);
        intent.putExtra ("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37946_track_descriptions);
        intent.putExtra ("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37946_track_types);
        intent.putExtra (EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra ("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (intent);
        startSpinner ();
    }

    /**
     * Starts a new background pass on each call and keeps the latest in cacheRefreshTask, which
     * onStop cancels.
     */
    private void refreshCache () {
        cacheRefreshTask = new CacheRefreshTask ();

        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute (new Void[0]);
        }
    }

    /**
     * Reconciles each playlist item's cache record with the file system and the player. It returns
     * true when any record changed, and onPostExecute then redraws the list unless the task was
     * cancelled. The loop checks isCancelled before each item, so a cancel ends it between items.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask () {
        }

        @Override
        protected Object doInBackground (Object[] params) {
            boolean result = false;
            // onStop clears the field while this pass may still run, so the pass keeps its own
            // reference.
            AudioCacheService audioCacheService = Podcast37946.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted ();
                boolean networkAvailable = NetworkState.isAvailable ();

                // With the player connected, besides checking files the pass requeues queued
                // downloads when online, turns stale playing or streaming marks into STOPPED, and
                // stamps the current track with the player's state.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
                    // AudioItem.empty() stands in for "nothing playing" when another playlist owns
                    // the service, so isSameAs matches no item in this list.
                    AudioItem currentItem = isCurrentPlaylist
                            ? audioService.getCurrentItem ()
                            : AudioItem.empty ();
                    int count = playlist.size ();

                    for (int index = 0; index < count && !isCancelled (); index++) {
                        AudioItem item = playlist.getItem (index);

                        if (item != null) {
                            String fileUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs (currentItem);

                            if (audioCacheService.isStored (fileUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem (fileUrl);

                                // A track marked complete stays complete only if the file check
                                // succeeds. The check runs only while external storage is
                                // mounted; otherwise isCached stays false and the item is marked
                                // incomplete.
                                if (cacheItem.complete) {
                                    boolean isCached = false;
                                    
                                    if (storageAvailable) {
                                        isCached = isCachedFile (cacheItem.fileUri);
                                    }
                                    
                                    if (!isCached) {
                                        audioCacheService.setComplete (fileUrl, false);

                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record marked downloaded but not complete is settled by
                                    // the file: present makes it complete, missing resets it to
                                    // NONE.
                                    boolean isCached = false;
                                    
                                    if (storageAvailable) {
                                        isCached = isCachedFile (cacheItem.fileUri);
                                    }
                                    
                                    if (isCached) {
                                        audioCacheService.setComplete (fileUrl, true);
                                    }
                                    else {
                                        audioCacheService.setStatus (fileUrl, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued remote downloads are queued again while the network is
                                // up; live streams are not queued.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote () && ! item.trackType.isLiveStream ()) {
                                        audioCacheService.queueDownload (item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on anything but the player's
                                    // current track of this list is stale and becomes STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus (fileUrl, CacheItem.CacheState.STOPPED);

                                        result = true;
                                    }
                                }
                            }

                            // The current track's status follows the player: streaming or playing
                            // while it plays, paused while paused; other player states leave the
                            // record unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying ()) {
                                    if (audioService.isStreaming ()) {
                                        audioCacheService.setStatus (fileUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus (fileUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if (audioService.isPaused ()) {
                                    audioCacheService.setStatus (fileUrl, CacheItem.CacheState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; continue skips setting the
                    // changed flag when a record was left as it was.
                    int count = playlist.size ();

                    for (int index = 0; index < count && !isCancelled (); index++) {
                        AudioItem item = playlist.getItem (index);

                        if (item != null) {
                            String fileUrl = item.uri;

                            if (audioCacheService.isStored (fileUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem (fileUrl);

                                if (cacheItem.complete) {
                                    boolean isCached = false;
                                    
                                    if (storageAvailable) {
                                        isCached = isCachedFile (cacheItem.fileUri);
                                    }
                                    
                                    if (isCached) {
                                        continue;
                                    }

                                    audioCacheService.setComplete (fileUrl, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    
                                    if (storageAvailable) {
                                        isCached = isCachedFile (cacheItem.fileUri);
                                    }
                                    
                                    if (isCached) {
                                        audioCacheService.setComplete (fileUrl, true);
                                    }
                                    else {
                                        audioCacheService.setStatus (fileUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled () {
        }

        @Override
        protected void onPostExecute (Object result) {
            // doInBackground returns a boolean on every path, autoboxed, so the cast holds.
            boolean changed = (Boolean) result;

            if (!isCancelled () && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            }
        }
    }

    /**
     * True only if the cache service is bound and the URL maps to a file that exists on disk.
     */
    private boolean isCachedFile (String urlString) {
        return    audioCacheService != null
               && urlString != null
               && urlString.length () > 0
               && new File (audioCacheService.getFilePath (urlString)).exists ();
    }

    /**
     * Hands a loaded list to the player while keeping playback in step. If the service holds no
     * playlist it simply takes the new one; if it holds a different playlist, nothing changes. For
     * a non-matching copy of this list the index is carried over: the service's own index when it
     * still points at the playing item, else a search of the new list by item and then by URI,
     * e.g. index -1 with the playing item at 7 in the new list gives 7.
     */
    private void adoptPlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist ();

            if (currentPlaylist != null) {
                Playlist.isDebugEnabled ();

                if (! currentPlaylist.matches ((Object) playlist)) {
                    if (! currentPlaylist.isSamePlaylist (newPlaylist)) {
                        return;
                    }

                    // Try to keep the current position (not just the current track)
                    // in sync if this is the same as the current playlist...
                    //
                    int currentTrack = currentPlaylist.getCurrentIndex ();

                    if (   currentTrack == -1
                        || ! AudioItem.areSameTrack (currentPlaylist.getItem (currentTrack), audioService.getCurrentItem ())
                       ) {
                        // If the current track's index is invalid or matches the wrong item,
                        // search for the current item.
                        //
                        AudioItem item = audioService.getCurrentItem ();

                        if (item != null) {
                            currentTrack = newPlaylist.indexOf (item);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf (item.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex (currentTrack)) {
                        newPlaylist.setCurrentIndex (currentTrack);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState ();
            }

            audioService.setPlaylist (newPlaylist);

            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Makes index current in this playlist, then, if the adapter has an item there and the player
     * is connected, gives the player this list and a PLAY intent for that index. A cached progress
     * of 0 or more goes along as SEEK_TO, so playback resumes there. titleView is cleared so the
     * title is looked up again, and the same intent binds the service if not yet bound.
     */
    private void playTrack (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex (index);
        }

        AudioItem nextItem = null;

        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter ();

        if (adapter != null) {
            nextItem = adapter.getItem (index);
        }

        if (nextItem != null && audioService != null) {
            audioService.setPlaylist (playlist);

            audioService.playerType = PLAYER_TYPE;

            audioService.setPlaylistActive (true);

            Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());

            intent.putExtra (EXTRA_TRACK_INDEX, index);

            if (audioCacheService != null) {
                int position = audioCacheService.getDownloadProgress (nextItem.uri);
                
                if (position >= 0) {
                    intent.putExtra ("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", position);
                }
            }
            
            startService (intent);

            titleView = null;

            if (! serviceBound) {
                serviceBindRequested = true;

                bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative indices are ignored. The episode screen reads the list from the manager's static
     * slot and the index from TRACK_INDEX, and it is launched through ActivityLauncher once
     * AdLoader's interstitial step has run.
     */
    @Override
	public void openEpisode (int index) {
		if (index < 0) {
			return;
		}

	    Intent intent = new Intent (this, Podcast37946_Episode.class);
	    
	    intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra ("TRACK_INDEX", index);
	    
        Podcast37946_PlaylistManager.setCurrentPlaylist (playlist);

        AdLoader.showInterstitial (this, new ActivityLauncher (this, intent));
	}

	/**
	 * Handles transport and mode buttons. Play sends the current index, or 0 without a playlist.
	 * Previous and next go to the player when it holds this list; otherwise they only move this
	 * list's own index and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF, with a toast for each step.
	 */
	@Override
	public void onClick (View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId ();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist (playlist);

                audioService.playerType = PLAYER_TYPE;

                Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());

                int currentTrack = playlist != null ? playlist.getCurrentIndex () : 0;

                intent.putExtra (EXTRA_TRACK_INDEX, currentTrack);
                intent.putExtra (EXTRA_PLAYER_TYPE, PLAYER_TYPE);

                startService (intent);

                getEventName ();
                getActivityTitleForAnalytics ();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());

                startService (intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying ()) {
                startService (new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ()));
            }
            else if (playlist != null) {
                playlist.previous ();

                RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            }
            else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying ()) {
                startService (new Intent (audioService.getNextAction (), null, this, audioService.getClass ()));
            }
            else if (playlist != null) {
                playlist.next (Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            }
            else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            if (getPlayOrder () == Playlist.PlayOrder.SEQUENTIAL) {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                String message = getString (R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                String message = getString (R.string.audio_shuffle_is_off);
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (loopMode) {
                case OFF: {
                    loopMode = Playlist.RepeatMode.ONE_TRACK;
            		String message = getString (R.string.repeating_current_song);
            			
                    setRepeatMode (loopMode, message);

                    break;
                }

                case ONE_TRACK: {
                    loopMode = Playlist.RepeatMode.ALL_TRACKS;
            		String message = getString (R.string.repeating_all_songs);

                    setRepeatMode (loopMode, message);

                    break;
                }

                case ALL_TRACKS: {
                    loopMode = Playlist.RepeatMode.OFF;
            		String message = getString (R.string.repeat_is_off);

                    setRepeatMode (loopMode, message);

                    break;
                }
            }
        }
    }

    /**
     * Decodes context menu choices: the group id picks the action and the item id is the playlist
     * index given in onCreateContextMenu. Items with id -1 and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean result = true;

        int id = item.getItemId ();

        if (id != -1) {
            int groupId = item.getGroupId ();

            switch (groupId) {
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (id);

                        if (audioItem != null) {
                            // Set before showDialog, because preparing the progress dialog reads
                            // it to start the fetch.
                            pendingTrackItem = audioItem;

                            showDialog (DIALOG_GETTING_METADATA);
                        }
                    }

                    break;
                }

                case GROUP_RINGTONE: {
                    if (ringtonePending) {
                        // When the app may write system settings, it goes straight to the
                        // storage-permission check; otherwise it asks for the write-settings
                        // permission first.
                        if (canWriteSettings ()) {
                            setRingtoneChecked (SET_RINGTONE_REQUEST, id);
                        }
                        else {
                            setRingtoneWithWriteSettings (SET_RINGTONE_REQUEST, id);
                        }
                    }

                    break;
                }

                case GROUP_NOTIFICATION: {
                    if (notificationPending) {
                        if (canWriteSettings ()) {
                            setRingtoneChecked (SET_NOTIFICATION_REQUEST, id);
                        }
                        else {
                            setRingtoneWithWriteSettings (SET_NOTIFICATION_REQUEST, id);
                        }
                    }

                    break;
                }

                case GROUP_ALARM: {
                    if (alarmPending) {
                        if (canWriteSettings ()) {
                            setRingtoneChecked (SET_ALARM_REQUEST, id);
                        }
                        else {
                            setRingtoneWithWriteSettings (SET_ALARM_REQUEST, id);
                        }
                    }

                    break;
                }

                case GROUP_SHARE: {
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem (id);

                            if (audioItem != null) {
                                String extra = buildListeningText (audioItem);

                                if (extra.length () == 0) {
                                    extra = getString (R.string.listening_to, ShareHelper.getActivityName (this, podcastId));
                                }

                                intent = new Intent (Intent.ACTION_SEND);

                                intent.setType ("text/plain");

                                intent.putExtra (Intent.EXTRA_TEXT, extra);
                            }
                            else {
                                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                            }
                        }
                        else {
                            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                        }

                        if (intent != null) {
                            startActivity (intent);
                        }
                    }

                    break;
                }

                case GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (id);

                        if (audioItem != null && audioItem.isRemote ()) {
                            if (!audioItem.trackType.isLiveStream ()) {
                                int requestCode = RequestCodes.next ();

                                String title = audioItem.title;
                                // A fresh request code keeps this pending play intent distinct
                                // from others. It goes to the cache service with the download
                                // request and autoplay set, directly when bound, or inside a start
                                // intent that also starts the service when not.
                                PendingIntent pendingIntent = playPendingIntent (this, playlist, id, title, requestCode);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload (audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent startIntent = new Intent (ACTION_CACHE_DOWNLOAD, null, getApplicationContext (), AudioCacheService.class);

                                        startIntent.putExtra (EXTRA_FROM_URI, audioItem.uri);
                                        startIntent.putExtra (EXTRA_AUTOPLAY, true);
                                        startIntent.putExtra ("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService (startIntent);
                                    }

                                    getEventName ();
                                    getActivityTitleForAnalytics ();
                                }
                                else {
                                    Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
                                }
                            }
                        }
                    }

                    break;
                }

                case GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (id);

                        if (audioItem != null && audioItem.isRemote ()) {
                            if (!audioItem.trackType.isLiveStream ()) {
                                // With no bound cache service the download is requested by a start
                                // intent, which also starts the service; otherwise it is queued
                                // directly.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent (ACTION_CACHE_DOWNLOAD, null, getApplicationContext (), AudioCacheService.class);

                                    intent.putExtra (EXTRA_FROM_URI, audioItem.uri);
                                    intent.putExtra (EXTRA_AUTOPLAY, false);

                                    startService (intent);
                                }
                                else {
                                    audioCacheService.queueDownload (audioItem.uri, false);
                                }
                            }
                        }
                    }

                    break;
                }

                case GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem (id);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload (audioItem.uri);
                        }
                    }

                    break;
                }

                // Play and stream share one path through playTrack, which also sends any saved
                // resume position.
                case GROUP_STREAM:
                case GROUP_PLAY:
                {
                    playTrack (id);

                    getEventName ();
                    getActivityTitleForAnalytics ();

                    break;
                }

                case GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex (id);

                        // Pause and stop act only on this list's current track in the player; the
                        // service gets this screen's player type and is marked active before the
                        // intent is sent.
                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setPlaylistActive (true);

                            Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());

                            startService (intent);
                        }
                    }

                    break;
                }

                case GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex (id);

                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setPlaylistActive (true);

                            Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());

                            startService (intent);
                        }
                    }

                    break;
                }

                case GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex (id);

                        // The current track is also sought to 0 in the player; for any track the
                        // cached resume position becomes 0, so the next play starts from the top,
                        // and the rows are redrawn.
                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setPlaylistActive (true);

                            audioService.seekTo (0);

                            // Clear the cached play position also
                            //
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress (playlist.getUri (id), 0);
                            }

                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            // Clear the cached play position for a stopped track also
                            //
                            audioCacheService.setDownloadProgress (playlist.getUri (id), 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged ();
                            }
                        }
                    }

                    break;
                }

                case GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (id);

                        if (audioItem != null) {
                            // Without a bound cache service the delete is sent as a start intent;
                            // with one, the cached file is deleted through it directly.
                            if (audioCacheService == null) {
                                Intent intent = new Intent ("com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);

                                intent.putExtra (EXTRA_FROM_URI, audioItem.uri);

                                startService (intent);
                            }
                            else {
                                audioCacheService.deleteCachedFile (audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                default: {
                    result = super.onContextItemSelected (item);
                }
            }
        }
        else {
            result = super.onContextItemSelected (item);
        }

        return result;
    }
}
