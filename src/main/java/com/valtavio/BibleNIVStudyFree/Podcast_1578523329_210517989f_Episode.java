/*
 * Shows one podcast episode from the shared current playlist and lets the user play, pause,
 * stream, download, cancel, delete, rewind and share it. onStart binds AudioService for playback
 * and AudioCacheService for downloads and saved positions, and registers three local broadcast
 * receivers; onStop undoes all of this, so the service references and receivers are only usable
 * between the two calls. Broadcasts from the player, the file downloader and the cache are matched
 * against the shown episode's uri or track index, and they drive the status text, seek bar,
 * play/pause buttons and menu item visibility. trackIndex selects the shown episode: loadTrack
 * sets it and refreshes every view, and playTrack decides whether the episode is played locally,
 * from the cache, streamed or downloaded first.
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

public class Podcast_1578523329_210517989f_Episode extends AndromoActivity {
	/**
	 * Stays -1 until onCreate looks it up through ShareHelper.getActivityIndex; loadTrack later
	 * passes it to ShareHelper.getActivityName.
	 */
	int podcastId = -1;

	/**
	 * Static, so every instance of this screen shares one navigator; isParentReachable asks it
	 * whether the parent can be reached.
	 */
	private static final AndromoActivity.ActivityNavigator navigationHelper;

	static {
		navigationHelper = new AndromoActivity.ActivityNavigator();
	}

	/**
	 * Looked up lazily by showCacheStatus and showStatusText and set to null in onStop, so the
	 * next status update finds the view again.
	 */
	private TextView statusText;
	/**
	 * Progress and max are milliseconds: loadTrack sets max to the episode's duration in seconds
	 * times 1000, and positions from the player and the cache go through
	 * TimeFormatter.formatMillis. updateSeekBar looks the view up again on every call.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds kilobyte values from FileDownloaderReceiver; it is hidden once progress reaches max.
	 */
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;

	// index of the episode shown in this screen
	private int trackIndex = -1;

	/**
	 * Non-null only between onServiceConnected and onStop or onServiceDisconnected; every use
	 * checks for null first.
	 */
	private AudioService audioService;
	/**
	 * Set as soon as bindService is called and cleared only in onStop, so onStart doesn't bind
	 * twice while a connection is still pending and onStop knows it must unbind.
	 */
	private boolean playerBindPending;
	private boolean playerConnected;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Same lifecycle as audioService, but for the cache service; while it is null, the download
	 * and delete actions fall back to startService intents.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * cacheServiceBound is set in onServiceConnected and cacheBindPending when binding starts;
	 * onStop clears both after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindPending;
	private FileDownloaderReceiver fileDownloaderReceiver;

	private View buttonsView;
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences in each onStart; the play button
	 * uses it, while context item 14 forces STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every method that toggles them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private Playlist playlist;
	/**
	 * Static and shared by all instances; when false, the download entries are left out of both
	 * the context menu and the options menu.
	 */
	private static boolean allowDownload = true;
	/**
	 * Created with the activity on the thread that builds it; it delays restoring the status text
	 * after a file is deleted.
	 */
	private final Handler handler = new Handler();
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Flipped on each blink tick, so successive ticks alternate between showing and hiding the
	 * current time.
	 */
	private boolean timeVisible;
	/**
	 * Set only from onToolbarSwatchReady, when the toolbar reports a background color other than
	 * -1.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	private boolean showShareButton = true;

	// toggles the visibility of the current time
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			// The check covers ticks that arrive before setCurrentTime has looked up the view;
			// stopBlink makes the time visible again whichever phase the blink stopped in.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast_1578523329_210517989f_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Delegates to the shared navigator with the "material" key to decide whether parent
	 * navigation is offered.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canNavigateToParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds through addMenuItemIfAbsent; any
	 * other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 14://stream
			case 15://play
				// Id 14 always streams, while id 15 uses the preferred playMode; break then
				// reaches the analytics call and returns true, unlike the other cases, which
				// return straight away.
				playTrack(item.getItemId() == 14 ? PlayMode.STREAM : playMode);
				break;
			case 16:
				// pausePlayback repeats this check and also marks the cached status as PAUSED
				// before sending the PAUSE intent.
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			case 17:
				if (isPlayingPlaylist()) {
					// Stop is sent as a service intent, and only when the player is working on
					// this playlist, so another screen's playback is left alone.
					intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.STOP"
						, null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18://Restart
				if (isPlayingPlaylist()) {
					// Seeks the player to the start, then clears the saved position of the
					// playlist's current item, which can be a different episode from the one
					// shown.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						// reset the saved position
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setDownloadProgress(current.uri, 0);
						}
					}

					// The bar is reset only when the shown episode is the one playing; otherwise
					// it keeps showing that episode's own saved position.
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 11: //enqueue
			{
				if (playlist != null) {
					// Download-and-play: the PendingIntent built here is what plays the episode
					// once the download finishes.
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						// get pending intent
						int requestCode = RequestCodes.next();
						// A new request code from RequestCodes.next keeps this PendingIntent from
						// matching an earlier one built from an equal intent, which Android would
						// otherwise reuse.
						PendingIntent playIntent = Podcast_1578523329_210517989f.createPlayPendingIntent(this, playlist, trackIndex, episode.title, requestCode);

						// When bound, startDownload takes the play intent directly; otherwise the
						// same request travels as DOWNLOAD action extras, and startService creates
						// the cache service if needed.
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
						else {
							// not bound, just start the service with parameters
							intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD"
									, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI"
									, getCurrentUri());
							intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", true);
							intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// break is reached only when an episode exists at trackIndex; with no
						// episode the case returns true without the analytics call.
						break;
					}
				}
				return true;
			}
			case 12://download
				// Plain download: queued when bound, or sent as a DOWNLOAD intent with AUTOPLAY
				// false when not bound.
				if (audioCacheService != null)
					audioCacheService.queueDownload(getCurrentUri(), false);
				else {
					intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD"
							, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13://cancel download
				// Cancel has no intent fallback, so it does nothing while the cache service is
				// unbound.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				return true;
			case 19://delete file
				// Delete works whether or not the service is bound: directly through the service,
				// or through a DELETE intent carrying the uri.
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentUri());
				else {
					intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE", null
						, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All three receivers register here, so they only receive broadcasts sent through this
		// app's local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1578523329_210517989f_activity_title);

		// Replaces the stub with the episode controls layout; -1 is View.NO_ID, so the inflated
		// root keeps its own id.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are registered for context menus, so a long press opens the menu built in
		// onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (podcastId == -1)
			podcastId = ShareHelper.getActivityIndex(this, "com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f");

		// "Track" is the key written by onSaveInstanceState; the track is only loaded here if a
		// playlist already exists, and otherwise onStart loads it once it fetches the playlist.
		if (savedInstanceState != null) {
			//restore variables
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			// track index passed by the launching intent
			Intent queryIntent = getIntent();
			if (queryIntent != null) {
				int queryTrackIndex = queryIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1578523329_210517989f_PlaylistManager.getCurrentPlaylist();
				loadTrack(queryTrackIndex);
			}
		}

		AdLoader.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyColorTheme to take the color from the toolbar theme instead of from a
		// given value.
		applyColorTheme(-1);
	}

	/**
	 * Looks the view up lazily and returns null if the layout has none; callers then use the
	 * seekBar field directly after the non-null check.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Skips ids the menu already holds, so an entry added by the superclass or an earlier branch
	 * never appears twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResourceId) {
		final MenuItem existingItem = menu.findItem(itemId);
		if (existingItem == null)
			menu.add(0, itemId, 0, titleResourceId);
	}

	/**
	 * False while the cache service is unbound; otherwise true for any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR and PAUSED all allow a new
	 * download.
	 */
	private boolean canDownload(String fileName) {
		CacheState status;
		if (audioCacheService == null) return false;
		status = audioCacheService.getStatus(fileName);
		return status != CacheState.QUEUED &&
				status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED &&
				status != CacheState.PLAYING;
	}

	/**
	 * Unbound reads as NONE, the same value resolveCacheState treats as having no cached status.
	 */
	private CacheState getCacheState(String fileName) {
		return audioCacheService != null
				? audioCacheService.getStatus(fileName)
				: CacheState.NONE;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The bar shows only while progress is below max: 512 of 2048 KB is visible, 2048 of 2048
	 * hides it, and 0 of 0 also hides it.
	 */
	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null or empty uri never matches, so broadcasts without a file can't be taken for the shown
	 * episode.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Compares against the playlist's own current index, not the player's; isPlayingCurrentTrack
	 * checks the player instead.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isDownloading(String fileName) {
		if (audioCacheService == null)
			return false;
		else
			return audioCacheService.getStatus(fileName) == CacheState.DOWNLOADING;
	}

	/**
	 * True only when the player's playlist is this one and its index is the shown episode; the
	 * player may be playing, paused or idle.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentIndex == trackIndex;
	}

	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * QUEUED counts here, whereas isDownloading only accepts DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) return false;
		CacheState status = audioCacheService.getStatus(fileName);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * Nothing is added unless the cache service is bound and a playlist exists; isOnline means the
	 * episode is remote and not yet stored in the cache.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v
			, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean isOnline = item != null
					&& item.isRemote()
					&& !audioCacheService.isAvailable(getCurrentUri());

			if (isOnline) {
				CacheState cacheState;
				// offer download only if the file is not queued,
				// downloading, downloaded or playing
				if (allowDownload && canDownload(getCurrentUri())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

				// allow stream only if the file is not already
				// streaming, downloading, downloaded, playing or paused
				boolean allowStream = (cacheState = getCacheState(getCurrentUri())) != CacheState.STREAMING
								&& cacheState != CacheState.DOWNLOADING
								&& cacheState != CacheState.DOWNLOADED
								&& cacheState != CacheState.PLAYING
								&& cacheState != CacheState.PAUSED;
				if (allowStream)
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

				// Pause needs the player to be playing this exact episode; stop also accepts a
				// paused player.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			} else if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind appears whenever the bar shows a position past zero, whether that position
			// comes from the player or from the cache.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

			// Delete depends only on the file being in the cache, not on whether the episode is
			// remote.
			if (audioCacheService.isAvailable(getCurrentUri()))
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so that
	 * onPrepareOptionsMenu, updateGotoItem and updateCacheMenuItems can toggle them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share is either pinned to the toolbar with an icon or removed from the menu altogether.
		if (showShareButton) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the ad into the same content container that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs when this activity is reused; it takes the manager's current playlist if one exists and
	 * switches episodes only when TRACK_INDEX is present, so an intent without it keeps the shown
	 * episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newList = Podcast_1578523329_210517989f_PlaylistManager.getCurrentPlaylist();
			if (newList != null)
				playlist = newList;

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Builds "title (artist, album, date) uri", keeping only the parts that are present;
			// for example, a title "Ep 5" with only an artist "A" becomes "Ep 5 (A) uri", and with
			// no optional part at all it becomes "Ep 5 uri".
			case R.id.share:
				String shareMessage = "";
				String shareText = this.getTitle().toString();

				if (this.playlist != null) {
					final AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						// Build a share message using data from the episode info
						String message = episode.title;
						String artist = episode.artist;             // Artist
						String album = episode.album;               // Album
						String pubDate = episode.pubDate;           // Publication date
						boolean artistAvailable = false;    	    // Artist
						boolean albumAvailable = false;    	        // Album
						boolean pubDateAvailable = false;           // Date

						// parse the string for availability of optional elements
						if (artist != null && artist.length() > 0)
							artistAvailable = true;
						if (album != null && album.length() > 0)
							albumAvailable = true;
						if (pubDate != null && pubDate.length() > 0)
							pubDateAvailable = true;

						// any optional element available?
						if (artistAvailable || albumAvailable || pubDateAvailable) {
							message += " (";

							if (artistAvailable) {
								message += artist;
								if (albumAvailable)
									message += ", " + album;
								if (pubDateAvailable) {
									// A date that DateParser can't read is left out, and its ", "
									// separator is added only together with the date.
									Date date = DateParser.parse(pubDate);
									if (date != null)
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (albumAvailable) {
								message += album;
								if (pubDateAvailable) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (pubDateAvailable) {
								// When the date is the only optional part, it follows "(" directly
								// without a separator.
								Date date = DateParser.parse(pubDate);
								if (date != null)
									message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							// close the "("
							message += ")";
						}

						message += " ";
						message += episode.uri;

						shareMessage = message;
					}
					// With a playlist present, the shared text is shareMessage even when no
					// episode exists at trackIndex, in which case it is the initial empty string
					// rather than the title.
					shareText = shareMessage;
				}

				// The text goes into the listening_to format string and is sent as a plain-text
				// ACTION_SEND.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.listening_to, shareText));
				startActivity(intent);
				break;
			// Download, cancel and delete behave like context menu items 12, 13 and 19.
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.queueDownload(getCurrentUri(), false);
				else {
					intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD"
						, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI"
						, getCurrentUri());
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				break;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentUri());
				else {
					intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE"
						, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			// Stop and rewind repeat context menu items 17 and 18.
			case R.id.stop:
				if (isPlayingPlaylist()) {
					intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.STOP"
						, null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case R.id.rewind:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						// reset the saved position
						AudioItem current = playlist.getCurrentItem();
						if (current != null)
							audioCacheService.setDownloadProgress(current.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.goto_current_track:
				// go to current playing track
				String errorMessage;
				// Loads the playlist's current index; a toast explains the case where there is no
				// playlist or no current track (-1).
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						return true;
					} else
						errorMessage = getString(R.string.no_current_track);
				} else
					errorMessage = getString(R.string.error_no_playlist);

				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				return true;
			// The play mode chosen there is read back in the next onStart.
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Goto is shown only when the player is on this playlist and its current index is a different
	 * episode from the shown one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show "go to current track" button only if current track is different from this one
		if (gotoCurrentTrackItem != null) {
			final boolean visible;
			if (playlist != null && audioService != null) {
				final boolean listMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = listMatch && currentIndex != -1 && currentIndex != trackIndex;
			} else
				visible = false;
			gotoCurrentTrackItem.setVisible(visible);
		}

		// Download items appear only when downloads are allowed, the cache service is bound, and
		// the remote file is not yet cached; Delete whenever the file is cached.
		if (allowDownload && audioCacheService != null && playlist != null) {
			String fileName = getCurrentUri();
			boolean isOnline;
			AudioItem item = playlist.getItem(trackIndex);

			isOnline = item != null && item.isRemote()
					&& !audioCacheService.isAvailable(fileName);
			// Here, cancel also appears for a QUEUED file, because it uses isQueuedOrDownloading.
			if (downloadItem != null)
				downloadItem.setVisible(isOnline && canDownload(fileName));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isOnline && isQueuedOrDownloading(fileName));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isAvailable(getCurrentUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * trackIndex is stored under "Track", the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save UI state
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist and loads the track before binding, so the connection callbacks find
	 * the playlist and trackIndex already set.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null)
			playlist = Podcast_1578523329_210517989f_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			int index;
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent queryIntent = getIntent();
				if (queryIntent != null) {
					index = queryIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playMode = PodcastPreferences.getPlayMode(this);

		// The pending flag keeps a second onStart, before the connection arrives, from binding
		// again.
		if (!playerConnected && !playerBindPending) {
			playerBindPending = true;
			Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.START"
				, null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it; when it is already bound, the same two database files are loaded again as in the
		// connection callback.
		if (!cacheServiceBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.AudioCache.action.START"
				, null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1578523329_210517989f_cache.dat");
		}

		// Each receiver is created and registered only when its field is null, and onStop clears
		// the fields, so no receiver is registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// updateSeekBar does nothing while audioService is null, which is the usual case here
		// until the player connection arrives.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Asks the cache to save before the reference is dropped below; the call receives null
		// when the service never connected.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds whenever a bind was issued, even if it hasn't connected yet, and clears both
		// flags so the next onStart binds again.
		if (playerConnected || playerBindPending) {
			unbindService(audioConnection);
			playerConnected = false;
			playerBindPending = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindPending) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		// Unregistering and clearing each receiver lets onStart register fresh ones.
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

		// Only these two views are dropped; the other cached views keep their references.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Position in milliseconds read from the bar, or 0 when the layout has no seek bar; playTrack
	 * sends it as SEEK_TO.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Invalidates the menu only when the visibility actually changes, so the periodic calls don't
	 * rebuild it each time.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visibility = gotoCurrentTrackItem.isVisible();
			boolean newVisibility = audioService != null
				&& trackIndex != -1
				&& isPlayingPlaylist()
				&& !isCurrentTrack();

			if (visibility != newVisibility) {
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Counts the items whose visibility changed and invalidates the menu once at the end, and only
	 * if at least one changed.
	 */
	private void updateCacheMenuItems() {
		int notify = 0;

		if (audioCacheService != null && playlist != null) {
			final String fileName = getCurrentUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isOnline = item != null
					&& item.isRemote()
					&& !audioCacheService.isAvailable(fileName);

			if (downloadItem != null) {
				boolean enabled = isOnline && canDownload(fileName);
				if (downloadItem.isVisible() != enabled) {
					downloadItem.setVisible(enabled);
					notify++;
				}
			}
			if (cancelDownloadItem != null) {
				// Unlike onPrepareOptionsMenu, cancel here only appears while the file is actually
				// DOWNLOADING, not when it is QUEUED.
				boolean enabled = isOnline && isDownloading(fileName);
				if (cancelDownloadItem.isVisible() != enabled) {
					cancelDownloadItem.setVisible(enabled);
					notify++;
				}
			}
			if (deleteItem != null) {
				boolean enabled = audioCacheService.isAvailable(getCurrentUri());
				if (deleteItem.isVisible() != enabled) {
					deleteItem.setVisible(enabled);
					notify++;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				notify++;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				notify++;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				notify++;
			}
		}

		if (notify != 0)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Does nothing unless the player is on this playlist at the shown index, so pausing from here
	 * never interrupts another episode.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentIndex == trackIndex) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PAUSE",
				null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Event handler for play button.
	 *	Plays the selected track with the preferred play mode.
	 */
	final class PlayClickListener implements View.OnClickListener {

		/**
		 * Plays with the preferred mode; the pause button's listener, or the buttons view after a
		 * switch to playing, handles the opposite action.
		 */
		@Override
		public final void onClick(View view) {
			playTrack(playMode);

			getActivityTitleForAnalytics();
		}
	}

	private final PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Plays the selected track: local files directly, cached files from the cache,
	 * remote files either streamed or downloaded first, depending on the mode.
	 */
	private void playTrack(final PlayMode mode) {
		// The player takes this playlist first so that the TRACK_INDEX in the PLAY intent refers
		// to this list.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item == null)
				return;

			// Remote episodes go through the cache; stream-only and non-remote items that aren't
			// local or assets return without playing.
			if (!item.isLocal() && !item.isAsset()) {
				if (item.isStreamOnly() || !item.isRemote())
					return;

				if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}

				// A cached file plays from the cache, starting at the seek bar position, which is
				// also saved; the status reads STREAMING only if the player is already streaming
				// this same file.
				if (audioCacheService.isAvailable(item.uri)) {
					// play from the cache
					Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", seekPosition);
					audioCacheService.setDownloadProgress(item.uri, seekPosition);
					showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
					startPlayerService(intent);
					return;
				}

				// Streaming also saves the starting position; the status reads PLAYING only if the
				// player is already playing this file from the cache.
				if (mode == PlayMode.STREAM) {
					Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", seekPosition);
					audioCacheService.setDownloadProgress(item.uri, seekPosition);
					showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
					startPlayerService(intent);
					return;
				}

				// download first, then play
				if (canDownload(item.uri)) {
					String uri = item.uri;
					if (uri != null && uri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setDownloadProgress(item.uri, getSeekPosition());
							// On success, the play intent built here starts playback once the
							// download completes.
							if (!audioCacheService.startDownload(uri, false, true, Podcast_1578523329_210517989f.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							return;
						}
						// Shown when the uri is usable but external storage isn't available for
						// the download.
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// local file, play directly
				Intent intent = new Intent("com.valtavio.BibleNIVStudyFree.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null)
					audioCacheService.setDownloadProgress(item.uri, seekPosition);
				showCacheStatus(CacheState.PLAYING);
				startPlayerService(intent);
			}
		}
	}

	/**
	 * Event handler for pause button.
	 *	Pauses playback of the current track.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	private final PauseClickListener pauseClickListener =  new PauseClickListener();

	/**
	 * Returns "" when there is no playlist or no episode at trackIndex; callers pass this value
	 * straight to the cache service.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			final AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
				return track.uri;
		}
		return "";
	}

	/**
	 * Reacts to player broadcasts: state changes drive the buttons, blink and status; position
	 * updates move the bar; a track change loads the new episode; an error shows the error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valtavio.BibleNIVStudyFree.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.STATE");
				int playerType = intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.valtavio.BibleNIVStudyFree.extra.CURRENT_ITEM");

				// Reacts only when the broadcast has player type 2, the playlist's current index
				// is the shown episode and the broadcast item matches it; any other state resets
				// the screen to idle.
				if (playerType == 2 &&
						playlist != null &&
						item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must name a PlayerState constant, because valueOf throws for
					// any other value, including null.
					AudioService.PlayerState playerState =
							AudioService.PlayerState.valueOf(state);

					updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);

					CacheState newCacheState;

					// Playing lets the cache's own status win over the fallback: a cached
					// STREAMING shows STREAMING, and NONE shows PLAYING.
					if (playerState == AudioService.PlayerState.Playing) {
						updateSeekBar();
						stopBlink();

						newCacheState = resolveCacheState(
								getCurrentUri(), CacheState.PLAYING);
					} else if (playerState == AudioService.PlayerState.Paused) {
						startBlink();
						newCacheState = CacheState.PAUSED;
					} else if (playerState == AudioService.PlayerState.Stopped) {
						resetProgress();
						stopBlink();

						newCacheState = resolveCacheState(
								getCurrentUri(), CacheState.STOPPED);
					} else {
						// Preparing shows "buffering" only for a remote episode missing from the
						// cache; every other state returns without changing the status.
						if (playerState == AudioService.PlayerState.Preparing) {
							// buffering a remote file
							stopBlink();
							if (playlist != null) {
								AudioItem episode = playlist.getItem(trackIndex);
								if (episode != null && episode.isRemote() &&
										(audioCacheService == null || !audioCacheService.isAvailable(episode.uri)))
									showStatusText(getString(R.string.buffering));
							}
						}
						return;
					}

					showCacheStatus(newCacheState);

					// Goto visibility is updated only when playback starts, since that is when the
					// playlist's current track may have moved.
					playerState = AudioService.PlayerState.valueOf(state);
					if (playerState == AudioService.PlayerState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.valtavio.BibleNIVStudyFree.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and saves the position only for the shown file, so broadcasts
				// about other episodes are ignored.
				String uri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILE");
				if (isCurrentFile(uri)) {
					int seekPosition = intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					// remember the position
					if (audioCacheService != null)
						audioCacheService.setDownloadProgress(uri, seekPosition);
				}
			} else if ("com.valtavio.BibleNIVStudyFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.valtavio.BibleNIVStudyFree.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the player to its new track, which keeps this screen showing whatever is
				// playing.
				int newTrackIndex =
						intent.getIntExtra("com.valtavio.BibleNIVStudyFree.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex)
					loadTrack(newTrackIndex);
			} else if ("com.valtavio.BibleNIVStudyFree.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the player is bound.
				if (audioService != null)
					showCacheStatus(CacheState.ERROR);
			}
		}
	}

	/**
	 * Reports progress, cancellation and errors for downloads of the shown file, ignoring
	 * broadcasts that carry any other FROM_URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.valtavio.BibleNIVStudyFree.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.valtavio.BibleNIVStudyFree.extra.TOTAL_BYTES", 0L);
					// With a known total, shows "x of y" and sets the bar in kilobytes via
					// TimeFormatter.toKilobytes; with a total of 0 or less, it shows only the
					// bytes received and leaves the bar untouched.
					if (totalBytes > 0L) {
						showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize)));

						// set progress indicators
						updateDownloadProgress(TimeFormatter.toKilobytes(progressBytes),
							TimeFormatter.toKilobytes(totalBytes));
					} else {
						showStatusText(TimeFormatter.formatBytes(context, progressBytes
							, context.getString(R.string.downloading_x_bytesize)));
					}

					// menu items might change status during download
					updateCacheMenuItems();
				}
			} else if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentUri())) {

					// A non-empty message is shown through error_message; otherwise the generic
					// ERROR label is used.
					String errorMessage = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheState.ERROR);

					hideDownloadProgress();

					// menu items might change status during download
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Handles the cache service's broadcasts, each filtered by the shown episode's uri except
	 * LOADED, which is filtered by database file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String fromUri;

			if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME");
				// Reacts to the two database files that onStart and the connection callback load,
				// because either one can change the cache states behind the menu items.
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast_1578523329_210517989f_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					updateCacheMenuItems();
				}
			} else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentUri())) {

					// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the
					// menus are refreshed, the status reads DOWNLOADED, and the state is saved
					// with the player's position when it is on this track.
					hideDownloadProgress();
					updateCacheMenuItems();

					// the file is now available locally
					showCacheStatus(CacheState.DOWNLOADED);
					saveProgressAndStatus(fromUri, CacheState.DOWNLOADED);
				}
			} else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED".equals(action)) {
				fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentUri())) {

					// "Deleted" stays on screen for 4500 ms, after which the runnable replaces it
					// with the player's state, or with the cache status when the player is idle or
					// unbound.
					showStatusText(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(
							new Runnable() {
								@Override
								public void run() {
									// show the current state instead of "deleted"
									if (audioService != null) {
										if (audioService.isPlaying())
											showCacheStatus(CacheState.PLAYING);
										else if (audioService.isPaused())
											showCacheStatus(CacheState.PAUSED);
										else if (audioCacheService != null)
											showCacheStatus(
													audioCacheService.getStatus(
															getCurrentUri()));
									} else if (audioCacheService != null) {
										showCacheStatus(
												audioCacheService.getStatus(getCurrentUri()));
									}

									updateCacheMenuItems();
								}
							}
							, 4500L);
					}

					Toast.makeText(Podcast_1578523329_210517989f_Episode.this
						, context.getString(R.string.downloaded_file_deleted)
						, Toast.LENGTH_LONG).show();
				}
			} else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentUri())) {

					String errorMessage = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheState.ERROR);

					updateCacheMenuItems();
				}
			} else if ("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String uri = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILE");
				if (uri != null && uri.length() > 0 &&
					uri.equals(getCurrentUri())) {

					final String status = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.STATUS");
					if (status != null) {
						// STATUS must name a CacheState constant, because valueOf throws for any
						// other value.
						CacheState state = CacheState.valueOf(status);
						showCacheStatus(state);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * With -1, uses the toolbar theme's content color when the toolbar_theme attribute resolves to
	 * a non-zero resource, and otherwise keeps the current accentColor; any other value becomes
	 * the accent directly.
	 */
	private void applyColorTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			// no color given: use the color of the toolbar theme
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarColor = ThemeUtils.getContentColor(ThemeUtils.getThemePalette(this, themeId));
				accentColor = toolbarColor;
			}
		} else
			accentColor = toolbarColor;

		// episode details buttons
		ImageView play = (ImageView) this.findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and replaces its colors with the accent.
		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// playback controls
		TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(accentColor);
		TextView status = (TextView) this.findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(accentColor);
		TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(accentColor);

		// episode details
		TextView track = (TextView) this.findViewById(R.id.track_text);
		if (track != null)
			track.setTextColor(accentColor);
		TextView date = (TextView) this.findViewById(R.id.date_text);
		if (date != null)
			date.setTextColor(accentColor);
	}

	/**
	 * Called when the toolbar colors are known: a background other than -1 is applied to the
	 * controls panel and the header, and the text color is passed on, where -1 again means the
	 * theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsPanel = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsPanel != null)
				controlsPanel.setBackgroundColor(toolbarColor);
			LinearLayout header = (LinearLayout) this.findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(textColor);
	}

	private void saveProgressAndStatus(String uri, CacheState state) {
		// A position of -1 means the player is not on this track. Then only the status is stored,
		// and the saved position keeps its old value.
		if (uri != null && audioCacheService != null && playlist != null) {
			int position;
			// Example: while the player is on this track at 62000 ms, both the position and the
			// state are stored; on any other track, only the state is stored.
			if (isPlayingCurrentTrack())
				position = audioService.getCurrentPosition();
			else
				position = -1;
			if (position != -1) {
				audioCacheService.setProgressAndStatus(uri, position, state);
				return;
			}
			audioCacheService.setStatus(uri, state);
		}
	}

	/**
	 * Starts the timer that toggles the current time; it is used only for the Paused state.
	 */
	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing until currentTimeText has been looked up; otherwise it stops the timer and
	 * leaves the time visible.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * STOPPED and READY clear the text, and every other state shows its own label.
	 */
	private void showCacheStatus(CacheState state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (state != CacheState.STOPPED && state != CacheState.READY)
				statusText.setText(state.getLabel(this));
			else
				statusText.setText("");
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the whole buttons view performs the
	 * opposite of the current state.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing
					? pauseClickListener
					: playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs once per second while the player is playing this or another track; when paused it
	 * updates once and doesn't reschedule itself.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (seekBar != null &&
					audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist =
						playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist());
				// The bar moves only when the player is on the shown episode; a position of 0 or
				// less shows "0:00".
				if (samePlaylist &&
						audioService.currentIndex == trackIndex) {
					// currently playing this episode, update the seekbar
					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// keep updating the time if it's playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * With the player prepared on the shown episode, it uses the live duration and position;
	 * otherwise it shows the position saved in the cache, or 0 when none is saved.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist =
					playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = samePlaylist &&
					audioService.currentIndex == trackIndex;
			if (audioService.isPrepared() && sameTrack) {
				// currently playing this episode, update the seekbar
				final int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// update total time
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0
						? TimeFormatter.formatMillis(totalTime)
						: "0:00");

				// keep updating the time if it's playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				AudioItem item = playlist != null
						? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int downloadProgress =
							audioCacheService.getDownloadProgress(
									item.uri);
					if (downloadProgress > 0) {
						seekBar.setProgress(downloadProgress);
						setCurrentTime(TimeFormatter.formatMillis(downloadProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
					seekBar.setProgress(0);
			}

			// A drag by the user seeks the player only when the player is on this episode, but
			// always saves the position, so the next play of this episode starts from there
			// through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
							if (fromUser && audioService != null) {
								boolean samePlaylist = playlist != null &&
										playlist.isSamePlaylist(audioService.getPlaylist());
								// don't send seek messages if selected track is not the current one
								if (samePlaylist && audioService.currentIndex == trackIndex)
									audioService.seekTo(pos);
								setCurrentTime(TimeFormatter.formatMillis(pos));

								if (audioCacheService != null)
									audioCacheService.setDownloadProgress(getCurrentUri(), pos);
							}
						}
						public void onStartTrackingTouch(SeekBar sb) {
						}
						public void onStopTrackingTouch(SeekBar sb) {
						}
					});

			// Play/pause reflects whether the player is playing the shown episode, not just
			// whether it is playing at all.
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Ignores indices with no item, leaving trackIndex and the views unchanged; otherwise it sets
	 * trackIndex and then refreshes every view, the status and the menus.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String pubDateFormatted= "";                // formatted date

				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date date = DateParser.parse(item.pubDate);

					Date now = new Date();
					// A readable date is shown relative to now with minute resolution; a date that
					// can't be parsed is shown as the raw pubDate text.
					if (date != null)
						pubDateFormatted = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						pubDateFormatted = item.pubDate;
				}
				String artist = "";

				final TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				final TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The indicator is 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12
					// to x_of_y.
					String trackIndicator = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackIndicator);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null)
					trackText.setVisibility(View.GONE);

				final TextView dateText = (TextView) findViewById(R.id.date_text);
				if (pubDateFormatted != null && pubDateFormatted.length() > 0) {
					if (dateText != null) {
						dateText.setText(pubDateFormatted);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null)
					dateText.setVisibility(View.GONE);

				final TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null)
					descriptionText.setText(description == null
							? getString(R.string.no_description)
							: description);

				final TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				updateCacheStatus(item.uri);

				// hide download progress by default
				if (getCacheState(item.uri) != CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Restores the saved position first; syncPlaybackState below may then replace it
				// with the live player position.
				restoreProgress(item.uri);

				// show the episode's known duration
				if (item.duration > 0) {
					setTotalTime(
							TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(
								item.duration * 1000);
				}

				updateGotoItem();
				updateCacheMenuItems();

				syncPlaybackState();

				getActivityTitleForAnalytics();

				new StringBuilder("Podcast (").append(ShareHelper.getActivityName(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * Only a positive saved position moves the bar, so zero or missing progress leaves the bar as
	 * it is.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			final int progress = audioCacheService.getDownloadProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	private void setCurrentTime(final String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	/**
	 * Looks up the seek bar if needed and sets it and the time text to zero.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void showStatusText(final String message) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Does nothing while the cache is unbound, leaving the previous status text in place.
	 */
	private void updateCacheStatus(final String uri) {
		if (audioCacheService != null)
			showCacheStatus(audioCacheService.getStatus(uri));
	}

	/**
	 * The binder carries a reference to the service; the service field stays null, and
	 * playerConnected false, if that reference has been cleared.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService != null) {
				playerConnected = true;

				updateSeekBar();

				// The player takes this playlist when it holds none or when it is idle on another
				// list, and its own instance is adopted when it is the same list, so indices
				// match; a busy player on another list is left alone.
				if (playlist != null) {
					Playlist newList = audioService.getPlaylist();

					if (newList == null || newList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(newList)) {
						// the service plays this list, use its instance
						playlist = newList;
					} else if (newList.playerState != AudioService.PlayerState.Preparing
						&& newList.playerState != AudioService.PlayerState.Playing
						&& newList.playerState != AudioService.PlayerState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();

					// Blinks the time when the player is paused on exactly the shown episode.
					if (audioService == null || playlist.getCurrentIndex() != trackIndex
							|| audioService.currentState != AudioService.PlayerState.Paused)
						return;

					AudioItem item = playlist.getCurrentItem();
					if (item == null || !item.isSameAs(audioService.getCurrentItem()))
						return;

					startBlink();
				} else {
					Playlist newList = audioService.getPlaylist();
					if (newList != null && newList.size() > 0 &&
							audioService.getPlayerType() == 2) {
						String activityName = getClass().getName();
						if (activityName.equals(newList.activityClassName) ||
								activityName.contains(newList.activityName)) {
							playlist = newList;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			playerConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// cacheServiceBound is set even if the service reference is null, so onStop still
			// unbinds.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheServiceBound = true;
			if (audioCacheService != null) {
				// load the cache database for current session
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1578523329_210517989f_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						final boolean isCurrentTrack = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentIndex == trackIndex;

						// The saved position is restored only when the player isn't on this
						// episode, because the live position from updateSeekBar takes priority.
						if (!isCurrentTrack)
							restoreProgress(item.uri);
					}

					// update state
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Uses the same state-to-status mapping as the STATE_CHANGED broadcast, but reads the state
	 * straight from the bound player.
	 */
	private void syncPlaybackState() {
		if (audioService == null)
			return;

		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
		final AudioService.PlayerState playerState = audioService.getPlayerState();

		CacheState newCacheState;

		if (playerState == AudioService.PlayerState.Playing) {
			updateSeekBar();
			stopBlink();
			newCacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
		} else if (playerState == AudioService.PlayerState.Paused) {
			startBlink();
			newCacheState = CacheState.PAUSED;
		} else if (playerState == AudioService.PlayerState.Stopped) {
			resetProgress();
			stopBlink();
			newCacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
		} else {
			if (playerState == AudioService.PlayerState.Preparing) {
				// buffering a remote file
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() &&
							(audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
						showStatusText(getString(R.string.buffering));
				}
			}
			return;
		}
		showCacheStatus(newCacheState);
	}

	/**
	 * Returns the cached status of a file, or the fallback if the cache has none.
	 * @param fallback state to return if the cache has no status for the file
	 * @return state for choosing the status text
	 */
	private CacheState resolveCacheState(String file, CacheState fallback) {
		CacheState cacheState = audioCacheService != null
				? audioCacheService.getStatus(file)
				: CacheState.NONE;
		// NONE, which is also the value when the cache is unbound, yields the fallback: unbound
		// with STOPPED gives STOPPED, which showCacheStatus shows as empty text.
		if (cacheState == CacheState.NONE) {
			cacheState = fallback;
		}
		return cacheState;
	}

	/**
	 * Starting the service first keeps it running independently of the bind; when already
	 * connected, the seek bar is refreshed right away instead of waiting for the connection.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		// bind to service to start updating info,
		// if already bound, update immediately
		if (!playerConnected) {
			playerBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}
}
