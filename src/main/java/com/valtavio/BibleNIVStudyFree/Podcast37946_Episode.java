/*
 * Shows one podcast episode from the shared playlist, with its details, a seek bar, play and pause
 * buttons, a status line and menu actions to download, cancel, delete, stream or play it. onStart
 * binds to AudioService for playback and to AudioCacheService for cached downloads, and registers
 * three local broadcast receivers; onStop saves the cache, unbinds both services and unregisters
 * the receivers. loadTrack fills the views for the index kept in currentTrack, and most other
 * methods compare that index and the playlist with the service's own to decide whether the player
 * is on this episode. playWithMode chooses between playing a local or cached copy, streaming, and
 * downloading first with autoplay, while updateMenuItems and onPrepareOptionsMenu derive menu
 * visibility from the cache status of the current file.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides the AndromoActivity hooks for layout, analytics names, toolbar colors, delayed ads and
 * menu creation; the playback and cache state below is kept only while the activity is started.
 */
public class Podcast37946_Episode extends AndromoActivity {
  /**
   * Ids for items added by onCreateContextMenu through addMenuItem; onContextItemSelected switches
   * on these values, and any other id goes to the superclass.
   */
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_STREAM_VARIATION = 14;
  private static final int CONTEXT_MENU_PLAY_VARIATION = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_REWIND = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  /**
   * Static, so one navigator serves every instance; isParentReachable asks it whether the parent
   * screen can be reached for the "material" style.
   */
  private static AndromoActivity.ActivityNavigator activityNavigator = new AndromoActivity.ActivityNavigator();

  /**
   * Stays -1 until onCreate resolves it through ShareHelper.getActivityIndex; loadTrack passes it
   * to ShareHelper.getActivityName.
   */
  int podcastId = -1;
  /**
   * Index into playlist of the episode on screen, or -1 for none. loadTrack sets it only when the
   * playlist has an item at that index, and onSaveInstanceState stores it under "Track" for
   * onCreate to read back. Checks against audioService.currentIndex use it to tell whether the
   * player is on this episode.
   */
  private int currentTrack = -1;
  private boolean showShareOption = true;
  /**
   * Gates the download context items and the visibility of the download, cancel and delete menu
   * items in onPrepareOptionsMenu.
   */
  private static boolean downloadsEnabled = true;
  private Playlist playlist;
  /**
   * STREAM only until onStart reads the saved preference; the play button and the Play context
   * item pass it to playWithMode.
   */
  private PlayMode playerMode = PlayMode.STREAM;
  private AudioService audioService;
  /**
   * True once onServiceConnected has a live AudioService; audioBindRequested is set before
   * bindService so a second onStart cannot bind again while the first bind is still pending.
   * onStop unbinds when either flag is set and then clears both.
   */
  private boolean audioServiceConnected;
  private boolean audioBindRequested;
  private AudioCacheService audioCacheService;
  /**
   * cacheServiceStarted is set when onStart starts and binds the cache service, cacheServiceBound
   * when the connection callback runs; onStart binds only if neither is set and re-selects the
   * cache files if already bound.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceStarted;
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  /**
   * Created on the thread that builds the activity; used to delay restoring the status line after
   * a cached file is deleted.
   */
  private final Handler handler = new Handler();
  private SeekBar seekBar;
  private TextView timeCurrentText;
  private TextView timeTotalText;
  private TextView statusText;
  /**
   * Color.WHITE is 0xFFFFFFFF, so the mask leaves 0xDFFFFFFF, an alpha of 223 out of 255.
   * applyToolbarColor replaces it with the theme or swatch content color.
   */
  private int tintColor = Color.WHITE & 0xDFFFFFFF; // 87% alpha
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Kept as single instances so updatePlayPauseButtons can swap the buttons area's click handler
   * between them.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * Filled by onCreateOptionsMenu and null until the menu exists, so every method that toggles
   * them checks for null first.
   */
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  /**
   * Set in onCreate; the three receivers register with it in onStart and unregister in onStop.
   */
  private LocalBroadcastManager localBroadcastManager;
  private int toolbarColor;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A toolbarColor of -1 leaves the control bar and header backgrounds unchanged, but the content
   * color is still applied; applyToolbarColor treats a contentColor of -1 as a request for the
   * theme palette.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
      if (controlBar != null) {
        controlBar.setBackgroundColor(this.toolbarColor);
      }
      LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeaderLayout != null) {
        episodeHeaderLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(contentColor);
  }

  /**
   * Each run flips timeCurrentText between visible and invisible using blinkOn. startBlink runs it
   * while the player is paused on this episode, and stopBlink stops it and makes the time visible
   * again.
   */
  private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentText != null) {
        // The visibility is taken before blinkOn is toggled, so a run with blinkOn false hides the
        // text and the next run shows it.
        int vis = blinkOn ? View.VISIBLE : View.INVISIBLE;
        timeCurrentText.setVisibility(vis);
        blinkOn = !blinkOn;
      }
    }
  });
  private boolean blinkOn;
  /**
   * Copies the player position onto the seek bar only when the service holds this playlist at this
   * track, and reposts itself every 1000 ms only while the service is playing. A pause ends the
   * loop; refreshSeekBar starts it again. Once onStop clears seekBar, the next run fails the first
   * check and stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null &&
        (audioService.isPlaying() || audioService.isPaused())) {
        boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
          (audioService.currentIndex == currentTrack);

        if (isPlayingThisPlaylist) {
          int position = audioService.getCurrentPosition();
          // A position of 0 or less shows "0:00" instead of a formatted value.
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast37946_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return activityNavigator.canNavigateToParent(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * finish is called before the superclass handles Back.
   */
  @Override
  public void onBackPressed() {
    this.finish();
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast37946_activity_title);

    // The music_controls stub is replaced by episode_controls; with View.NO_ID the inflated root
    // keeps whatever id that layout gives it, and onToolbarSwatchReady looks the controls up by
    // the music_controls id. If inflation yields nothing, the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up once and registered for the context menu, so a long press on play,
    // pause or the buttons area opens onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    // The index is looked up by the list activity's class name.
    if (podcastId == -1) {
      podcastId = ShareHelper.getActivityIndex(this, "com.valtavio.BibleNIVStudyFree.Podcast37946");
    }

    // "Track" is written by onSaveInstanceState; the track is loaded here only if a playlist is
    // already present, otherwise onStart loads it.
    if (savedInstanceState != null) {
      currentTrack = savedInstanceState.getInt("Track");
      if (playlist != null && currentTrack != -1) {
        loadTrack(currentTrack);
      }
    }

    if (playlist != null && currentTrack == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int track = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast37946_PlaylistManager.getCurrentPlaylist();
        loadTrack(track);
      }
    }

    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 makes applyToolbarColor take the content color from the theme palette.
    applyToolbarColor(-1);
  }

  /**
   * Adds the item only when no item with that id is in the menu yet, so asking for the same id
   * twice during one build leaves a single entry. Group and order are 0 for every item.
   */
  private static void addMenuItem(ContextMenu menu, int menuID, int titleResId) {
    if (menu.findItem(menuID) == null) {
      menu.add(0, menuID, 0, titleResId);
    }
  }

  /**
   * Without both a bound cache service and a playlist the menu keeps only its header. A remote
   * item not yet cached gets download, cancel, stream, pause and stop choices; any other item gets
   * play, pause and stop. Rewind and Delete are then added in both cases.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(currentTrack);
      // Example: a remote episode with cache status NONE gets Download and play, Download and
      // Stream. Once QUEUED, isDownloadable is false so both download items drop and Cancel
      // appears, while Stream stays because QUEUED is not among the excluded states.
      if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFileUrl())) {
        if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
          addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUrl())) {
          addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }
        CacheItem.CacheState cs = getCacheState(getCurrentFileUrl());
        boolean allowStreamVariationChoice = audioCacheService != null &&
          cs != CacheItem.CacheState.STREAMING &&
          cs != CacheItem.CacheState.DOWNLOADING &&
          cs != CacheItem.CacheState.DOWNLOADED &&
          cs != CacheItem.CacheState.PLAYING &&
          cs != CacheItem.CacheState.PAUSED;
        if (allowStreamVariationChoice) {
          addMenuItem(menu, CONTEXT_MENU_STREAM_VARIATION, R.string.audio_context_menu_stream);
        }
        // isCurrentTrackPlaying only says the service holds this playlist at this track; the extra
        // checks choose Pause while playing, and Stop while playing or paused.
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
        }
      } else if (audioService == null) {
        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
          addMenuItem(menu, CONTEXT_MENU_PLAY_VARIATION, R.string.audio_context_menu_play);
        }
      } else {
        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
          addMenuItem(menu, CONTEXT_MENU_PLAY_VARIATION, R.string.audio_context_menu_play);
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
        }
      }
      // Any positive seek bar value adds Rewind, including a position restored from the cache
      // while nothing plays.
      if (seekBar != null) {
        if (seekBar.getProgress() > 0) {
          addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }
      }
      // Delete is offered whenever the cache holds a copy of the current file, whatever branch ran
      // above.
      if (audioCacheService.isAvailable(getCurrentFileUrl())) {
        addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Items that end in break leave the switch and reach the shared tail at the bottom; the others
   * return from their case. Unknown ids go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    Intent intent;
    switch (id) {
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(currentTrack);
          if (audioItem != null) {
            // A fresh request code is taken for each download so the pending intent that starts
            // playback once the file is cached stays distinct from earlier ones.
            int requestCode = RequestCodes.next();
            PendingIntent autoPlayIntent = Podcast37946.playPendingIntent(this, playlist, currentTrack, audioItem.title, requestCode);
            // A bound cache service starts the download directly with autoplay; without it a
            // DOWNLOAD intent carries the same url, autoplay flag and pending intent through
            // startService.
            if (audioCacheService != null) {
              audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoPlayIntent);
            } else {
              intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentFileUrl());
              intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", true);
              intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(intent);
            }
            break;
          }
        }
        // Reached when the playlist or the item is missing; the selection is still reported as
        // handled.
        return true;
      case CONTEXT_MENU_DOWNLOAD:
        // Queues without autoplay; the unbound path sends AUTOPLAY false and no pending intent.
        if (audioCacheService != null) {
          audioCacheService.queueDownload(getCurrentFileUrl(), false);
        } else {
          intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentFileUrl());
          intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case CONTEXT_MENU_CANCEL_DOWNLOAD:
        // Cancelling needs the bound service; with none bound the selection is consumed and
        // nothing happens.
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;
      // Play follows the preferred mode, while Stream forces STREAM; playWithMode still prefers a
      // cached copy in both cases.
      case CONTEXT_MENU_PLAY_VARIATION:
        playWithMode(playerMode);
        break;
      case CONTEXT_MENU_STREAM_VARIATION:
        playWithMode(PlayMode.STREAM);
        break;
      case CONTEXT_MENU_PAUSE:
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return true;
      case CONTEXT_MENU_STOP:
        // Stops the service whenever it holds this playlist, even if it is on a different track of
        // it.
        if (isPlayingPlaylist()) {
          intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case CONTEXT_MENU_REWIND:
        // The service seeks to 0 and the saved position is reset for the playlist's current item,
        // which may differ from the one on screen; the seek bar is reset only when the shown track
        // is the one in the service.
        if (isPlayingPlaylist()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setDownloadProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;
      case CONTEXT_MENU_DELETE:
        // The outcome reaches this screen through the cache's DELETED broadcast, which updates the
        // status and menus.
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFileUrl());
        } else {
          intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentFileUrl());
          startService(intent);
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }

    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * Keeps references to the items whose visibility later depends on cache and player state, then
   * lets the superclass finish with its three-argument variant.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // When sharing is shown it is pinned to the action bar with the share icon; otherwise the item
    // is removed from the menu.
    if (showShareOption) {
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

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

      Playlist pl = Podcast37946_PlaylistManager.getCurrentPlaylist();
      if (pl != null) {
        playlist = pl;
      }

      int track = intent.getIntExtra("TRACK_INDEX", -1);
      if (track != -1) {
        loadTrack(track);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    Intent intent;
    // Preferences and Share break out of the switch and start the intent built in their case;
    // every other handled item returns directly.
    switch (id) {
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;
      case R.id.goto_current_track:
        // Jumps to the playlist's current index; a toast explains when there is no playlist or no
        // current track.
        if (playlist != null) {
          int track = playlist.getCurrentIndex();
          if (track != -1) {
            loadTrack(track);
          } else {
            Toast.makeText(this,
              R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.queueDownload(getCurrentFileUrl(), false);
        } else {
          intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentFileUrl());
          intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;
      // Example: title "Talk", artist "A", empty album and a date that DateParser can read give
      // "Talk (A, abbreviated date) " followed by the item's uri. A date DateParser cannot read
      // adds nothing.
      case R.id.share:
        String shareBody = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(currentTrack);
          if (audioItem != null) {
            String podcastTitle = audioItem.title;
            boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean hasDate = audioItem.pubDate != null && audioItem.pubDate.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
              shareBody = podcastTitle + " (";
              if (hasArtist) {
                shareBody += audioItem.artist;
                if (hasAlbum) {
                  shareBody += ", " + audioItem.album;
                }
                if (hasDate) {
                  Date date = DateParser.parse(audioItem.pubDate);
                  if (date != null) {
                    shareBody += ", " + DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasAlbum) {
                shareBody += audioItem.album;

                if (hasDate) {
                  Date date = DateParser.parse(audioItem.pubDate);
                  if (date != null) {
                    shareBody += ", " + DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasDate) {
                Date date = DateParser.parse(audioItem.pubDate);
                if (date != null) {
                  shareBody += DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              shareBody += ")";
            } else {
              shareBody = podcastTitle;
            }
            shareBody += " ";
            shareBody += audioItem.uri;
          }

          // With a playlist present the share text replaces the activity title, so a missing item
          // leaves an empty title; the activity title is used only when there is no playlist.
          title = shareBody;
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The text is the listening_to string formatted with the title as its argument.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        break;
      case R.id.rewind:
        // Same steps as the Rewind context item: seek the service to 0, reset the saved position
        // of the playlist's current item, and reset the bar only if the shown track is the one in
        // the service.
        if (isPlayingPlaylist()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setDownloadProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;
      case R.id.stop:
        // Sends the STOP action only when the service holds this playlist.
        if (isPlayingPlaylist()) {
          Intent stopIntent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFileUrl());
        } else {
          Intent deleteIntent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentFileUrl());
          startService(deleteIntent);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

    startActivity(intent);
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Go to current track is visible only when the service holds this playlist and its current index
   * is set and differs from the track on screen. Download, cancel and delete follow the cache
   * status; Cancel here covers QUEUED as well as DOWNLOADING.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        int track = playlist.getCurrentIndex();
        boolean differentTrack = track != -1 && track != currentTrack;
        gotoCurrentTrackItem.setVisible(isThisPlaylistPlaying && differentTrack);
      } else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      String currentFileUrl = getCurrentFileUrl();
      AudioItem item = playlist.getItem(currentTrack);
      // downloadable means a remote item with no cached copy; each item adds its own status test
      // on top.
      boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(currentFileUrl);
      if (downloadItem != null) {
        downloadItem.setVisible(downloadable && isDownloadable(currentFileUrl));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileUrl));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioCacheService.isAvailable(getCurrentFileUrl()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back as "Track" in onCreate.
    outState.putInt("Track", currentTrack);
  }

  /**
   * Loads the playlist and track, reads the play mode, binds the audio service, starts and binds
   * the cache service, then registers the receivers. Every connection made here is undone in
   * onStop, so each start and stop pair rebinds from scratch.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (playlist == null) {
      playlist = Podcast37946_PlaylistManager.getCurrentPlaylist();
    }
    // A track already chosen wins; otherwise the TRACK_INDEX extra is used, and -1 or a missing
    // extra loads nothing.
    if (playlist != null) {
      if (currentTrack != -1) {
        loadTrack(currentTrack);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int track = intent.getIntExtra("TRACK_INDEX", -1);
          if (track != -1) {
            loadTrack(track);
          }
        }
      }
    }

    playerMode = PodcastPreferences.getPlayMode(this);

    if (!audioServiceConnected && !audioBindRequested) {
      audioBindRequested = true;
      // The bind intent carries the START action and player type 2, the same type this screen
      // sends with every play request.
      Intent audioServiceIntent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.START", null, getApplicationContext(), AudioService.class);
      audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
      bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started as well as bound, so it keeps running after onStop unbinds it;
    // BIND_IMPORTANT is added to the bind flags.
    if (!cacheServiceBound && !cacheServiceStarted) {
      cacheServiceStarted = true;
      Intent intentService = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intentService);
      int flags;
      flags = Context.BIND_AUTO_CREATE;
      flags |= Context.BIND_IMPORTANT;
      bindService(intentService, audioCacheServiceConnection, flags);
    } else if (cacheServiceBound) {
      if (audioCacheService != null) {
        audioCacheService.switchToFile("audio_cache.dat");
        audioCacheService.preload("Podcast37946_cache.dat");
      }
    }

    // Each receiver is created and registered once and set back to null in onStop, so the null
    // checks keep a second registration from happening.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }
    }
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

    // Re-finds the seek bar that onStop cleared; the full refresh needs a bound audio service and
    // runs again from onServiceConnected.
    refreshSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The cache is asked to save before the reference to the cache service is dropped below.
    AudioCacheService.requestSave(this, audioCacheService);

    // A pending bind is unbound too, since bindService was already called; the flags are cleared
    // so the next onStart binds again.
    if (audioServiceConnected || audioBindRequested) {
      unbindService(audioServiceConnection);
      audioServiceConnected = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheServiceBound || cacheServiceStarted) {
      unbindService(audioCacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // Clearing these cached views makes the helpers look them up again, and a null seekBar ends
    // progressUpdater's loop.
    statusText = null;
    seekBar = null;
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder holds a reference to the service; if it yields null the connection flag stays
      // false, while audioBindRequested stays set until onStop.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      if (audioService == null) {
        return;
      }

      audioServiceConnected = true;

      refreshSeekBar();

      // If the service has no playlist or an empty one, it takes this screen's. If it holds the
      // same playlist, this screen adopts the service's instance so index and state match. A
      // different playlist is replaced only when it is not preparing, playing or paused.
      if (playlist != null) {
        Playlist playing = audioService.getPlaylist();
        if (playing == null || playing.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else {
          if (playlist.isSamePlaylist(playing)) {
            playlist = playing;
          } else if (playing.playerState != AudioService.PlayerState.Preparing &&
            playing.playerState != AudioService.PlayerState.Playing &&
            playing.playerState != AudioService.PlayerState.Paused) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        supportInvalidateOptionsMenu();
        // Playback paused on this very item starts the blinking time right away, matching what a
        // Paused state broadcast would do.
        if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.currentState == AudioService.PlayerState.Paused) {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
            startBlink();
          }
        }
      } else {
        // With no playlist here, the service's playlist is adopted only if its player type is 2
        // and its activity class name equals this class name or its activity name occurs in it;
        // its current index is then loaded.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
          String ownClassName = getClass().getName();
          if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.activityName)) {
            playlist = servicePlaylist;
            loadTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioServiceConnected = false;
      audioService = null;
    }
  };

  /**
   * Selects audio_cache.dat and preloads Podcast37946_cache.dat, the same pair onStart uses and
   * the two names the LOADED broadcast checks. A position saved in the cache is restored only when
   * the player is not on this track, since the live position wins otherwise.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      // Set even if the reference yields null, so onStart takes its bound path and skips
      // rebinding.
      cacheServiceBound = true;

      if (audioCacheService != null) {
        audioCacheService.switchToFile("audio_cache.dat");
        audioCacheService.preload("Podcast37946_cache.dat");

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(currentTrack);
          if (audioItem != null) {
            updateStatus(audioItem.uri);

            boolean isTrackPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
              (audioService.currentIndex == currentTrack);
            if (!isTrackPlaying) {
              restoreProgress(audioItem.uri);
            }
          }

          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Apart from LOADED, every branch acts only when the url in the broadcast is non-empty and
   * equals the current file's url, so events for other episodes are ignored.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Either cache file finishing its load can change whether the current file counts as cached,
      // so the menu items are recomputed.
      if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME");
        if (filename != null) {
          if (filename.equals("audio_cache.dat") ||
            filename.equals("Podcast37946_cache.dat")) {
            updateMenuItems();
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            updateMenuItems();
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        "com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        final String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            hideDownloadProgress();
            updateMenuItems();

            setStatusState(CacheItem.CacheState.DOWNLOADED);

            // Record the download as complete together with the live playback position, so that a
            // switch to the cached file can resume there. The value is -1 when the player is not on
            // this track, and then only the status is written.
            if (fileUrl != null && audioCacheService != null && playlist != null) {
              int currentPos = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
              if (currentPos != -1) {
                audioCacheService.setProgressAndStatus(fileUrl, currentPos, CacheItem.CacheState.DOWNLOADED);
              } else {
                audioCacheService.setStatus(fileUrl, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED".equals(action)) {
        // The deleted message stays for 4500 ms before the runnable restores the status from the
        // player state, falling back to the cache status, and recomputes menus.
        final String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            setStatusMessage(context.getString(R.string.status_deleted));
            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  // Fields are read when the runnable runs, so after onStop the services are null,
                  // the status update is skipped and only updateMenuItems runs.
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      setStatusState(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (audioCacheService != null) {
                      setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                    }
                  } else {
                    if (audioCacheService != null) {
                      setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                    }
                  }

                  updateMenuItems();
                }
              }, 4500);
            }
            Toast.makeText(Podcast37946_Episode.this,
              context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            setStatusState(CacheItem.CacheState.CANCELLED);
            updateMenuItems();
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR".equals(action)) {
        // A non-empty error message from the cache is shown in full; without one the generic ERROR
        // label is used.
        String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            String errorMessage = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              setStatusState(CacheItem.CacheState.ERROR);
            }
            updateMenuItems();
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // STATUS_CHANGE names the file in the FILE extra instead of FROM_URI, and STATUS must be
        // the name of a CacheState constant, since valueOf throws IllegalArgumentException for any
        // other name.
        String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILE");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            String statusName = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.STATUS");
            if (statusName != null) {
              CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
              setStatusState(state);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * NONE stands for an unbound cache service as well as an unknown file.
   */
  private CacheItem.CacheState getCacheState(String fileUrl) {
    return audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
  }

  /**
   * Example: a file with cache status NONE resolves to the fallback, so playing it shows PLAYING;
   * if the cache says DOWNLOADED, that label is shown instead.
   */
  private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState fallbackState) {
    CacheItem.CacheState status = getCacheState(fileUrl);
    return status != CacheItem.CacheState.NONE ? status : fallbackState;
  }

  /**
   * STOPPED and READY clear the status line; every other state shows its own label.
   */
  private void setStatusState(CacheItem.CacheState state) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
        statusText.setText(state.getLabel(this));
      } else {
        statusText.setText("");
      }
    }
  }

  /**
   * Shows raw text, used for messages that have no CacheState.
   */
  private void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  private void updateStatus(String fileUrl) {
    if (audioCacheService != null) {
      setStatusState(audioCacheService.getStatus(fileUrl));
    }
  }

  /**
   * Looks the view up only when the field is null; refreshSeekBar and resetSeekBar set the field
   * directly.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Always re-finds the seek bar. When the service is prepared and on this track, the bar takes
   * the service's duration and position and the update loop starts if playing; otherwise it shows
   * the position saved in the cache for the shown item. Nothing happens without a bound audio
   * service.
   */
  private void refreshSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isPlayingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
        (audioService.currentIndex == currentTrack);

      if (audioService.isPrepared() && isPlayingThisPlaylist) {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getCurrentPosition();
        String currentTime;
        if (position > 0) {
          seekBar.setProgress(position);
          currentTime = TimeFormatter.formatMillis(position);
        } else {
          seekBar.setProgress(0);
          currentTime = "0:00";
        }
        setCurrentTimeText(currentTime);

        int duration = audioService.getDuration();
        String totalTime;
        if (duration > 0) {
          totalTime = TimeFormatter.formatMillis(duration);
        } else {
          totalTime = "0:00";
        }
        setTotalTimeText(totalTime);

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        // The bar's maximum is not changed here; loadTrack sets it from the item's duration.
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        if (audioCacheService != null && item != null) {
          int currentPosition = audioCacheService.getDownloadProgress(item.uri);
          if (currentPosition > 0) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }
      // Installed on every refresh. Only user drags act: the service seeks only when it is on this
      // track, and the time label and the cache's saved position are always updated, so a later
      // play sends that position as SEEK_TO.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
          if (fromTouch) {
            if (audioService != null) {
              boolean isTrackPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentIndex == currentTrack);

              if (isTrackPlaying) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.formatMillis(progress));
              if (audioCacheService != null) {
                audioCacheService.setDownloadProgress(getCurrentFileUrl(), progress);
              }
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      // The pause button shows only when the service is playing this playlist at this track.
      updatePlayPauseButtons(audioService.isPlaying() && isPlayingThisPlaylist);
    }
  }

  /**
   * Called when playback pauses on this episode.
   */
  private void startBlink() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * Does nothing while the time view has not been found yet.
   */
  private void stopBlink() {
    if (blinkTask != null && timeCurrentText != null) {
      blinkTask.stop();
      timeCurrentText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * true shows pause and hides play. The buttons area takes the listener of the visible button, so
   * tapping anywhere on it does the same as that button.
   */
  private void updatePlayPauseButtons(boolean pause) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(pause ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(pause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * A null or empty url never matches, so with no current item (empty url) no broadcast file
   * counts as current.
   */
  private boolean isCurrentFile(String fileUrl) {
    String currentFileUrl = getCurrentFileUrl();
    return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(currentFileUrl);
  }

  /**
   * Only positive positions are applied; a saved 0 leaves the bar as it is.
   */
  private void restoreProgress(String fileUrl) {
    if (audioCacheService != null) {
      int position = audioCacheService.getDownloadProgress(fileUrl);
      if (position > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        }
      }
    }
  }

  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }

  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Uses the mode read from preferences in onStart.
      playWithMode(playerMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * An index without an item is ignored and currentTrack keeps its value. currentTrack is set
   * first because the status, cache and menu helpers read it through getCurrentFileUrl.
   */
  private void loadTrack(int track) {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(track);
      if (audioItem != null) {
        currentTrack = track;

        String podcastTitle = audioItem.title;
        String description = audioItem.description;
        String date = "";
        // A date DateParser can read becomes a relative span such as a few days ago, with
        // abbreviated units and month; an unreadable date is shown as the raw pubDate text.
        if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
          Date d = DateParser.parse(audioItem.pubDate);
          Date now = new Date();
          if (d != null) {
            date = DateUtils.getRelativeTimeSpanString(d.getTime(),
              now.getTime(),
              DateUtils.MINUTE_IN_MILLIS,
              DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            date = audioItem.pubDate;
          }
        }

        TextView podcastTitleView = (TextView) findViewById(R.id.title_text);
        if (podcastTitleView != null) {
          podcastTitleView.setText(podcastTitle);
        }

        TextView trackNumberView = (TextView) findViewById(R.id.track_text);

        if (currentTrack != -1 && playlist != null) {
          // Shown one-based: currentTrack 0 in a playlist of 12 formats x_of_y with 1 and 12.
          String episodeNum = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
          if (trackNumberView != null) {
            trackNumberView.setText(episodeNum);
            trackNumberView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackNumberView != null) {
            trackNumberView.setVisibility(View.GONE);
          }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
          if (dateView != null) {
            dateView.setText(date);
            dateView.setVisibility(View.VISIBLE);
          }
        } else {
          if (dateView != null) {
            dateView.setVisibility(View.GONE);
          }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
          // A null description shows the no_description string; an empty one is shown as is.
          String descriptionText = description == null ? getString(R.string.no_description) : description;
          descriptionView.setText(descriptionText);
        }

        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistHeadingLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
          if (artistHeadingText != null) {
            artistHeadingText.setVisibility(View.VISIBLE);
          }
          if (artistHeadingLine != null) {
            artistHeadingLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingText != null) {
            artistHeadingText.setVisibility(View.GONE);
          }
          if (artistHeadingLine != null) {
            artistHeadingLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        updateStatus(audioItem.uri);

        // The download bar stays up only while the cache reports DOWNLOADING for this file;
        // otherwise it is hidden until a progress broadcast shows it.
        if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }

        restoreProgress(audioItem.uri);

        // duration is in seconds and the bar works in milliseconds: 90 seconds gives a maximum of
        // 90000, matching positions from the player. A duration of 0 leaves the total label and
        // the maximum unchanged.
        if (audioItem.duration > 0) {
          setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(audioItem.duration * 1000);
          }
        }

        // Menus and controls are refreshed last, once currentTrack and the views reflect the new
        // item.
        updateGotoCurrentItem();
        updateMenuItems();
        updateControls();

        String activityLabel = getActivityTitleForAnalytics();
        String itemName = "Podcast (" + ShareHelper.getActivityName(this, podcastId) + ")";
      }
    }
  }

  /**
   * With -1 the color comes from the toolbar_theme attribute's palette; if that attribute resolves
   * to 0, tintColor keeps its previous value. Play and pause are tinted with SRC_IN and the time,
   * status, track and date texts are recolored.
   */
  private void applyToolbarColor(int contentColor) {
    if (contentColor == -1) {
      int contentThemePalette = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (contentThemePalette != 0) {
        contentColor = ThemeUtils.getContentColor(ThemeUtils.getThemePalette(this, contentThemePalette));
        tintColor = contentColor;
      }
    } else {
      tintColor = contentColor;
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(tintColor);
    }
    TextView statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(tintColor);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(tintColor);
    }
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(tintColor);
    }
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(tintColor);
    }
  }

  /**
   * Like the cache receiver, every branch acts only when the broadcast url is non-empty and equals
   * the current file's url.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            long progress = intent.getLongExtra("com.valtavio.BibleNIVStudyFree.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.valtavio.BibleNIVStudyFree.extra.TOTAL_BYTES", 0);
            // A total of 0 means the size is unknown, so only the byte count is shown and the bar
            // is left alone.
            if (total > 0) {
              setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                context.getString(R.string.downloading_x_of_y_bytesize)));

              // Both counts go through the same toKilobytes call, so the bar's int max and its int
              // progress stay on one scale.
              int progressKb = TimeFormatter.toKilobytes(progress);
              int totalKb = TimeFormatter.toKilobytes(total);
              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(totalKb);
                downloadProgress.setProgress(progressKb);
                // Example: progressKb 500 of totalKb 2000 keeps the bar visible; at 2000 of 2000
                // it is hidden.
                downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
              }
            } else {
              setStatusMessage(TimeFormatter.formatBytes(context, progress,
                context.getString(R.string.downloading_x_bytesize)));
            }

            updateMenuItems();
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            setStatusState(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.ERROR".equals(action)) {
        String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            String errorMessage = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              setStatusState(CacheItem.CacheState.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Carries player state, position, track changes and errors from the audio service to this
   * screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.STATE");
        int type = intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 0);

        AudioItem audioItem = intent.getParcelableExtra("com.valtavio.BibleNIVStudyFree.extra.CURRENT_ITEM");
        // The broadcast counts only if it is for player type 2, carries an item, the playlist's
        // current index is the shown track and that item matches the playlist's current item;
        // otherwise the screen shows a reset, not-playing state.
        if (type != 2 ||
          playlist == null || audioItem == null || playlist.getCurrentIndex() != currentTrack || !audioItem.isSameAs(playlist.getCurrentItem())) {
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlink();
        } else {
          AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
          updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

          // Playing refreshes the bar and shows the cache status or PLAYING; Paused blinks the
          // time; Stopped resets the bar; Preparing shows buffering only for a remote item with no
          // cached copy.
          if (state == AudioService.PlayerState.Playing) {
            refreshSeekBar();
            stopBlink();

            CacheItem.CacheState cs = resolveCacheState(getCurrentFileUrl(),
              CacheItem.CacheState.PLAYING);
            setStatusState(cs);
          } else if (state == AudioService.PlayerState.Paused) {
            startBlink();

            CacheItem.CacheState cs = CacheItem.CacheState.PAUSED;
            setStatusState(cs);
          } else if (state == AudioService.PlayerState.Stopped) {
            resetSeekBar();
            stopBlink();

            CacheItem.CacheState cs = resolveCacheState(getCurrentFileUrl(),
              CacheItem.CacheState.STOPPED);
            setStatusState(cs);
          } else if (state == AudioService.PlayerState.Preparing) {
            stopBlink();
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(currentTrack);
              if (currentItem != null) {
                if (currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(currentItem.uri))) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }

          // After the state is handled, Playing also updates whether Go to current track is
          // visible.
          if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
            updateGotoCurrentItem();
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions for the current file move the bar and are saved as that file's progress in the
        // cache, so restoreProgress can use them later.
        String fileUrl = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILE");
        if (isCurrentFile(fileUrl)) {
          int position = intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          }

          if (audioCacheService != null) {
            audioCacheService.setDownloadProgress(fileUrl, position);
          }
        }
      } else if ("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // now-playing text is not shown on this screen
      } else if ("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED".equals(action)) {
        // Follows the player to its new track when it differs from the one on screen.
        int trackIndex = intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", -1);
        if (trackIndex != currentTrack) {
          loadTrack(trackIndex);
        }
      } else if ("com.valtavio.BibleNIVStudyFree.broadcast.ERROR".equals(action)) {
        // Any player error shows the generic ERROR label, without checking which file failed.
        if (audioService != null) {
          setStatusState(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Compares the playlist's own current index with the shown track, without consulting the
   * service.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == currentTrack;
  }

  /**
   * DOWNLOADING only; a QUEUED file does not count.
   */
  private boolean isDownloading(String fileUrl) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
    return status == CacheItem.CacheState.DOWNLOADING;
  }

  private boolean isQueuedOrDownloading(String fileUrl) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
    return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Example: NONE, CANCELLED or ERROR allow a download, as do PAUSED and STREAMING; QUEUED,
   * DOWNLOADING, DOWNLOADED and PLAYING do not. An unbound cache service returns false.
   */
  private boolean isDownloadable(String fileUrl) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
    return status != CacheItem.CacheState.QUEUED &&
      status != CacheItem.CacheState.DOWNLOADING &&
      status != CacheItem.CacheState.DOWNLOADED &&
      status != CacheItem.CacheState.PLAYING;
  }

  /**
   * Sets progress and the time label to zero but leaves the maximum and the total label as they
   * are.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The service is started first so it outlives the bind. Not yet connected binds, and the
   * connection callback refreshes the UI; already connected refreshes the seek bar at once.
   */
  private void startAudioService(Intent audioServiceIntent) {
    startService(audioServiceIntent);
    if (!audioServiceConnected) {
      audioBindRequested = true;
      bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshSeekBar();
    }
  }

  /**
   * Acts only when the service holds this playlist at this track; the cache is marked PAUSED
   * before the PAUSE action is sent.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == currentTrack)) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
      }
      Intent audioServiceIntent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(audioServiceIntent);
    }
  }

  /**
   * True whenever the service holds this playlist at the shown index, whether it is playing,
   * paused or stopped; callers add isPlaying or isPaused where they need them.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == currentTrack);
  }

  /**
   * True for any track of this playlist, not just the shown one.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Needs a valid index. A bound service first takes the playlist and player type 2. Local and
   * asset items play at once; a remote item plays its cached copy if there is one, otherwise
   * streams in STREAM mode, otherwise downloads first with autoplay.
   */
  private void playWithMode(PlayMode playMode) {
    if (playlist != null && playlist.isValidIndex(currentTrack)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setPlaylistActive(true);
      }
      AudioItem audioItem = playlist.getItem(currentTrack);
      if (audioItem != null) {
        if (!audioItem.isLocal() && !audioItem.isAsset()) {
          if (!audioItem.isStreamOnly() && audioItem.isRemote()) {
            if (audioCacheService != null) {
              if (audioCacheService.isAvailable(audioItem.uri)) {
                // already cached: play the local copy
                Intent audioServiceIntent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", currentTrack);
                audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
                // The bar's value is sent as SEEK_TO and saved as the file's progress, so a
                // position chosen while stopped carries into playback.
                int seekPosition = getSeekProgress();
                audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", seekPosition);
                audioCacheService.setDownloadProgress(audioItem.uri, seekPosition);
                // The label is STREAMING only when the service already holds this file and reports
                // streaming; otherwise PLAYING.
                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                  ? CacheItem.CacheState.STREAMING
                  : CacheItem.CacheState.PLAYING);
                startAudioService(audioServiceIntent);
              } else if (playMode == PlayMode.STREAM) {
                Intent audioServiceIntent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", currentTrack);
                audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekProgress();
                audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", seekPosition);
                audioCacheService.setDownloadProgress(audioItem.uri, seekPosition);
                // Reverse of the cached case: PLAYING only when the service already holds this
                // file and plays it from the cache, STREAMING otherwise.
                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                  ? CacheItem.CacheState.PLAYING
                  : CacheItem.CacheState.STREAMING);
                startAudioService(audioServiceIntent);
              } else if (isDownloadable(audioItem.uri)) {
                // download first; playback starts once the file is cached
                String fileUrl = audioItem.uri;
                if (fileUrl != null && fileUrl.length() > 0) {
                  // Downloads need external storage; without it a toast is shown and nothing is
                  // queued.
                  if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setDownloadProgress(audioItem.uri, getSeekProgress());
                    // Autoplay with the list screen's play intent starts playback once the file is
                    // cached. A false return means the download could not be queued.
                    if (!audioCacheService.startDownload(fileUrl, false, true, Podcast37946.playPendingIntent(this, playlist, currentTrack, audioItem.title, RequestCodes.next()))) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          // Local and asset items skip the cache; the saved position is stored only when the cache
          // service is bound.
          Intent audioServiceIntent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", currentTrack);
          audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekProgress();
          audioServiceIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", seekPosition);
          if (audioCacheService != null) {
            audioCacheService.setDownloadProgress(audioItem.uri, seekPosition);
          }
          setStatusState(CacheItem.CacheState.PLAYING);
          startAudioService(audioServiceIntent);
        }
      }
    }
  }

  private void setTotalTimeText(String timeString) {
    if (timeTotalText == null) {
      timeTotalText = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalText != null) {
      timeTotalText.setText(timeString);
    }
  }

  private void setCurrentTimeText(String timeString) {
    if (timeCurrentText == null) {
      timeCurrentText = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentText != null) {
      timeCurrentText.setText(timeString);
    }
  }

  /**
   * An empty string stands for no item; broadcast handlers skip empty urls, so it never matches
   * one.
   */
  private String getCurrentFileUrl() {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(currentTrack);
      if (audioItem != null) {
        return audioItem.uri;
      }
    }
    return "";
  }

  /**
   * Same state mapping as the STATE_CHANGED branch, but read straight from the service's current
   * state, and the buttons follow isPlaying without checking which track is playing.
   */
  private void updateControls() {
    if (audioService != null) {
      updatePlayPauseButtons(audioService.isPlaying());
      AudioService.PlayerState state = audioService.getPlayerState();

      if (state == AudioService.PlayerState.Playing) {
        refreshSeekBar();
        stopBlink();

        CacheItem.CacheState cs = resolveCacheState(getCurrentFileUrl(),
          CacheItem.CacheState.PLAYING);
        setStatusState(cs);
      } else if (state == AudioService.PlayerState.Paused) {
        startBlink();

        CacheItem.CacheState cs = CacheItem.CacheState.PAUSED;
        setStatusState(cs);
      } else if (state == AudioService.PlayerState.Stopped) {
        resetSeekBar();
        stopBlink();

        CacheItem.CacheState cs = resolveCacheState(getCurrentFileUrl(),
          CacheItem.CacheState.STOPPED);
        setStatusState(cs);
      } else if (state == AudioService.PlayerState.Preparing) {
        stopBlink();
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(currentTrack);
          if (currentItem != null) {
            if (currentItem.isRemote() &&
              (audioCacheService == null || !audioCacheService.isAvailable(currentItem.uri))) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * 0 when there is no seek bar, so playback then starts from the beginning.
   */
  private int getSeekProgress() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * Changes an item only when its visibility differs and invalidates the options menu at most once
   * at the end. Cancel here follows DOWNLOADING alone, and delete follows whether a cached copy
   * exists.
   */
  private void updateMenuItems() {
    boolean actionBarInvalidated = false;
    if (audioCacheService != null && playlist != null) {
      String currentFileUrl = getCurrentFileUrl();
      AudioItem item = playlist.getItem(currentTrack);
      boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(currentFileUrl);

      if (downloadItem != null) {
        boolean downloadItemVisible = downloadItem.isVisible();
        boolean newDownloadItemVisible = downloadable &&
          isDownloadable(currentFileUrl);
        if (downloadItemVisible != newDownloadItemVisible) {
          downloadItem.setVisible(newDownloadItemVisible);
          actionBarInvalidated = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
        boolean newCancelDownloadItemVisible = downloadable &&
          isDownloading(currentFileUrl);
        if (cancelDownloadItemVisible != newCancelDownloadItemVisible) {
          cancelDownloadItem.setVisible(newCancelDownloadItemVisible);
          actionBarInvalidated = true;
        }
      }
      if (deleteItem != null) {
        boolean deleteItemVisible = deleteItem.isVisible();
        boolean newDeleteItemVisible = audioCacheService.isAvailable(getCurrentFileUrl());
        if (deleteItemVisible != newDeleteItemVisible) {
          deleteItem.setVisible(newDeleteItemVisible);
          actionBarInvalidated = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        actionBarInvalidated = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        actionBarInvalidated = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        actionBarInvalidated = true;
      }
    }
    if (actionBarInvalidated) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Visible only with a bound service, a shown track, this playlist in the service and a playlist
   * index different from the shown one; the menu is invalidated only on a change.
   */
  private void updateGotoCurrentItem() {
    if (gotoCurrentTrackItem != null) {
      boolean oldItemVisible = gotoCurrentTrackItem.isVisible();
      boolean newItemVisible = audioService != null && currentTrack != -1 &&
        isPlayingPlaylist() && !isCurrentTrack();

      if (oldItemVisible != newItemVisible) {
        gotoCurrentTrackItem.setVisible(newItemVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }
}
