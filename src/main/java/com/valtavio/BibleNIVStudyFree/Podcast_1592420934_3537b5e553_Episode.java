/*
 * Shows one podcast episode from a playlist and controls its playback and offline caching. The
 * activity binds to AudioService for playback and to AudioCacheService for downloads and per-URI
 * state. In onStart it registers three local broadcast receivers that keep the status line, seek
 * bar, download progress bar and menu items current. In onStop it requests a cache save, unbinds
 * both services and unregisters the receivers. trackIndex picks the shown item, and most helpers
 * resolve the current URI through it, so cache and download broadcasts about any other URI are
 * ignored. Buttons and menu actions either call a bound service directly or, when the cache
 * service is not bound, start it with an action intent.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.valtavio.BibleNIVStudyFree.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1592420934_3537b5e553_Episode extends AndromoActivity {
    /**
     * Static switch that gates the Download entries in both menus. It is private and never
     * reassigned in this class, so download actions are offered whenever the other conditions
     * hold.
     */
    private static boolean downloadsEnabled = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One navigator is shared by every instance of this activity. isParentReachable asks it
     * whether the parent can be reached, passing the literal "material".
     */
    private static AndromoActivity.ActivityNavigator activityNavigator = new AndromoActivity.ActivityNavigator();

    @Override
    protected boolean isParentReachable() {
        return activityNavigator.canNavigateToParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1592420934_3537b5e553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starting the service as well as binding keeps it running after this screen unbinds. If a
     * connection already exists, onServiceConnected will not run again, so the seek bar is
     * refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceConnected) {
            bindingRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds an entry to the context menu only if it is not already there.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    private AudioService audioService;
    /**
     * serviceConnected and bindingRequested keep bindService and unbindService paired. onStart
     * binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceConnected;

    private boolean shareEnabled = true;
    private MenuItem gotoCurrentTrackItem;

    /**
     * Visibility the blink runnable applies on its next tick. It is flipped after each tick, so
     * the current time alternates between shown and hidden.
     */
    private boolean statusBlinkVisible;

    private View buttonsContainer;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    private Playlist playlist;
    /**
     * Index into playlist of the shown episode, or -1 while none has been accepted by showTrack.
     * In that state getCurrentUri returns an empty string, so no URI-filtered broadcast matches.
     */
    private int trackIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences. PlayClickListener and the context menu's Play
     * entry use it, while Stream always forces STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean bindingRequested;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Same pairing as for the audio service: cacheBindRequested is set before the asynchronous
     * bind, and onStop unbinds if either this flag or cacheServiceBound is set.
     */
    private boolean cacheBindRequested;

    /**
     * Working cache file, selected on every cache connection and on each onStart that finds the
     * binding alive. The permanent file below is preloaded alongside it, and a LOADED broadcast
     * naming either file refreshes the menus.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PERMANENT_CACHE_FILENAME = "Podcast_1592420934_3537b5e553_cache.dat";

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Stays -1 until onCreate looks up this activity's index through ShareHelper. showTrack uses
     * it to get the activity name.
     */
    int sourceId = -1;

    // Toggles the current time display on and off while blinking
    private BlinkHandler statusBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is looked up lazily, so the blink does nothing before the first
            // setCurrentTime has found the view.
            if (currentTimeText != null) {
                if (statusBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    private final Handler handler = new Handler();

    /**
     * Polls the player once per second while it plays and reschedules itself on the seek bar. It
     * stops rescheduling as soon as the player is paused or stopped, and setupSeekBar posts it
     * again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying()
                    || audioService.isPaused())) {
                // The bar moves only when the service plays this playlist at exactly the shown
                // index, so browsing to another episode does not show a different track's
                // position.
                boolean updatePosition = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex;
                if (updatePosition) {
                    int position = audioService.getCurrentPosition();
                    // Positions of 0 or below are shown as 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The view is cached on first use. onStop clears seekBar, so it is found again after the
     * activity restarts.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for the URI and falls back to defaultState when the
     * service is unbound or reports NONE. For example, with no cache entry a call with PLAYING
     * returns PLAYING, while a DOWNLOADED entry is returned in its place.
     */
    private CacheState getCacheState(String uri, CacheState defaultState) {
        CacheState cacheState = CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(uri);
        }
        if (cacheState == CacheState.NONE) {
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyThemeColor overwrites it.
     */
    private int themeColor = 0xdfffffff;

    /**
     * An argument of -1 derives the content colour from the palette of the theme's toolbar_theme
     * attribute; any other argument is used directly as the colour. If the attribute resolves to
     * 0, the previous themeColor is kept. SRC_IN keeps each icon's shape and alpha but replaces
     * its colours with this one.
     */
    private void applyThemeColor(int themeResId) {
        if (themeResId == -1) {
            // This is a request to set the color to appropriate value based on the current theme
            themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getContentColor(ThemeUtils.getThemePalette(this, themeResId));
            }
        } else {
            themeColor = themeResId;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }

            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(secondary);
    }

    /**
     * Last primary swatch colour. It is written only in onToolbarSwatchReady and used for the two
     * background layouts.
     */
    private int toolbarColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1592420934_3537b5e553_activity_title);

        // The controls come from a ViewStub. setInflatedId(NO_ID) lets the inflated layout keep
        // its own id, and if inflation yields no view the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) viewStub.setVisibility(View.GONE);
        }

        // play, pause and the button row are all registered for the context menu, so a long press
        // on any of them opens the same track actions.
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

        if (buttonsContainer == null) {
            buttonsContainer = findViewById(R.id.buttons);
        }
        if (buttonsContainer != null) {
            registerForContextMenu(buttonsContainer);
        }

        // Looked up only once per instance, because the -1 check skips it when a value is already
        // set.
        if (sourceId == -1) {
            sourceId = ShareHelper.getActivityIndex(this, "com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553");
        }

        // The key "Track" must match the one written in onSaveInstanceState. When the playlist is
        // not available yet, onStart shows the restored index after fetching it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1592420934_3537b5e553_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sets the initial tint from the theme; onToolbarSwatchReady may replace it later.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References to these four items are kept so updateMenuItems and updateGotoTrackItem can
        // toggle them outside menu preparation.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is always shown as a toolbar action with the
        // share icon; otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                // Stop acts only when the service holds this playlist, so audio started from
                // another list keeps playing. The stop is sent as an intent, not through the
                // binder.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // isPlaylistPlaying already implies that audioService is bound, which the seekTo
                // call relies on. The stored resume position of the playlist's current item is
                // cleared as well, so a later Play starts from the beginning. The on-screen bar
                // resets only when the shown track is the service's track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setDownloadProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                // Jumps to the playlist's current index. A toast appears when there is no current
                // track or no playlist.
                if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        showTrack(track);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.share:
                // The shared text is the title, then an optional part in parentheses made of
                // artist, album and an abbreviated date joined by ", ", then a space and the item
                // URI. For example, "Ep 5" with artist "Ann", no album and a parsable date gives
                // "Ep 5 (Ann, <date>) <uri>". A date that cannot be parsed is dropped. With no
                // playlist the activity title is shared; with a playlist but no item at trackIndex
                // the text is empty.
                String whatsPlayingText = "";
                String pageTitle = getTitle().toString();
                String detailedTitle;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String dateString = currentItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            detailedTitle = title + " (";
                            if (hasArtist) {
                                detailedTitle += artist;
                                if (hasAlbum) {
                                    detailedTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        detailedTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                detailedTitle += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        detailedTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    detailedTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            detailedTitle += ")";
                            title = detailedTitle;
                        }
                        title += " ";
                        title += currentItem.uri;
                        whatsPlayingText = title;
                    }
                    pageTitle = whatsPlayingText;
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The chosen text is inserted into the listening_to string resource and sent as
                // plain text through a SEND intent.
                String shareText = getString(R.string.listening_to, pageTitle);
                intent.putExtra("android.intent.extra.TEXT", shareText);

                startActivity(intent);
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.download:
                // When the cache service is bound, the URI is queued directly with autoplay off.
                // Otherwise a DOWNLOAD intent carrying the same URI and flag starts the service,
                // so the request also works before binding completes.
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel has no intent fallback; it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                // Delete works like Download: a direct call when bound, a DELETE intent to the
                // service otherwise.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            // Go to current track is shown only when the service holds this playlist and the
            // playlist's current index is set and differs from the shown one. For example, it
            // shows while index 4 plays and index 2 is on screen.
            if (playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean differentTrackPlaying = (currentTrack != -1 && currentTrack != trackIndex);
                gotoCurrentTrackItem.setVisible(playlistPlaying && differentTrackPlaying);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download and Cancel need a remote item that is not yet in the cache. Download also needs
        // a state that canDownload accepts, and Cancel a QUEUED or DOWNLOADING state. Delete needs
        // the URI to be available in the cache. Without the cache service or a playlist, or with
        // downloads disabled, all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean activeCurrentTrack = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(activeCurrentTrack && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(activeCurrentTrack && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isAvailable(getCurrentUri()));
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // For a remote item not yet cached, the menu offers Download and play, Download,
            // Cancel or Stream according to the cache state. Pause and Stop are added when the
            // service is on this track.
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }
                if (canStream(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 14,
                            R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service, isCurrentTrackPlaying is false, so this branch only ever
                // adds Play.
                if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {
                // For a cached, local or asset item with a bound service, Play is offered unless
                // this track is already playing. Pause is offered while it plays, and Stop while
                // it plays or is paused.
                if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only once the bar has moved past 0. The seekBar field is read
            // directly here, so before the bar has been looked up this entry does not appear.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18,
                        R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the shown URI has a cached copy, whatever branch ran
            // above.
            if (audioCacheService.isAvailable(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Download and play builds a PendingIntent with a code from RequestCodes.next() and
            // hands it to the cache service, so this track can be played when the download
            // completes. When bound, startDownload is called directly; otherwise the same data
            // goes into a DOWNLOAD intent. Both paths leave the switch and return true at the end,
            // and a missing playlist or item also returns true.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast_1592420934_3537b5e553.createPlayPendingIntent(this, playlist,
                                trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                            break;
                        }
                        intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", true);
                        intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;

            // Plain download with autoplay off: queued directly when bound, otherwise sent as an
            // intent.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentUri(), false);
                    return true;
                }
                intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14:
                // Stream always uses STREAM mode, whatever the saved preference.
                playWithMode(PlayMode.STREAM);
                break;

            case 15:
                // Play uses the mode read from the preferences in onStart.
                playWithMode(playerMode);
                break;

            case 16:
                // Pause acts only when the service is on the shown track.
                if (isCurrentTrackPlaying()) {
                    pauseTrack();
                }
                return true;

            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // Same rewind as in the options menu: it seeks to 0, clears the stored resume
                // point and resets the bar for the shown track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setDownloadProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                    return true;
                }
                intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * The playlist is handed to the service before any PLAY intent, so TRACK_INDEX refers to this
     * playlist. The resume position is read from the seek bar in milliseconds and stored per URI
     * in the cache service before playback starts. A null playlist or an index the playlist
     * rejects does nothing.
     */
    private void playWithMode(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 2 is the value the PLAY intents carry and that the state receiver
                // and onServiceConnected test for. Later state broadcasts are recognised as
                // belonging to this screen by that value.
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                // Local files and assets take the same path. Neither needs the cache, so they play
                // even while the cache service is unbound; only recording the resume point is
                // skipped then.
                if (currentItem.isLocal()) {
                    // Local file, play it
                    Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
                    int playFrom = getSeekPosition();
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", playFrom);
                    if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(currentItem.uri, playFrom);
                    }
                    setStatusText(CacheState.PLAYING);
                    startAudioService(intent);
                } else if (currentItem.isAsset()) {
                    Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
                    int playFrom = getSeekPosition();
                    intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", playFrom);
                    if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(currentItem.uri, playFrom);
                    }
                    setStatusText(CacheState.PLAYING);
                    startAudioService(intent);
                } else if (currentItem.hasNoSource()) {
                    // nothing to play
                } else if (currentItem.isRemote()) {
                    // remote file, stream or download it
                    if (audioCacheService != null) {
                        if (audioCacheService.isAvailable(currentItem.uri)) {
                            Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
                            int playFrom = getSeekPosition();
                            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", playFrom);
                            audioCacheService.setDownloadProgress(currentItem.uri, playFrom);
                            // The label follows what the service already does with this file. If
                            // it is streaming this same URI, the label stays STREAMING even though
                            // a cached copy now exists.
                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                setStatusText(CacheState.STREAMING);
                            } else {
                                setStatusText(CacheState.PLAYING);
                            }
                            startAudioService(intent);
                        } else if (mode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
                            int playFrom = getSeekPosition();
                            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", playFrom);
                            audioCacheService.setDownloadProgress(currentItem.uri, playFrom);

                            // A stream request for a file the service already plays from the cache
                            // is labelled PLAYING.
                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache()) {
                                setStatusText(CacheState.PLAYING);
                            } else {
                                setStatusText(CacheState.STREAMING);
                            }
                            startAudioService(intent);
                        } else if (canDownload(currentItem.uri)) {
                            String uri = currentItem.uri;
                            // An empty or null URI cannot be downloaded, so the method returns
                            // without feedback.
                            if (uri == null || uri.length() <= 0) {
                                return;
                            }
                            // Downloads need external storage; without it only a toast is shown,
                            // and no resume point is stored.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                int playFrom = getSeekPosition();
                                audioCacheService.setDownloadProgress(currentItem.uri, playFrom);

                                // Autoplay with the list screen's play intent starts playback once the
                                // download finishes. A false return means the download could not be started.
                                boolean downloadInProgress = audioCacheService.startDownload(uri, false, true, Podcast_1592420934_3537b5e553.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next()));
                                if (!downloadInProgress) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the button row's click listener is swapped to
     * match. A tap anywhere on the row therefore pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsContainer == null) {
            buttonsContainer = findViewById(R.id.buttons);
        }

        if (buttonsContainer != null) {
            buttonsContainer.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Allowed unless the URI is already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any other
     * state, such as NONE, STREAMING, PAUSED, CANCELLED or ERROR, allows it. An unbound cache
     * service means no.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState cacheState = audioCacheService.getStatus(uri);
        return cacheState != CacheState.QUEUED
                && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED
                && cacheState != CacheState.PLAYING;
    }

    /**
     * Unlike canDownload, QUEUED does not block streaming, so a URI waiting in the download queue
     * can still be streamed. STREAMING and PAUSED do block it.
     */
    private boolean canStream(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState cacheState = audioCacheService.getStatus(uri);
        return cacheState != CacheState.STREAMING
                && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED
                && cacheState != CacheState.PLAYING
                && cacheState != CacheState.PAUSED;
    }

    /**
     * An index with no item in the playlist is ignored, and trackIndex keeps its old value.
     * Otherwise the header, date, description, duration and status are filled in, and the menus
     * and play controls are synced again.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String dateString = "";

                // The publication date is shown relative to now with one-minute resolution and
                // abbreviated units and months. A date that cannot be parsed is shown as the raw
                // string, and a missing one hides the date row.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date date = DateParser.parse(item.pubDate);
                    Date today = new Date();

                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.pubDate;
                    }
                }

                TextView textView;

                textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                // The label is one-based. With trackIndex 2 in a 10-item playlist, x_of_y receives
                // 3 and 10.
                if (trackIndex != -1 && playlist != null) {
                    int trackCount = playlist.size();
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, trackCount);
                    if (textView != null) {
                        textView.setText(trackLabel);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (dateString == null || dateString.length() <= 0) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by the no_description string. An empty
                    // description is shown as it is.
                    textView.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView textHeading = (TextView) findViewById(R.id.artist_heading);
                View textLine = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);

                String artist = "";
                if (artist.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The status, progress bar and resume position are refreshed for the new URI. The
                // download bar stays visible only while this URI is DOWNLOADING, so switching
                // episodes does not leave another download's bar on screen.
                String uri = item.uri;
                updateCacheStatus(uri);
                CacheState cacheState = getCacheStatus(uri);
                if (cacheState != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreDownloadProgress(item.uri);

                // The duration is in seconds and the seek bar works in milliseconds, so 90 seconds
                // sets a maximum of 90000. A duration of 0 or less leaves the previous total and
                // maximum in place.
                if (item.duration > 0) {
                    String durationText = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(durationText);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoTrackItem();
                updateMenuItems();

                // Called last, so the play and pause buttons and the status reflect the service's
                // state for the newly shown index.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ShareHelper.getActivityName(this, sourceId)).append(")");
            }
        }
    }

    /**
     * Compares only the playlist's own current index with trackIndex; the service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        if (playlist != null) {
            int currentIndex = playlist.getCurrentIndex();
            if (currentIndex == trackIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the service holds the same playlist and its index equals trackIndex. The
     * player state is not checked, so this is also true while paused or stopped on that track.
     */
    private boolean isCurrentTrackPlaying() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any player state counts as long as the service holds this playlist. A true result implies
     * audioService is not null, which callers rely on.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only DOWNLOADING, not QUEUED. updateMenuItems uses it, so there Cancel appears only
     * once the transfer has started.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheState cacheState = audioCacheService.getStatus(uri);

        return cacheState == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheState cacheState = audioCacheService.getStatus(uri);

        return cacheState == CacheState.QUEUED
                || cacheState == CacheState.DOWNLOADING;
    }

    /**
     * A null or empty URI never matches, so the empty fallback of getCurrentUri never counts as
     * the current file.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null
                && uri.length() > 0
                && uri.equals(getCurrentUri());
    }

    /**
     * Pauses only when the service is on this exact track, and otherwise does nothing. The cache
     * entry is marked PAUSED before the PAUSE intent is sent.
     */
    private void pauseTrack() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
                }
                Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Progress is in milliseconds. It is 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int playFrom = 0;
        if (getSeekBar() != null) {
            playFrom = seekBar.getProgress();
        }
        return playFrom;
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheState.NONE;
    }

    /**
     * Shows free text in the status line, unlike setStatusText, which shows a state label.
     */
    private void showStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the line. Every other state shows its own label.
     */
    private void setStatusText(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheState.STOPPED ||
                    cacheState == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex, never null.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Leaves the status line untouched while the cache service is unbound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(uri));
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
     * The stored value is the resume position in milliseconds, the same number the seek bar hands
     * to setDownloadProgress. It goes onto the bar and the time text. A value of 0 or less leaves
     * both untouched.
     */
    private void restoreDownloadProgress(String uri) {
        if (audioCacheService != null) {
            int currentProgress = audioCacheService.getDownloadProgress(uri);
            if (currentProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(currentProgress);
                    setCurrentTime(TimeFormatter.formatMillis(currentProgress));
                }
            }
        }
    }

    /**
     * Visible when the service is bound on this playlist, a track is shown, and the playlist's
     * current index differs from it. The menu is invalidated only when visibility actually
     * changes, so repeated calls cost no redraw.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean show = audioService != null
                    && trackIndex != -1
                    && isPlaylistPlaying()
                    && !isCurrentTrack();
            if (visible != show) {
                gotoCurrentTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalText);
        }
    }

    /**
     * Keeps the three download items current between menu preparations. Each item is toggled only
     * if its visibility changes, and a single invalidate follows if any did.
     */
    private void updateMenuItems() {
        if (audioCacheService == null || playlist == null) {
            boolean menuNeedsRefresh = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuNeedsRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuNeedsRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuNeedsRefresh = true;
            }

            if (menuNeedsRefresh) {
                supportInvalidateOptionsMenu();
            }
        } else {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download actions apply only to remote items that are not yet cached, Delete to cached ones.
            boolean activeCurrentTrack = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(uri);
            boolean menuNeedsRefresh = false;

            if (downloadItem != null) {
                boolean show = activeCurrentTrack && canDownload(uri);
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    menuNeedsRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Here Cancel requires DOWNLOADING, while onPrepareOptionsMenu also accepts
                // QUEUED.
                boolean show = activeCurrentTrack && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    menuNeedsRefresh = true;
                }
            }

            if (deleteItem != null) {
                boolean show = audioCacheService.isAvailable(getCurrentUri());
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    menuNeedsRefresh = true;
                }
            }

            if (menuNeedsRefresh) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks up the time text lazily; nothing is shown if the layout lacks it.
     */
    private void setCurrentTime(String currentText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // A reused activity keeps the new intent and refreshes its playlist from the manager,
        // keeping the old one if the manager has none. A missing TRACK_INDEX leaves the shown
        // track unchanged.
        if (newIntent != null) {
            setIntent(newIntent);
            Playlist currentPlaylist = Podcast_1592420934_3537b5e553_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int track = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track", which onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetched lazily because onCreate does not load the playlist. An index restored in
        // onCreate takes precedence over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast_1592420934_3537b5e553_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Read again on every start, so changes made in PodcastPreferences apply on return.
        playerMode = PodcastPreferences.getPlayMode(this);

        // bindingRequested is set before the asynchronous bind, so a later onStart or
        // startAudioService does not bind twice. The START action only binds; the service is
        // started only by the play paths.
        if (!serviceConnected && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it outlives this screen's binding. If
        // the binding is still alive, the working cache file and the permanent preload are applied
        // again directly instead of waiting for onServiceConnected.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchToFile(CACHE_FILENAME);
            audioCacheService.preload(PERMANENT_CACHE_FILENAME);
        }

        // Each receiver is created and registered only when its field is null. onStop clears the
        // fields, so every start registers exactly one of each on the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter =
                    new IntentFilter("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        // After a fresh bind, audioService is still null and this call does nothing.
        // onServiceConnected calls it again once the service is set.
        setupSeekBar();
    }

    /**
     * Maps the service's player state onto buttons, blinking and status. Playing restarts seek
     * tracking and labels by cache state, with PLAYING as fallback. Paused blinks the time.
     * Stopped resets the bar. Preparing shows buffering only for a remote item not yet cached.
     * Preparing and any unlisted state return without setting a state label.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
            CacheState newState;
            AudioService.PlayerState playerState = audioService.getPlayerState();
            if (playerState == AudioService.PlayerState.Playing) {
                setupSeekBar();
                stopStatusBlink();
                newState = getCacheState(getCurrentUri(), CacheState.PLAYING);
            } else if (playerState == AudioService.PlayerState.Paused) {
                startStatusBlink();
                newState = CacheState.PAUSED;
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopStatusBlink();
                newState = getCacheState(getCurrentUri(), CacheState.STOPPED);
            } else {
                if (playerState == AudioService.PlayerState.Preparing) {
                    stopStatusBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()
                                && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
                            // remote file isn't in cache yet is loading
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }

            setStatusText(newState);
        }
    }

    /**
     * STATE_CHANGED is applied only when it comes from player type 2, concerns this playlist's
     * current item, and that index is the shown one. Any other state broadcast resets the seek
     * bar, shows the play button and stops the blinking, because playback then belongs to another
     * track or player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.STATE");
                int playerType = intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.valtavio.BibleNIVStudyFree.extra.CURRENT_ITEM");

                if (playerType == 2
                        && playlist != null
                        && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws when the STATE extra is missing or is not a constant
                    // name, so every state broadcast has to carry a valid name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
                    CacheState newState;

                    if (playerState == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        stopStatusBlink();
                        newState = getCacheState(getCurrentUri(), CacheState.PLAYING);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                        newState = CacheState.PAUSED;
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        newState = getCacheState(getCurrentUri(), CacheState.STOPPED);
                    } else {
                        if (playerState == AudioService.PlayerState.Preparing) {
                            stopStatusBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote()
                                        && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
                                    // remote file isn't in cache yet is loading
                                    showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    }

                    setStatusText(newState);

                    // Only a transition to Playing refreshes the go-to-current-track entry.
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        // Update current track item in the options menu
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
            } else if ("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and are stored as the resume
                // point. Updates for other files are ignored.
                String filename = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekTo = intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatMillis(seekTo));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(filename, seekTo);
                    }
                }
            } else if ("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another index, the screen follows it. An index with no
                // playlist item leaves the screen as it is.
                int newTrackIndex = intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.valtavio.BibleNIVStudyFree.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message;

                    long progressBytes = intent.getLongExtra("com.valtavio.BibleNIVStudyFree.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.valtavio.BibleNIVStudyFree.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows progress against the total, and the bar
                    // works in kilobytes so the long byte counts fit the ProgressBar's int range.
                    // The bar hides once progress reaches the maximum. With an unknown total of 0,
                    // only the downloaded amount is shown.
                    if (totalBytes > 0L) {
                        message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(message);

                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int max = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        message = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(message);
                    }

                    updateMenuItems();
                }
            } else if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled transfer of the shown URI sets the CANCELLED label, hides the bar
                // and refreshes the menus.
                String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty error text from the downloader is shown inside the error_message
                // string. Otherwise the generic ERROR label is used.
                String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED broadcast for either cache file refreshes the menus, because download and
            // delete visibility depend on the cache contents.
            if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME");
                if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(PERMANENT_CACHE_FILENAME))) {
                    updateMenuItems();
                }
            } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled alike: the bar
                // is hidden and the status becomes DOWNLOADED.
                String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);

                    // After a download, the live playback position is stored with the DOWNLOADED
                    // status when the player is on this track. Otherwise only the status is set.
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        int currentSeek = -1;
                        // isCurrentTrackPlaying implies that audioService is bound, so reading the
                        // position here cannot hit a null service.
                        if (isCurrentTrackPlaying()) {
                            currentSeek = audioService.getCurrentPosition();
                        }
                        if (currentSeek != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, currentSeek, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted message stays for 4.5 seconds. The posted runnable then restores
                    // a label from the player (PLAYING or PAUSED) or from the cache service, and
                    // refreshes the menus.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else {
                                        // fall back to a known cache state
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1592420934_3537b5e553_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI in the FILE extra, not FROM_URI. CacheState.valueOf
                // throws on a status name it does not know.
                String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.STATUS");
                    if (status != null) {
                        CacheState cacheState = CacheState.valueOf(status);
                        setStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays the shown track in the mode taken from the preferences.
            playWithMode(playerMode);

            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pauses only if the service is on the shown track.
            pauseTrack();
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. If that reference is empty,
            // the connection is treated as absent and serviceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) return;

            serviceConnected = true;
            setupSeekBar();

            // When this screen already has a playlist, the service adopts it unless it is
            // preparing, playing or paused with a different one. If the service holds the same
            // list, the service's instance replaces this screen's, so both work on one object.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else if (serviceList.playerState == AudioService.PlayerState.Preparing
                            || serviceList.playerState == AudioService.PlayerState.Playing
                            || serviceList.playerState == AudioService.PlayerState.Paused) {
                        // service is controlling a different playlist
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // A reconnect while paused on this exact track restarts the time blink.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.currentState == AudioService.PlayerState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isSameAs(audioService.getCurrentItem())) {
                            startStatusBlink();
                        }
                    }
                }
            } else {
                // With no playlist yet, the screen adopts the service's list only if it is
                // non-empty, the player type is 2, and the list was built for this activity. The
                // match is made on the full class name or on an activityName contained in it. The
                // list's current track is then shown.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClassName = Podcast_1592420934_3537b5e553_Episode.this.getClass().getName();
                        if (thisClassName.equals(serviceList.activityClassName) || thisClassName.contains(serviceList.activityName)) {
                            playlist = serviceList;

                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bindingRequested is left set, so a later onStart does not bind again and onStop
            // still unbinds.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // cacheServiceBound is set even when the reference is empty, which keeps onStop's
            // unbind paired with this bind.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The working file is selected and the permanent one preloaded before any status
                // is read for the shown item.
                audioCacheService.switchToFile(CACHE_FILENAME);
                audioCacheService.preload(PERMANENT_CACHE_FILENAME);

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);

                        // The stored resume position is restored only when the service is not on
                        // this exact track. Otherwise setupSeekBar and progressUpdater show the
                        // live position, which the stored value would overwrite.
                        boolean loadProgress = audioService == null
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentIndex != trackIndex;

                        if (loadProgress) {
                            // playing a different playlist service is controlling, or not playing at all
                            restoreDownloadProgress(currentItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is requested before unbinding, while audioCacheService may still be set.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding happens whenever a bind was requested, even if it never connected, because a
        // pending bind also has to be released. The flags are cleared so the next onStart binds
        // again.
        if (serviceConnected || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindingRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached status and seek bar views are dropped, so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    private void stopStatusBlink() {
        // Also forces the time visible, so a blink stopped mid-cycle does not leave it hidden. It
        // does nothing until currentTimeText has been looked up.
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when the bar cannot be found.
        setCurrentTime("0:00");
    }

    private void setupSeekBar() {
        // The bar is looked up again on every call, and nothing more happens until the audio
        // service is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playlistPlaying = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrackPlaying = playlistPlaying && audioService.currentIndex == trackIndex;
            // When the service is prepared on this exact track, the player's duration and position
            // in milliseconds are used. This replaces the seconds-based total from showTrack, and
            // polling resumes while playing. Otherwise the stored resume position for the shown
            // item is used.
            if (audioService.isPrepared() && currentTrackPlaying) {
                seekBar.setMax(audioService.getDuration());
                int seekTo = audioService.getCurrentPosition();
                final String currentTime;
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    currentTime = TimeFormatter.formatMillis(seekTo);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                int totalTime = audioService.getDuration();
                String totalTimeText;
                if (totalTime > 0) {
                    totalTimeText = TimeFormatter.formatMillis(totalTime);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTime(totalTimeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int seekTo = audioCacheService.getDownloadProgress(currentItem.uri);
                    final String currentTime;
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        currentTime = TimeFormatter.formatMillis(seekTo);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Only drags by the user take effect. They seek the player when it is on this track
            // and always store the position as the resume point, so dragging on an episode that is
            // not playing sets where Play will start.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playlistPlaying = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrackPlaying = playlistPlaying && audioService.currentIndex == trackIndex;
                        if (currentTrackPlaying) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            String uri = getCurrentUri();
                            audioCacheService.setDownloadProgress(uri, progress);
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

            // Pause is shown only when the service is playing this very track; in every other case
            // the play button is shown.
            boolean playing = audioService.isPlaying();
            boolean atCurrentTrack = playlistPlaying && audioService.currentIndex == trackIndex;
            if (!playing || !atCurrentTrack) {
                updatePlayPauseButtons(false);
            } else {
                updatePlayPauseButtons(true);
            }
        }
    }
}
