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
 * An {@link IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Podcast_1592420934_3537b5e553_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager.";

	/**
	 * Extras use a shorter prefix than actions do, so receivers must use these constants and not
	 * build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.valtavio.BibleNIVStudyFree.PlaylistManager.";

	/**
	 * An intent action used to cancel any currently executing task.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	/**
	 * An intent action used to expand a list of data files into a full
	 * Playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * An intent action used to load a Playlist from a serialized file.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * An intent action used to save a Playlist to a serialized file.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * A broadcast action signalling that a Playlist was expanded from a list of
	 * media files.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * A broadcast action signalling that a Playlist was successfully loaded
	 * from a serialized file.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	/**
	 * A broadcast action signalling that a Playlist was NOT loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * A broadcast action signifying that the Playlist was successfully saved to
	 * a serialized file.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	/**
	 * A broadcast action signalling that a Playlist action could not be
	 * completed.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * An extra field in an intent with the number of milliseconds that a
	 * serialized Playlist can be before it is considered stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * An extra field in an intent with the name of a serialized Playlist file.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	/**
	 * An extra field in and intent with a resource ID for a list media file
	 * URLs.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	/**
	 * An extra field in and intent with a resource ID for a list Playlist
	 * titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * An extra field in and intent with a resource ID for a list Playlist
	 * descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * An extra field in and intent with a resource ID for a list Playlist
	 * track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * An extra field in and intent to signal that the Playlist is to be saved
	 * after completed expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * An extra field in an intent to signal the current PlaylistStatus.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * An extra field in an intent to hold a Playlist ID.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	public static final String PREFERENCES_NAME = "com.valtavio.BibleNIVStudyFree.Podcast_1592420934_3537b5e553.PlaylistManager";

	/**
	 * A preferences key specifying the current PlaylistStatus.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of this service and outlives any single instance.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because it is set on the main thread in onStartCommand and read on the worker
	 * thread. Nothing here sets it back to false, so once set it stays true for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A thread safe manager used to broadcast Intents.
	 */
	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	public Podcast_1592420934_3537b5e553_PlaylistManager() {
		// Used as the name of the worker thread.
		super("Podcast_1592420934_3537b5e553_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, String filename) {
		Intent loadIntent;

		loadIntent = new Intent(ACTION_LOAD, null, context,
				Podcast_1592420934_3537b5e553_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so this load never reports STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist;

		playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now;

				// Taken before reading the header, so the time spent reading does not count toward
				// the playlist's age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {

					// Do nothing
				} 
				else {
					long playlistAge;

					// Local test to see if Playlist is too old.
					playlistAge = now - loader.timestamp;
					// A max age of zero or less turns the age check off, which is how
					// createLoadIntent's 0L loads any file. A negative age means the header
					// timestamp is in the future, and that is treated as stale. With the one-day
					// default of 86,400,000 ms, a file written 90,000,000 ms ago is STALE.
					if (maxAgeMillisecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status persisted by putStatus, so callers can check progress without holding a
	 * reference to the service. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences prefs;

		status = PlaylistStatus.UNKNOWN;
		// The same file name is used in putStatus.
		prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String statusString;

			statusString = prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// putStatus only ever stores PlaylistStatus.name(), so valueOf gets a valid constant
			// name. Any other stored string would make valueOf throw.
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename is rejected before any file is touched, and the error
		// broadcast carries that filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {

					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step. broadcastError reports the field, so the
	 * status must be updated before any broadcastError call.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREFS_STATUS, newStatus);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent;

		errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that caused the error, so receivers can tell a cancel from a failure.
		// The filename and playlist ID are added only when they are known.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent;

		playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts are delivered only to receivers in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a write in progress is left to run
		// while the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename;
				final Playlist playlist;
				long maxAgeMillisecs;

				// Default max age is one day.
				final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

				updateStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading has returned, so a cancel that arrives during the load
					// wins over a loaded playlist, and currentPlaylist is not replaced.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent;

								playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");

								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME,filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent playlistNotLoadedIntent;

							playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS,status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				String playlistId;
				Playlist playlist;

				updateStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId, titlesResId, descriptionsResId;
					String filename;
					int trackTypesResId;
					boolean shouldSave;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					shouldSave = false;
					// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
					// for it.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					}
					{
						if (cancelled) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							playlist = null;
							return;
						} else {
							if (playlist != null) {
								Resources resources;

								resources = getResources();
								if (resources != null) {
									expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
									if (expander != null) {
										String[] files;
										String[] titles;
										String[] descriptions;
										String[] trackTypes;
										Playlist.PlaylistExpander builder;

										// Callers must supply all four array resource IDs. Each
										// one defaults to 0 when its extra is missing.
										files = resources.getStringArray(filesResId);
										titles = resources.getStringArray(titlesResId);
										descriptions = resources.getStringArray(descriptionsResId);
										trackTypes = resources.getStringArray(trackTypesResId);
										builder = expander;
										{
											builder.author = playlist.author;
											builder.imageUrl = playlist.imageUrl;
											builder.description = playlist.description;
											builder.link = playlist.link;
											builder.activityClassName = playlist.activityClassName;
										}
										playlist = builder.addTracks(files, titles,
												descriptions, trackTypes)
												.build();
									} else {
										playlist = null;
									}
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}

						// Cancellation is checked after build, so a cancel during expansion
						// discards the expanded result.
						if (expander != null && expander.isCancelled()) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (playlist != null) {
								updateStatus(PlaylistStatus.EXPANDED);
								// Receives the expanded playlist. currentPlaylist is replaced by
								// it just below.
								AudioService.onPlaylistExpanded(playlist);
								if (playlist != null) {
									Intent playlistExpandedIntent;

									playlistExpandedIntent = new Intent();
									playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
									playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
									broadcastManager.sendBroadcast(playlistExpandedIntent);
								}
								if (shouldSave) {
									// Do we save the Playlist?
									savePlaylist(playlist, filename);
								}
							} else {
								updateStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					}
				} else {
					// No current Playlist to expand.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// Set here and again inside savePlaylist. While the status is SAVING, onDestroy
				// leaves the loader running.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;

		prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;

			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after it returns sees the
				// new value.
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any current processing.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
		// which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
