/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting through two bound services, the audio player and the audio cache, plus a
 * playlist manager service. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so code that touches
 * audioService or audioCacheService checks them for null first. The playlist is built straight
 * from resource arrays or, when it is expandable, arrives through the manager's LOAD and EXPAND
 * broadcasts, which replace `playlist`, push it into the player and rebuild the adapter. A
 * CacheSyncTask reconciles cache states with files on disk and with the player whenever a service
 * connects or a cache file finishes loading. Track-info dialogs, the permission steps for
 * ringtones and the context and options menus all read and write the shared `playlist`,
 * `pendingPermission*` and `trackInfo*` fields.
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
 * The list adapter calls back into openEpisode and onCreateContextMenu with a row position, and
 * the player buttons in the layout reach onClick.
 */
public class Podcast_1592420934_3537b5e553 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to carry on
     * with the ringtone request that was waiting for that access.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Preferences file that holds only the repeat mode, stored under EXTRA_REPEAT_MODE by
     * setRepeatMode and read back by getSavedRepeatMode.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.valtavio.BibleNIVStudyFree.SoundBoardActivity";
    private static final String EXTRA_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Each time the cache service connects, or onStart finds it already bound, it is switched to
     * this file and then told to preload PODCAST_CACHE_FILENAME. A LOADED broadcast naming either
     * file starts a CacheSyncTask.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PODCAST_CACHE_FILENAME = "Podcast_1592420934_3537b5e553_cache.dat";
    /**
     * File the playlist manager loads from, saves to and expands into; loadPlaylist,
     * expandPlaylist, savePlaylist and buildPlayIntent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1592420934_3537b5e553_playlist.json";
    /**
     * Id given to every playlist this screen builds, whether from resources in onCreate or as the
     * header for an expansion.
     */
    private static final String PLAYLIST_KEY = "Podcast_1592420934_3537b5e553/podcast_playlist_4";
    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is a progress dialog whose
     * onPrepareDialog starts the lookup, and DIALOG_TRACK_INFO then shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * MENU_* values act as context-menu group ids for the sound-setting and share entries, beside
     * the GROUP_* ids. Every context entry uses the row position as its item id, which
     * onContextItemSelected reads back as the track index.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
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
     * Handled by onContextItemSelected, though onCreateContextMenu never adds an entry in this
     * group.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Permission request codes, echoed back into onRequestPermissionsResult and also kept in
     * pendingPermissionRequest while a dialog or the system prompt is open. Each one chooses the
     * RingtoneManager type that is set once access is granted.
     */
    private static final int PERMISSION_RINGTONE_REQ = 1;
    private static final int PERMISSION_NOTIFICATION_REQ = 2;
    private static final int PERMISSION_ALARM_REQ = 3;
    /**
     * Stays -1 until onCreate asks ShareHelper for it; the share paths use it to name the screen
     * when a track gives no text.
     */
    int activityIndex = -1;
    /**
     * Gates the Download and Download-and-play entries in the context menu.
     */
    private static boolean downloadOptionsEnabled = true;
    private static AndromoActivity.ActivityNavigator parentChecker = new AndromoActivity.ActivityNavigator();
    /**
     * True from the moment the track-info dialog is shown until its OK button or cancel. It is
     * saved in the instance state, and on recreation it forces the playlist to be reloaded with an
     * age limit of 0.
     */
    boolean trackInfoShowing;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean configurationChanging;
    /**
     * When true, the first time both the playlist and the audio service are present, track 0
     * starts playing. Each auto-play path sets it back to false.
     */
    private boolean needsAutoStart;
    private Playlist playlist;
    /**
     * Last text shown as the track title, kept so onSaveInstanceState can store it and onCreate
     * can show it again.
     */
    private String statusText;
    /**
     * Sound type and row waiting on a permission outcome; -1 means nothing is waiting. Every
     * outcome (grant, denial, cancel, negative button) resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu sees it and shows the spinner then.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it only for an expandable
     * playlist.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand. It decides
     * whether onCreate and onRestart go through the manager, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * A single reused toast, so a quick run of repeat-button presses replaces its text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;
    private int lastSelectionColor = 0xdfffffff;
    private int defaultSelectionColor = 0xdfffffff;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The started flags are set as soon as a bind is requested, and the bound flags when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind that was asked for but has not connected yet is still released.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private boolean timeBlinkVisible = false;
    /**
     * Stream URL whose last metadata lookup returned nothing. onPrepareDialog skips a new lookup
     * for it. It is saved under the key "LastBad7Html".
     */
    volatile String lastUrlWithoutMetadata;
    private AudioCacheApi cacheListData;
    /**
     * Row named by the launching intent's "AutoPlayTrack" extra, -1 for none. It plays once, as
     * soon as both the playlist and the audio service are available, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Item whose info is being fetched. onSaveInstanceState parcels it, so a recreated activity
     * reopens the progress dialog and runs the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup now running. It is cancelled if the progress dialog is cancelled or the activity is
     * destroyed, and cleared by each result callback.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * The handler is bound to the thread that builds the activity. showTrackInfo and the asset
     * error path post dialog work to it, so that work runs on the UI thread even when it is
     * triggered from a task callback.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection is made.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
            // The service object comes from the binder's serviceReference. Its get can give null,
            // which the playlist branch below checks for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            // The service has no list: hand it this one. playerType 2 is the value this screen
            // sends everywhere as PLAYER_TYPE.
            if (playlist != null && audioService != null) {
                final Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                else {
                    // The service already holds the same list: adopt the service's object so that
                    // the activity, the service and the adapter share one copy, with its current
                    // index and player state. A different list is left untouched, so other
                    // playback keeps going.
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        EpisodeAdapter adapter =
                                (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }

                // Reconcile the cache states with whatever the service is now playing.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A row named by the launching intent takes precedence over the plain auto-start
                // of track 0. Both flags are cleared so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoStart = false;
                }
                else if (needsAutoStart) {
                    playTrack(0); // start playing the first track on the playlist
                    needsAutoStart = false;
                }
            }

            // Rebuilds the options menu, so onPrepareOptionsMenu works out again whether "go to
            // current track" can be shown.
            supportInvalidateOptionsMenu();
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Called when the connection is made.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The cache file is switched first, then the podcast cache is preloaded; the LOADED
            // broadcast for either file later starts another sync.
            audioCacheService.switchToFile(AUDIO_CACHE_FILENAME);
            audioCacheService.preload(PODCAST_CACHE_FILENAME);

            // The cache service may connect after the audio service, so this marks the player's
            // list active again when it is this one.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }

            final EpisodeAdapter adapter =
                    (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Rows need the cache to show download and playback states.
                adapter.setAudioCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            audioCacheBound = false;
            // Once the service is gone the adapter is detached from it, so rows stop reading from
            // the lost connection.
            cacheListData = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache((AudioCacheApi) null);
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so the label blinks
     * when the runnable is called again and again.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reads the player position in milliseconds, writes it to the seek bar and the time label, and
     * posts itself again after 1000 ms while the service reports playing. Once playback stops the
     * loop ends, and onStop also breaks it by setting seekBar to null. A position of -1 means
     * there is no position: the bar gets -1 and the label reads "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        // The label is looked up the first time it is needed, because the field
                        // can be null before the first use.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(progress));
                        }
                    }
                    else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Snapshot of what the track-info dialog shows. onPrepareDialog reads it, onSaveInstanceState
     * stores it and onCreate restores it, so the dialog survives rotation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Wraps the play intent as a service PendingIntent. Because flags are 0, an existing
     * PendingIntent with the same request code and an equal intent is returned with its old
     * extras, so callers pass a fresh RequestCodes.next() value so that each track's extras stay
     * separate.
     */
    static PendingIntent createPlayPendingIntent(final Context callingContext,
                                                 final Playlist playlist,
                                                 final int trackIndex,
                                                 final String archiveOrgItem,
                                                 final int requestCode) {
        final Intent playIntent = buildPlayIntent(callingContext, playlist,
                trackIndex, archiveOrgItem);
        return PendingIntent.getService(callingContext, requestCode,
                playIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is one, the manager's action prefix and, if present, the item title. It also
     * carries, under PLAYLIST_LOAD_INTENT, a PendingIntent for the manager's load of
     * PLAYLIST_FILENAME, with its own request code.
     */
    private static Intent buildPlayIntent(final Context callingContext,
                                          final Playlist playlist,
                                          final int trackIndex,
                                          final String archiveOrgItem) {
        final Intent playIntent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null,
                callingContext, AudioService.class);
        playIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1592420934_3537b5e553_PlaylistManager.getActionPrefix());
        if (archiveOrgItem != null && !archiveOrgItem.isEmpty()) {
            playIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TITLE", archiveOrgItem);
        }

        final Intent loadIntent = Podcast_1592420934_3537b5e553_PlaylistManager.createLoadIntent(callingContext,
                PLAYLIST_FILENAME);
        final int loadRequestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(callingContext,
                loadRequestCode, loadIntent, 0);
        playIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return playIntent;
    }

    /**
     * Puts the base text into the listening_to string; an item with neither title nor URI gives an
     * empty base, which the share code treats as "no description".
     */
    private String buildTrackDescription(final AudioItem item) {
        final String trackDescriptionBase = buildTrackDescriptionBase(item);
        return getString(R.string.listening_to, trackDescriptionBase);
    }

    /**
     * With no title the result is the URI, or "" when that is empty too. With a title the result
     * is "title (album, artist, date) uri", where each part inside the brackets appears only if it
     * is present and the brackets are dropped when all three are missing. For example, title "Ep
     * 1" with no album, artist "Artist" and a pubDate gives "Ep 1 (Artist, <short date>) "
     * followed by the URI.
     */
    private String buildTrackDescriptionBase(final AudioItem item) {
        String trackDescriptionBase = "";
        if (item != null) {
            final String title = item.title;
            if (title == null || title.length() <= 0) {
                final String shortURL = item.uri;
                if (shortURL != null && shortURL.length() > 0) {
                    trackDescriptionBase = item.uri;
                }
            }
            else {
                trackDescriptionBase = title;

                // check for other metadata
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.pubDate;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackDescriptionBase += " (";

                    if (hasAlbum) {
                        trackDescriptionBase += album;

                        if (hasArtist) {
                            trackDescriptionBase += ", " + artist;
                        }

                        if (hasYear) {
                            // pubDate is parsed and shown as an abbreviated date, in the device's
                            // locale, using DateUtils.
                            final Date yearDate = DateParser.parse(year);
                            trackDescriptionBase += ", " +
                                    DateUtils.formatDateTime(
                                    Podcast_1592420934_3537b5e553.this, yearDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        trackDescriptionBase += artist;

                        if (hasYear) {
                            final Date yearDate = DateParser.parse(year);
                            trackDescriptionBase += ", " +
                                    DateUtils.formatDateTime(
                                            Podcast_1592420934_3537b5e553.this, yearDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        final Date yearDate = DateParser.parse(year);
                        trackDescriptionBase += DateUtils.formatDateTime(
                                        Podcast_1592420934_3537b5e553.this,
                                        yearDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackDescriptionBase += ")";
                }

                // A space keeps the description and the URI after it apart.
                if (trackDescriptionBase.length() > 0) {
                    trackDescriptionBase += " ";
                }
                trackDescriptionBase += item.uri;
            }
        }

        return trackDescriptionBase;
    }

    /**
     * Records the request so the later callbacks know which sound type and row to set. If storage
     * access is missing, the user either gets an explanation dialog first or goes straight to the
     * system prompt, and the answer comes back in onRequestPermissionsResult. If access is already
     * granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestStoragePermissionAndSet(final int requestCode,
                                                final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(
                Podcast_1592420934_3537b5e553.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Podcast_1592420934_3537b5e553.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String permissionRequestExplanation =
                        getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequestExplanation,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                      final int whichButton) {
                                switch(whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending code, which still equals
                                        // requestCode at this point since the dialog was opened
                                        // just above.
                                        ActivityCompat.requestPermissions(
                                                Podcast_1592420934_3537b5e553.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    // Negative button, and any other button, drop the pending
                                    // request, so a later callback cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through-do nothing
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                        Podcast_1592420934_3537b5e553.this,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the
                // result of the request.
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                case PERMISSION_RINGTONE_REQ:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION_REQ:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM_REQ:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, as long as the saved copy is no older
     * than ageOutMilliseconds. The result comes back as PLAYLIST_LOADED, handled as a new list, or
     * PLAYLIST_NOT_LOADED, which sets off an expansion. onCreate passes 86400000 (24 hours), or 0
     * when a track-info dialog is being restored.
     */
    private void loadPlaylist(final long ageOutMilliseconds) {
        final Intent intent = new Intent(
                "com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.action.LOAD",
                null, Podcast_1592420934_3537b5e553.this,
                Podcast_1592420934_3537b5e553_PlaylistManager.class);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // how old can saved playlist file be and still be reloaded
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageOutMilliseconds);
        startService(intent);
    }

    /**
     * Called from the metadata callback and from the asset error path, which may not run on the UI
     * thread. It clears the lookup state at once and posts the dialog work to the handler. Artist,
     * album and year are blanked, so onPrepareDialog hides those rows for streams and unreadable
     * assets.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without stream metadata, only the item title is shown and the stream block
                    // stays empty, which hides it.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator =
                                System.getProperty("line.separator");
                        trackInfoTitle =
                                item.title;
                        // The stream's current song goes under the item title, after two line
                        // separators, when the stream reports one.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        }
                        // Stream block, one fact per line: online or offline (from streamStatus),
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                            getString(metadata.streamStatus != 0 ?
                                    R.string.metadata_status_online :
                                            R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastUrlWithoutMetadata(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton. Back or tapping
     * outside goes to cancelListener, which the callers use to clear the pending request.
     */
    private void showPermissionDialog(final String permissionRequestExplanation,
                               final DialogInterface.OnClickListener listener,
                               final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(
                Podcast_1592420934_3537b5e553.this)
                .setMessage(permissionRequestExplanation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null URL or one equal to `lastUrlWithoutMetadata`. `onPrepareDialog`
     * then shows empty metadata instead of starting a `MetadataTask` for that URL.
     */
    private boolean differsFromLastUrlWithoutMetadata(final String shoutcastMetadataUrl) {
        boolean different = true;

        if (shoutcastMetadataUrl == null ||
                shoutcastMetadataUrl.equals(lastUrlWithoutMetadata)) {
            different = false;
        }

        return different;
    }

    /**
     * Used when the app may not change system settings. The positive button opens the system
     * screen for this package with REQUEST_WRITE_SETTINGS_PERMISSION, and onActivityResult carries
     * on to the storage step if access was given. Any other way out clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        final String writeSettingsPermissionRequestText =
                getString(R.string.write_settings_permission_request);
        showPermissionDialog(writeSettingsPermissionRequestText,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog,
                                          final int whichButton) {
                    switch(whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent writeSettingsIntent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package, so the settings screen opens
                            // on its own entry.
                            writeSettingsIntent.setData(Uri.parse("package:com.valtavio.BibleNIVStudyFree"));
                            startActivityForResult(
                                    writeSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // fall through-do nothing
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /** The mode setRepeatMode stored last, OFF while none is stored. */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored text no longer names a RepeatMode
        // constant.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .getString(EXTRA_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the player and the playlist when they exist, and stores it with a
     * synchronous commit so getSavedRepeatMode sees it when the next list loads. The repeat button
     * passes a message and gets a toast; the options-menu entries pass null and show nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String displayMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences preferences =
            getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(EXTRA_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(displayMessage);
                toast.show();
            }
        }
    }

    // keeps the player service's copy of the playlist in step with the loaded one
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Both callers assign the new list to `playlist` before calling, so the matches test
        // compares the player's list with the new one. A player on a different list is left alone.
        // A player on the same list whose copy no longer matches keeps its place: its old index is
        // kept if it still points at the playing item, otherwise the playing item is looked up in
        // the new list by item and then by URI. The index is applied only if it is valid.
        if (audioService != null && newPlaylist != null) {
            final Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // find and synch the new list with the old list
                    int oldCurrentTrack = playerPlaylist.getCurrentIndex();
                    if (oldCurrentTrack == -1 || !AudioItem.areSameTrack(
                            playerPlaylist.getItem(oldCurrentTrack),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldCurrentTrack = newPlaylist.indexOf(currentItem);
                            if (oldCurrentTrack == -1) {
                                oldCurrentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            oldCurrentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldCurrentTrack)) {
                        newPlaylist.setCurrentIndex(oldCurrentTrack);
                    }
                }

                // The new list takes over the player's state, so rows keep showing playing or
                // paused after the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // A player with no list, or with this one, is always given the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * statusText is stored, so the text survives recreation. The view is looked up again when the
     * cached reference is null, which playTrack and onStop cause.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The row must be in the adapter, because the item is taken from it; with no item or no player
     * nothing plays, although the playlist index has already moved. The player gets this list and
     * a PLAY intent for the row. If the cache has a stored position of 0 or more for the URI, it
     * is sent as SEEK_TO, so playback resumes where it left off; a rewind sets that stored value
     * to 0.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem sound = null;
        if (adapter != null) {
            sound = adapter.getItem(trackIndex);
        }
        if (sound != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);

            final Intent startSoundIntent = new Intent(audioService.getPlayAction(),
                    null, Podcast_1592420934_3537b5e553.this, audioService.getClass());
            startSoundIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);

            // check for download in progress and get the offset
            if (audioCacheService != null) {
                final String shortURL = sound.uri;
                int offset = audioCacheService.getDownloadProgress(shortURL);
                if (offset >= 0) {
                    startSoundIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", offset);
                }
            }

            startService(startSoundIntent);
            // Dropped so setTrackTitle looks the title view up again.
            trackTitleView = null;
            // Binding here covers a tap that comes before the onStart binding has connected; the
            // connection callback then handles this list.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(startSoundIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each check has its own toast: unmounted external storage, no playlist, no item at the index,
     * a live stream, or a ringtone on a device without a phone radio. Otherwise SetRingtoneService
     * is started with the item, the playlist folder and the type. Its RINGTONE_SET and ERROR
     * broadcasts are received by SetRingtoneReceiver, which takes no action on them.
     */
    private void setRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem fileInfo = null;
                if (playlist.isValidIndex(trackIndex)) {
                    fileInfo = playlist.getItem(trackIndex);
                }
                if (fileInfo != null) {
                    if (fileInfo.trackType.isLiveStream()) {
                        final String soundTypeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(Podcast_1592420934_3537b5e553.this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast_1592420934_3537b5e553.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent setRingtoneIntent = new Intent(
                                Podcast_1592420934_3537b5e553.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.valtavio.BibleNIVStudyFree.SetRingtoneService.AUDIO_ITEM",
                                fileInfo);
                        setRingtoneIntent.putExtra("com.valtavio.BibleNIVStudyFree.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.valtavio.BibleNIVStudyFree.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(Podcast_1592420934_3537b5e553.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Podcast_1592420934_3537b5e553.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final String soundTypeName =
                    getSoundTypeName(ringtoneType);
            Toast.makeText(Podcast_1592420934_3537b5e553.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameResId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Puts an empty header playlist (id, manual source, play order, repeat off, episode activity
     * class) into the manager's shared slot before starting EXPAND. The intent carries the four
     * resource arrays and the file name, and asks for a save after expanding. The spinner shown
     * here is hidden by the EXPANDED broadcast or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast_1592420934_3537b5e553_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_KEY;
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.playOrder = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553_Episode";
        Podcast_1592420934_3537b5e553_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1592420934_3537b5e553_track_files);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1592420934_3537b5e553_track_titles);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1592420934_3537b5e553_track_descriptions);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1592420934_3537b5e553_track_types);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The first call creates the adapter; later calls give the existing adapter the current list
     * and, when bound, the cache. The saved scroll position is then applied. Auto-play runs only
     * when the player is stopped, or paused on a different list, so a track from this list that is
     * playing or paused is not interrupted. In onCreate the player is not bound yet, so auto-play
     * waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create an adapter
            final EpisodeAdapter adapter = new EpisodeAdapter(Podcast_1592420934_3537b5e553.this,
                    this, Podcast_1592420934_3537b5e553.this, playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1592420934_3537b5e553);
            recyclerView.setAdapter(adapter);
        }
        else {
            EpisodeAdapter adapter =
                    (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playerPlaylist = audioService.getPlaylist();
                final boolean playerIsPlayingRequestedPlaylist =
                        playlist.isSamePlaylist(playerPlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playerIsPlayingRequestedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested row is dropped even when the player was busy, so a later refresh
                // does not start it.
                autoPlayTrack = -1;
            }
            else {
                if (!needsAutoStart) {
                    return;
                }
                Playlist playerPlaylist = audioService.getPlaylist();
                final boolean playerIsPlayingRequestedPlaylist =
                        playlist.isSamePlaylist(playerPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerIsPlayingRequestedPlaylist)) {
                    playTrack(0); // start playing the first track on the playlist
                }
            }

            needsAutoStart = false;
        }
    }

    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            }
            else {
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's preferences and defaults to row 0; savePlaybackState
     * writes it.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int savedScrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedScrollPosition);
            }
        }
    }

    /**
     * Stores the first row that is fully visible (0 when none is), along with the playlist's
     * player state and current index, using a synchronous commit. It runs in onPause and before a
     * refresh, and does nothing until a layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the player and the playlist exist and the player holds this list; the
     * receivers and buttons use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playlistMatches = false;
        if (audioService != null && playlist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            playlistMatches = playlist.isSamePlaylist(playerPlaylist);
        }

        return playlistMatches;
    }

    /**
     * Below API 23 this is always true. From API 23 on it asks Settings.System.canWrite, which
     * reflects the special access the user grants on the settings screen.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Podcast_1592420934_3537b5e553.this);
        }

        return canWriteSettings;
    }

    /**
     * A device counts as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE;
     * with no TelephonyManager at all it also counts as having one.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio = true;

        final TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneRadio = false;
            }
        }

        return hasPhoneRadio;
    }

    private static boolean isExternalStorageMounted() {
        boolean externalStorageIsMounted = false;
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            externalStorageIsMounted = true;
        }

        return externalStorageIsMounted;
    }

    /**
     * False without a bound cache service or with an empty name; otherwise the service turns the
     * name into a path and the file system is checked.
     */
    private boolean cacheFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * If the refresh item exists, its action view is expanded and the flag is cleared. If it does
     * not exist yet, the flag stays true, so onCreateOptionsMenu shows the spinner once the item
     * is made.
     */
    private void showRefreshSpinner() {
        progressActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    private void hideRefreshSpinner() {
        progressActive = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    /**
     * The current list goes into the manager's shared slot first, and then SAVE is started; the
     * later PLAYLIST_SAVED broadcast takes no action.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.action.SAVE",
                null, Podcast_1592420934_3537b5e553.this,
                Podcast_1592420934_3537b5e553_PlaylistManager.class);
        intent.putExtra("com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Podcast_1592420934_3537b5e553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void openEpisode(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent launchIntent = new Intent(Podcast_1592420934_3537b5e553.this,
                Podcast_1592420934_3537b5e553_Episode.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1592420934_3537b5e553_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast_1592420934_3537b5e553.this, new ActivityLauncher(
                Podcast_1592420934_3537b5e553.this, launchIntent));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Example: a remote episode in state NONE that is not the player's current row gets
            // Download and play, Download, Stream, and Rewind if a position greater than 0 is
            // stored for it.
            if (audioCacheService != null) {
                // show right menu choices depending on state
                if (item != null && item.isRemote() && !item.isStreamOnly() &&
                        !audioCacheService.isAvailable(item.uri)) {
                    if (downloadOptionsEnabled) {
                        final String shortURL = item.uri;
                        boolean includeDownloadAndPlay = false;
                        if (audioCacheService != null) {
                            final CacheItem.CacheState cacheState = audioCacheService.getStatus(shortURL);
                            // Download entries are offered only when the item is not already
                            // queued, downloading, downloaded or playing; Download and play is
                            // also hidden while it streams.
                            if ((cacheState != CacheItem.CacheState.QUEUED &&
                                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                                    cacheState != CacheItem.CacheState.PLAYING)) {
                                includeDownloadAndPlay = true;
                            }
                        }
                        if (includeDownloadAndPlay) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, position, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    boolean currentlyDownloading = false;
                    final String shortURL = item.uri;
                    if (audioCacheService != null &&
                            audioCacheService.getStatus(shortURL) == CacheItem.CacheState.DOWNLOADING) {
                        currentlyDownloading = true;
                    }
                    if (currentlyDownloading) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is hidden while the item streams, downloads, is downloaded or plays.
                    boolean includeStream = false;
                    if (audioCacheService != null) {
                        final CacheItem.CacheState cacheState = audioCacheService.getStatus(shortURL);
                        if ((cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING)) {
                            includeStream = true;
                        }
                    }
                    if (includeStream) {
                        menu.add(GROUP_STREAM, position, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    boolean isThisPlaylistPlaying = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isThisPlaylistPlaying = true;
                    }
                    boolean isCurrentRow = false;
                    if (isThisPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        isCurrentRow = true;
                    }
                    // Pause, Stop and Rewind apply to the player's current row of this list. For
                    // any other row, Rewind appears only if a resume position greater than 0 is
                    // stored.
                    if (isCurrentRow && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentRow &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        final int downloadProgressMilliseconds = audioCacheService.getDownloadProgress(item.uri);
                        if (downloadProgressMilliseconds > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isThisPlaylistPlaying = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isThisPlaylistPlaying = true;
                    }
                    boolean isRowPlaying = false;
                    if (isThisPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        isRowPlaying = true;
                    }
                    // Here the state comes from the playlist, which syncServicePlaylist and the
                    // connection keep in step with the player.
                    AudioService.PlayerState playerState = playlist.playerState;

                    // Play stays available unless this exact row is playing, so a paused or
                    // stopped current row can be resumed.
                    if (!isRowPlaying || playerState !=
                            AudioService.PlayerState.Playing) {
                        menu.add(GROUP_PLAY, position, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (isRowPlaying) {
                        if (playerState == AudioService.PlayerState.Playing || playerState ==
                                AudioService.PlayerState.Preparing) {
                            menu.add(GROUP_PAUSE, position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(GROUP_STOP, position, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        final int downloadProgressMilliseconds = audioCacheService.getDownloadProgress(item.uri);
                        if (downloadProgressMilliseconds > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for items the cache reports as available.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(GROUP_DELETE, position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1592420934_3537b5e553_activity_title);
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
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is checked with the "material" key through the shared
        // ActivityNavigator.
        return parentChecker.canNavigateToParent(Podcast_1592420934_3537b5e553.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // retry pending permission request
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest,
                            pendingPermissionTrack);
                }
            }
            else {
                // clear pending request
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view){
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent playItemIntent = new Intent(audioService.getPlayAction(), null,
                        Podcast_1592420934_3537b5e553.this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playItemIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
                playItemIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
                startService(playItemIntent);
                final String eventName = getAnalyticsEventName();
                final String pageTitle = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent audioServiceIntent = new Intent(audioService.getPauseAction(),
                        null, Podcast_1592420934_3537b5e553.this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent audioServiceIntent = new Intent(audioService.getStopAction(),
                        null, Podcast_1592420934_3537b5e553.this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist()) {
                final Intent audioServiceIntent = new Intent(
                        audioService.getPreviousAction(), null, Podcast_1592420934_3537b5e553.this,
                        audioService.getClass());
                startService(audioServiceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Podcast_1592420934_3537b5e553.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist()) {
                final Intent audioServiceIntent = new Intent(
                        audioService.getNextAction(), null,
                        Podcast_1592420934_3537b5e553.this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Podcast_1592420934_3537b5e553.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            final Playlist.PlayOrder shuffleMode = getShuffleMode();
            String displayMessage = "";
            if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                final Playlist.PlayOrder newShuffleMode = Playlist.PlayOrder.SHUFFLE;
                displayMessage = getString(R.string.audio_shuffle_is_on);
            }
            else {
                final Playlist.PlayOrder newShuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                displayMessage = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast each time; with
            // no playlist, the mode is read as OFF, so the first press turns on single-track
            // repeat.
            final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handledItem = true;
        final int groupId = item.getGroupId();
        final int trackIndex = item.getItemId();

        // check for group ID
        if (trackIndex != -1) {
            switch (groupId) {
                default:
                    handledItem = super.onContextItemSelected(item);
                    break;

                // Only remote items that are not live streams can be downloaded. The play
                // PendingIntent, with a fresh request code and the item title, is handed over for
                // use once the download is done. A bound cache service takes it directly;
                // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.trackType.isLiveStream()) {
                            final int autoPlayPendingIntentRequestCode =
                                    RequestCodes.next();
                            final PendingIntent autoPlayIntent =
                                    createPlayPendingIntent(Podcast_1592420934_3537b5e553.this,
                                            playlist, trackIndex, audioItem.title,
                                            autoPlayPendingIntentRequestCode);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false,
                                            true, autoPlayIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent(
                                            "com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                final String eventName = getAnalyticsEventName();
                                final String pageTitle = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(Podcast_1592420934_3537b5e553.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same gate as above, but the download is queued with no play step afterwards,
                // falling back to a DOWNLOAD intent with AUTOPLAY false when the service is not
                // bound.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false);
                            }
                            else {
                                final Intent downloadIntent = new Intent(
                                        "com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; there is no fallback intent, so an unbound
                // service makes this do nothing.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Stream and Play both go through playTrack, which adds the stored resume offset
                // when the cache has one.
                case GROUP_STREAM:
                case GROUP_PLAY:
                    playTrack(trackIndex);
                    final String eventName = getAnalyticsEventName();
                    final String pageTitle = getActivityTitleForAnalytics();
                    break;

                // Pause and Stop act only when the row is the player's current track of this list;
                // for any other row the choice does nothing.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            final Intent audioServiceIntent = new Intent(
                                    audioService.getPauseAction(), null,
                                    Podcast_1592420934_3537b5e553.this, audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            final Intent audioServiceIntent = new Intent(
                                    audioService.getStopAction(), null,
                                    Podcast_1592420934_3537b5e553.this, audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;

                // On the current row the player seeks to 0 and the stored resume position is
                // reset. On any other row only the stored position is reset. Either way the rows
                // are redrawn, so the Rewind entry and the row state update.
                case GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                final String guid = playlist.getUri(trackIndex);
                                audioCacheService.setDownloadProgress(guid, 0);
                            }
                            listChanged = true;
                        }
                        else if (audioCacheService != null) {
                            final String guid = playlist.getUri(trackIndex);
                            audioCacheService.setDownloadProgress(guid, 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            final RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the cached file directly, or through a DELETE intent when the service is
                // unbound. The DELETED broadcast then shows a toast if the URL belongs to this
                // list.
                case GROUP_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                final Intent deleteIntent = new Intent(
                                        "com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // right lookup for that item.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Example on API 23 or later without settings access: an explanation dialog opens,
                // then the system settings screen, then onActivityResult, then the storage check
                // (with its own prompt if needed), then onRequestPermissionsResult, and finally
                // setRingtoneOrSound. With access already in place, the chain starts at the
                // storage check.
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(
                                    PERMISSION_RINGTONE_REQ, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    PERMISSION_RINGTONE_REQ, trackIndex);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(
                                    PERMISSION_NOTIFICATION_REQ, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    PERMISSION_NOTIFICATION_REQ, trackIndex);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(
                                    PERMISSION_ALARM_REQ, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    PERMISSION_ALARM_REQ, trackIndex);
                        }
                    }
                    break;

                // Share text is the track description. An item with neither title nor URI falls
                // back to "listening to" followed by this screen's name. No playlist, or no item,
                // gives a toast and no share.
                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        // if we have a sound file to share
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String description =
                                        buildTrackDescription(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            ShareHelper.getActivityName(this, activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(Podcast_1592420934_3537b5e553.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Podcast_1592420934_3537b5e553.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
            }
        }
        else {
            handledItem = super.onContextItemSelected(item);
        }

        return handledItem;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1592420934_3537b5e553_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the index as not yet looked up.
        if (activityIndex == -1) {
            activityIndex = ShareHelper.getActivityIndex(Podcast_1592420934_3537b5e553.this);
        }

        boolean needReload = false;
        if (savedInstanceState != null) {
            // reload the values of specific variables
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a lookup that was running, needs fresh list data, so
            // the load below gets an age limit of 0.
            needReload = trackInfoShowing;
            lastUrlWithoutMetadata = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needReload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for auto-start track
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no row to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean launchedFromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoStart = false;

        if (!Podcast_1592420934_3537b5e553_PlaylistManager.isLoadingOrExpanding(
                Podcast_1592420934_3537b5e553.this)) {
            playlistExpandable = Playlist.isExpandable(
                    Podcast_1592420934_3537b5e553.this,
                    R.array.Podcast_1592420934_3537b5e553_track_types,
                    R.array.Podcast_1592420934_3537b5e553_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // 86400000 ms is 24 hours: a saved list younger than that is loaded instead of
                // being fetched again.
                long timeLimit = 86400000L;
                if (trackInfoShowing || needReload) {
                    // the track info dialog is being restored, so always reload
                    timeLimit = 0L;
                }
                loadPlaylist(timeLimit);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(Podcast_1592420934_3537b5e553.this);
                playlistBuilder.id = PLAYLIST_KEY;
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(
                        Podcast_1592420934_3537b5e553.this,
                        R.array.Podcast_1592420934_3537b5e553_track_files,
                        R.array.Podcast_1592420934_3537b5e553_track_titles,
                        R.array.Podcast_1592420934_3537b5e553_track_descriptions,
                        R.array.Podcast_1592420934_3537b5e553_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553_Episode";
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On a fresh start the manager's busy state alone cannot say whether this list
            // expands, so it is worked out from the resources; after recreation the restored value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        Podcast_1592420934_3537b5e553.this,
                        R.array.Podcast_1592420934_3537b5e553_track_types,
                        R.array.Podcast_1592420934_3537b5e553_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast_1592420934_3537b5e553_PlaylistManager.isExpanding(Podcast_1592420934_3537b5e553.this)) {
                showRefreshSpinner();
            }
        }

        // adjust volume controls to music streaming
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(Podcast_1592420934_3537b5e553.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(
                    Podcast_1592420934_3537b5e553.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(
                    Podcast_1592420934_3537b5e553.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(
                                        final DialogInterface dialog,
                                        final int whichButton) {
                                    trackInfoShowing = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                                final DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(Podcast_1592420934_3537b5e553.this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem shareMenuItem =
                menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(Podcast_1592420934_3537b5e553.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;

                final String eventName = getAnalyticsEventName();
                final String pageTitle = getActivityTitleForAnalytics();
                break;

            case R.id.preferences:
                final Intent intent = new Intent(Podcast_1592420934_3537b5e553.this,
                        PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.share:
                // if currently playing
                String shareTextPrompt = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; the URI alone is used
                    // then.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareTextPrompt = getString(R.string.listening_to,
                                title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareTextPrompt.length() > 0) {
                            shareTextPrompt += " ";
                        }

                        shareTextPrompt += audioItem.uri;
                    }
                }
                else {
                    // if a sound in playlist is selected
                    if (playlist != null) {
                        final int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem audioItem =
                                    playlist.getCurrentItem();
                            shareTextPrompt =
                                    buildTrackDescription(audioItem);
                        }
                    }
                }

                if (shareTextPrompt.length() == 0) {
                    shareTextPrompt = getString(R.string.listening_to,
                            ShareHelper.getActivityName(this, activityIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextPrompt);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.shuffle_mode_off:
                break;

            // Opens the episode screen on the current row only when the player holds this list and
            // a row is current; the break inside the if skips the "no current track" toast that
            // every other case gets.
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null && audioService != null) {
                    final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (playlistActive && currentTrackIndex != -1) {
                        final Intent viewCurrentIntent = new Intent(
                                Podcast_1592420934_3537b5e553.this,
                                Podcast_1592420934_3537b5e553_Episode.class);
                        viewCurrentIntent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        viewCurrentIntent.putExtra("TRACK_INDEX",
                                currentTrackIndex);
                        Podcast_1592420934_3537b5e553_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(viewCurrentIntent);
                        break;
                    }
                }
                Toast.makeText(Podcast_1592420934_3537b5e553.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Sends STOP to the player whichever list it is playing.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Podcast_1592420934_3537b5e553.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // set the content on the dialog options
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null) {
                    final String title = trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                final View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // shoutcast data
                final View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its new
                            // text; restored dialogs come back at the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use a stream-metadata lookup, unless that URL gave no metadata last
            // time, in which case empty metadata is shown at once. Bundled assets are read with
            // AssetInfoTask, and everything else with RemoteTrackInfoTask on the URI.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (differsFromLastUrlWithoutMetadata(audioItem.uri)) {
                        final String shoutcastMetadataUrl = audioItem.uri;
                        pendingTrackInfoItem = audioItem;
                        final MetadataTask.Listener metadataListener =
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onMetadataLoaded(final ShoutcastMetadata metadata) {
                                        // A station that gave no metadata is not asked again.
                                        lastUrlWithoutMetadata = metadata == null ? audioItem.uri : "";
                                        showTrackInfo(audioItem, metadata);
                                    }
                                };
                        final MetadataTask task = new MetadataTask(
                                metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[] {shoutcastMetadataUrl});
                    }
                    else {
                        final ShoutcastMetadata metadata = ShoutcastMetadata.empty();
                        showTrackInfo(audioItem, metadata);
                    }
                }
                else {
                    pendingTrackInfoItem = audioItem;
                    final TrackInfoTask.Listener trackInfoListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(final String title,
                                                              final String album,
                                                              final String artist,
                                                              final String year) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // An empty tag title falls back to the item title. The other
                                    // tags are shown as read, and empty ones hide their rows.
                                    trackInfoTitle = title != null && title.length() > 0
                                            ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;

                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }

                                @Override
                                public void onError() {
                                    // The tags could not be read: the progress dialog goes and a
                                    // toast says so.
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Podcast_1592420934_3537b5e553.this,
                                            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(
                                trackInfoListener);
                        trackInfoTask = task;
                        try {
                            final String localPath = audioItem.uri;
                            // A dialog restored after rotation may come before the playlist is
                            // loaded.
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder opens "ep1.mp3" unchanged.
                            final String relativePath = folder != null && !"".equals(folder)
                                    ? folder + "/" + localPath : localPath;
                            final AssetFileDescriptor afd = getAssets().openFd(relativePath);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (final IOException e) {
                            // An asset that cannot be opened still gets a dialog, through
                            // showTrackInfo with no metadata, which shows the item title and
                            // description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (audioItem != null) {
                                            showTrackInfo(audioItem, null);
                                        }
                                        else {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                                trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
            }
            else {
                // No pending item means there is nothing to look up, for example after recreation,
                // so the progress dialog is removed on the next pass of the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean handled = false;
        final MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean playlistActive = false;
            int currentTrackIndex = -1;
            if (playlist != null && audioService != null) {
                playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
            }

            gotoCurrentItem.setVisible(playlistActive && currentTrackIndex != -1);
        }

        handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQ:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION_REQ:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM_REQ:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status =
            Podcast_1592420934_3537b5e553_PlaylistManager.readStatus(Podcast_1592420934_3537b5e553.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastUrlWithoutMetadata);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            // save the scroll position
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction",
                refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent serviceIntent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            final Intent audioCacheServiceIntent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.switchToFile(AUDIO_CACHE_FILENAME);
                audioCacheService.preload(PODCAST_CACHE_FILENAME);
            }
        }

        // Setup download receiver
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheBroadcastFilter =
                    new IntentFilter("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED");
            audioCacheBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED");
            audioCacheBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED");
            audioCacheBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED");
            audioCacheBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR");
            audioCacheBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                        audioCacheBroadcastFilter);
            }
        }

        // Setup audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceBroadcastFilter =
                    new IntentFilter("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED");
            audioServiceBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED");
            audioServiceBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED");
            audioServiceBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.ERROR");
            audioServiceBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioServiceBroadcastFilter);
            }
        }

        // Setup Ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneBroadcastFilter =
                    new IntentFilter("com.valtavio.BibleNIVStudyFree.SetRingtoneService.RINGTONE_SET");
            setRingtoneBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.SetRingtoneService.ERROR");
            setRingtoneBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneBroadcastFilter);
            }
        }

        // Setup Playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerBroadcastFilter =
                    new IntentFilter("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerBroadcastFilter.addAction("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.ERROR");
            playlistManagerBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerBroadcastFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // save playlist whenever not expanding it in another instance
            if (!Podcast_1592420934_3537b5e553_PlaylistManager.isSavingOrExpanding(
                    Podcast_1592420934_3537b5e553.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter lets go of the cache before the unbind, so rows drawn later do not read from
        // a dead connection.
        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache((AudioCacheApi) null);
        }

        // Unbind from the service
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs off the UI thread and returns a Boolean saying whether any cache record changed;
     * onPostExecute then redraws the rows unless the task was cancelled. The loops stop early once
     * it is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(final Object ... args) {
            boolean didModifyDb = false;
            // onStop clears the field while this task may still run, so the task keeps its own
            // reference.
            final AudioCacheService audioCacheService = Podcast_1592420934_3537b5e553.this.audioCacheService;

            // Without a playlist or a bound cache there is nothing to check, so the result is
            // false.
            if (playlist != null &&
                    audioCacheService != null) {
                final boolean offlineCacheCreationAllowed =
                        isExternalStorageMounted();

                final boolean downloadingAllowed =
                        NetworkState.isAvailable();

                // With a player, each stored row has its files checked, queued downloads resumed
                // and stale playback states cleared, and then the player's current row gets its
                // live state. Without a player only the files are checked.
                if (audioService != null) {
                    final boolean currentPlaylistPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds another list, no row can match the empty item, so none
                    // is treated as playing.
                    final AudioItem currentAudioItem = currentPlaylistPlaying
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    final int numTracks = playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String guid = audioItem.uri;
                            final boolean isThisTrackPlaying = audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.isStored(guid)) {
                                final CacheItem cacheItem = audioCacheService.getItem(guid);
                                // sync the status with the list
                                if (cacheItem.complete) {
                                    // validate existence of cache file
                                    if (!(offlineCacheCreationAllowed &&
                                            cacheFileExists(cacheItem.fileUri))) {
                                        // reset the flag in the cache DB since the file doesn't exist anymore
                                        audioCacheService.setComplete(guid, false);
                                        didModifyDb = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // validate existence of cache file
                                    if (offlineCacheCreationAllowed &&
                                            cacheFileExists(cacheItem.fileUri)) {
                                        audioCacheService.setComplete(guid, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(guid, CacheItem.CacheState.NONE);
                                    }
                                    didModifyDb = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;

                                // check for downloads, downloads in progress
                                if (downloadingAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() &&
                                            !audioItem.trackType.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.uri, false);
                                    }
                                } // end of handling queued files
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                         status == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylistPlaying || !isThisTrackPlaying)) {
                                    audioCacheService.setStatus(guid, CacheItem.CacheState.STOPPED);
                                    didModifyDb = true;
                                }
                            }

                            // The current row's state is taken from the player: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused.
                            if (currentPlaylistPlaying && isThisTrackPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(guid,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(guid,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    didModifyDb = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(guid,
                                            CacheItem.CacheState.PAUSED);
                                    didModifyDb = true;
                                }
                            }
                        }
                    } // end of current track processing
                }
                else {
                    final int numTracks = playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String guid = audioItem.uri;
                            if (audioCacheService.isStored(guid)) {
                                final CacheItem cacheItem = audioCacheService.getItem(guid);
                                if (cacheItem.complete) {
                                    if (offlineCacheCreationAllowed &&
                                            cacheFileExists(cacheItem.fileUri)) {
                                        // Complete record with its file present: it is up to date,
                                        // so it is skipped without counting as a change.
                                        continue;
                                    }
                                    audioCacheService.setComplete(guid, false);
                                }
                                else {
                                    // Records that are neither complete nor DOWNLOADED have no
                                    // file to check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineCacheCreationAllowed &&
                                            cacheFileExists(cacheItem.fileUri)) {
                                        audioCacheService.setComplete(guid, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(guid, CacheItem.CacheState.NONE);
                                    }
                                }
                                didModifyDb = true;
                            }
                        }
                    }
                }
            } // end of playlist adapter processing

            return didModifyDb;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean didModifyDb = (Boolean) result;
            if (!isCancelled()) {
                if (didModifyDb && recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded list replaces `playlist` with
     * repeat set to the stored mode. It is then synced into the audio service, redrawn and the menu
     * invalidated. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before `playlist` is replaced: true when the player has no list or
                // holds the old one, and in that case the player is handed the new list below.
                boolean currentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.PlayOrder savedPlayOrder = getShuffleMode();

                Playlist newPlaylist =
                Podcast_1592420934_3537b5e553_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded list takes the stored repeat mode, so the user's choice survives
                    // reloads.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playOrder = savedPlayOrder;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded list is saved straight back through the manager. An expanded one is
                    // not saved here, since the expansion request already asks for a save.
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } // end of async load function
            else if ("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list: it is fetched again by expanding from the resources.
                expandPlaylist();
            } // end of handling load error
            else if ("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean currentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.PlayOrder savedPlayOrder = getShuffleMode();

                final Playlist newPlaylist =
                        Podcast_1592420934_3537b5e553_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playOrder = savedPlayOrder;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager gives no list.
                hideRefreshSpinner();
            } // end of async expand function
            else if ("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            }
            else if ("com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String status = intent.getStringExtra(
                        "com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status text does not name a PlaylistStatus constant.
                    // Only ERROR_EXPANDING changes anything, by hiding the spinner.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Everything is dropped unless the player holds this list. A state change redraws the rows. A
     * position change moves the seek bar and the time label, but only while the seek bar exists.
     * An error message replaces the track title through setTrackTitle, which also stores it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // ignore and return, not playing from this playlist
                return;
            }

            if ("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.STATE");
                final int playerType = intent.getIntExtra(
                        "com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // end of STATE_CHANGED broadcast
            else if ("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // show the current position on the seekbar, change time display
                    final int seekPosition = intent.getIntExtra(
                            "com.valtavio.BibleNIVStudyFree.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } // end of POSITION_CHANGED broadcast
            else if ("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored
            } // end of NOW_PLAYING_TEXT_CHANGED broadcast
            else if ("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED".equals(action)) {
                // ignored
            } // end of TRACK_CHANGED broadcast
            else if ("com.valtavio.BibleNIVStudyFree.broadcast.ERROR".equals(action)) {
                // set status text
                final String errorMsg = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            } // end of ERROR broadcast
        } // end of onReceive
    } // end of AudioServiceReceiver class

    /**
     * Both ringtone broadcasts are received here and take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.valtavio.BibleNIVStudyFree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }
            else if ("com.valtavio.BibleNIVStudyFree.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        } // end of onReceive
    } // end of RingtoneReceiver class

    /**
     * A status change redraws the rows. A deletion shows a toast only when the URL belongs to this
     * list. A finished load of either cache file starts a sync and redraws the rows. An error
     * shows its message if it has one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } // end of STATUS_CHANGE broadcast
            else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String shortURL = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");

                if (shortURL != null && shortURL.length() > 0 && playlist != null) {
                    playlist.indexOf(shortURL);
                }
            } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED".equals(action)) {
                final String shortURL = intent.getStringExtra(
                        "com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                if (shortURL != null && shortURL.length() > 0) {
                    if (playlist != null) {
                        final int indexInPlaylist = playlist.indexOf(shortURL);
                        if (indexInPlaylist != -1) {
                            // playlist includes this URL
                            Toast.makeText(Podcast_1592420934_3537b5e553.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.valtavio.BibleNIVStudyFree.extra.FILENAME");
                if (fileName != null &&
                        (fileName.equals(AUDIO_CACHE_FILENAME) ||
                        fileName.equals(PODCAST_CACHE_FILENAME))) {
                    // sync up the cache with the status of current track
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    // show the current status for each item in the list
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } // end of handling LOADED broadcast
            else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } // end of handling CANCELLED broadcast
            else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR".equals(action)) {
                final String message =
                        intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1592420934_3537b5e553.this, message,
                            Toast.LENGTH_LONG).show();
                }
            } // end of handling ERROR broadcast
        } // end of onReceive
    } // end of AudioCacheServiceReceiver class
}
