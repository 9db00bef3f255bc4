package com.valtavio.BibleNIVStudyFree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valtavio.BibleNIVStudyFree.Playlist.PlaylistExpander;
import com.valtavio.BibleNIVStudyFree.Playlist.PlaylistLoader;
import com.valtavio.BibleNIVStudyFree.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading, expanding and saving playlists in a
 * background thread that notifies listeners through local broadcasts.
 */
public class Podcast_1578523329_210517989f_PlaylistManager extends IntentService {
	//Used to broadcast playlist load operation events
	private LocalBroadcastManager broadcastManager;
	
	//Current status, also saved to the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance and can be read through getCurrentPlaylist
	 * while the service is stopped. Loaded and expanded broadcasts set it before they are sent.
	 */
	private static Playlist currentPlaylist;
	
	/**Track if the user asked to cancel either a load or expand operation.
	 * 
	 */
	private volatile boolean cancelled;
	
	//Used to allow the load or expand to be cancelled. Servicing a load request
	//will set this to non-null. If non-null, CANCEL will "cancel" it.
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Creates an intent that asks this service to load the playlist from the
	 * given file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(action_LOAD, null, context,
				Podcast_1578523329_210517989f_PlaylistManager.class);
		intent.putExtra(extra_fileName, fileName);
		
		//A max age of zero disables the staleness check
		long maxAgeMilliSeconds = 0;
		// Written explicitly because onHandleIntent falls back to one day when this extra is
		// missing.
		intent.putExtra(extra_maxAgeMilliSeconds, maxAgeMilliSeconds);
		return intent;
	}
	
	/**
	 * Constructor used by Android when creating this service
	 */
	public Podcast_1578523329_210517989f_PlaylistManager() {
		super("Podcast_1578523329_210517989f_PlaylistManager");
	}
	
	/**
	 * CANCEL is handled here because onStartCommand runs at once on the main thread.
	 * onHandleIntent only runs queued intents one after another, so a cancel waiting behind a busy
	 * load would arrive too late. Once set, the cancelled flag stays set for the life of this
	 * service instance.
	 */
	@Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_CANCEL.equals(action)) {
				cancelled = true;
				
				//Cancel any load operations
				if (playlistLoader != null) {
					playlistLoader.state = State.CANCELLED;
				}
				
				//Cancel any expansion operations
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Ending the service runs onDestroy, which also cancels a loader or expander that
				// is still busy.
				stopSelf();
			}
		}
		// The intent is still queued, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	//Intent actions:
	public static String getActionPrefix() {
		// Actions and broadcasts all share this prefix. Receivers must register the exact
		// resulting strings.
		return "com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager.";
	}
	
	private static final String action_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String action_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String action_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String action_CANCEL =
			getActionPrefix() + "action.CANCEL";
	
	//Extras used when sending load commands (e.g., when calling createLoadIntent)
	private static final String extra_fileName =
			"com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILENAME";
	private static final String extra_maxAgeMilliSeconds =
			"com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extras used when sending expand commands and it specifies which resource
	 * files to load the playlist data from
	 */
	private static final String extra_filesResId =
			"com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.FILES_RES_ID";
	private static final String extra_titlesResId =
			"com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extra_descriptionsResId =
			"com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extra_trackTypesResId =
			"com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extra_saveAfterExpanding =
			"com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//Extra used when broadcasting back expand and loaded events
	public static final String extra_playlistId =
			"com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.PLAYLIST_ID";
	
	//Extra used when broadcasting back status with events
	private static final String extra_status =
			"com.valtavio.BibleNIVStudyFree.PlaylistManager.extra.STATUS";
	
	//Broadcasts
	private static String broadcast_PlaylistLoaded =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static String broadcast_PlaylistNotLoaded =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static String broadcast_PlaylistExpanded =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static String broadcast_PlaylistSaved =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static String broadcast_Error =
			getActionPrefix() + "broadcast.ERROR";
	
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is left alone while the status is SAVING so an in-progress save can finish.
	 */
	@Override
	public void onDestroy() {
		//Cancel loading if a save isn't in process and the loader is still busy
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = State.CANCELLED;
		}
		
		//Cancel the expansion operation if one is in progress
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		//Handle the load request
		if (intent != null) {
			final String action = intent.getAction();
			if (action_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(extra_fileName);
				// With no extra the default is 60 * 60 * 1000 * 24 = 86,400,000 ms, one day. Zero
				// turns the age check off.
				long maxAgeMilliSeconds = intent.getLongExtra(extra_maxAgeMilliSeconds, 60 * 60 * 1000 * 24);
				
				//Don't do anything if the filename extra wasn't given
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist result = loadPlaylist(fileName, maxAgeMilliSeconds);
				
				//If the load operation or the playlist load operation was 
				//cancelled, just broadcast an error and return 
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// A null result covers stale, missing and unreadable files. The status set in
				// loadPlaylist tells them apart and travels with the broadcast.
				if (result != null) {
					//Broadcast that the playlist was loaded
					broadcastPlaylistLoaded(result, fileName);
				} else {
					//Broadcast that the playlist was not loaded
					broadcastPlaylistNotLoaded(fileName);
				}
			} else if (action_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the static current playlist, so a successful load or
				// setCurrentPlaylist must come first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					//Broadcast that an error occurred
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				PlaylistExpander expander = null;
				// A missing extra leaves 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(extra_filesResId, 0);
				int titlesResId = intent.getIntExtra(extra_titlesResId, 0);
				int descriptionsResId = intent.getIntExtra(extra_descriptionsResId, 0);
				int trackTypesResId = intent.getIntExtra(extra_trackTypesResId, 0);
				String fileName = intent.getStringExtra(extra_fileName);
				// A null file name passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean isSave = !"".equals(fileName) &&
						intent.getBooleanExtra(extra_saveAfterExpanding, false);
				
				Playlist result = null;
				
				//If the user canceled the expansion operation, skip expanding
				if (cancelled) {
					//Broadcast that an error occurred
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander = playlistExpander;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.activityClassName = playlist.activityClassName;
							result = expander
								.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during addTracks or build wins even when a result was produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					//Broadcast that an error occurred
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (result != null) {
					//Broadcast that the playlist was expanded
					setStatus(PlaylistStatus.EXPANDED);
					
					//Update the current playlist that audio service uses
					AudioService.onPlaylistExpanded(result);
					
					broadcastPlaylistExpanded(result);
					
					// The save runs on this same worker thread after the broadcast, moving the
					// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (isSave) {
						//Call savePlaylist to save the expanded playlist
						savePlaylist(result, fileName);
					}
				} else {
					//Broadcast that an error occurred
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (action_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current. A null one ends in ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				
				String fileName = intent.getStringExtra(extra_fileName);
				
				//Now attempt the save
				savePlaylist(playlist, fileName);
			} else if (action_CANCEL.equals(action)) {
				//Nothing to do here, cancelling is handled in onStartCommand
			}
			
		}
	}
	
	/**
	 * Saves the playlist to the file and reports SAVED or ERROR_SAVING by status and broadcast.
	 * Null or empty input fails without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		//Don't do anything if there is no playlist or saving will fail anyway
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			//Broadcast that the save was unsuccessful
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;				
		}
		
		//Now say that a save operation is about to take place so that
		//onDestroy doesn't cancel it.
		setStatus(PlaylistStatus.SAVING);
		
		//Now attempt the save
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		// Only IOException is turned into ERROR_SAVING. Any other exception leaves the status at
		// SAVING.
		try {
			playlistLoader.save(this, fileName);
			//Broadcast that the playlist was saved
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(fileName);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			
			//Broadcast that the save was unsuccessful
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Loads the playlist from the given file and returns it.
	 * @return Playlist the playlist that was loaded or null if it is stale,
	 * the load was cancelled or an error occurred
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		// Opens the file, checks its age and reads it only when fresh. Every outcome leaves a
		// status: STALE, FRESH, NOT_FOUND or ERROR_LOADING. A cancelled or failed open keeps
		// LOADING.
		Playlist result = null;

		//Set this member so the loading operation can be cancelled if the user
		//or system asks for it to be cancelled. E.g., called onDestroy()
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) return result;
		// FileNotFoundException must stay caught before IOException, its superclass, so a missing
		// file reports NOT_FOUND rather than ERROR_LOADING.
		try {
			// Taken before open, so age is measured from when the load started.
			long loadStartMillis = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				//The loader was cancelled or failed so there is nothing to read
				return result;
			}
			long millisSinceLastEdited = loadStartMillis - playlistLoader.timestamp;
			// Example: with a max age of 86,400,000 ms, a file modified 90,000,000 ms ago is
			// stale. A modification time in the future gives a negative age and is also stale.
			if (maxAgeMilliSeconds > 0 && (millisSinceLastEdited < 0 ||
					millisSinceLastEdited > maxAgeMilliSeconds)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// The audio service is updated before the loaded broadcast is sent.
				result = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				
				//Update playlist in audio service
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			//The playlist file doesn't exist
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;		
	}
	
	private static final String preferenceFileName =
			"com.valtavio.BibleNIVStudyFree.Podcast_1578523329_210517989f.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws for a stored name that no
	 * longer matches a constant, so renaming PlaylistStatus constants breaks stored values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				preferenceFileName, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Saves a note about the status such as whether a save operation is in 
	 * progress which blocks other processes from saving until it returns.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts and onDestroy. The preference lets other contexts read the
		// status.
		this.status= status;
		saveStatusPreference(STATUS, status);
	}
	
	/**
	 * Saves the give status to a shared preferences file that other contexts
	 * can read.
	 * @param key indicates the preference that will hold this value
	 * @param status status code
	 */
	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				preferenceFileName, Context.MODE_PRIVATE);
		if (preferences == null) return;
		
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the next broadcast goes out.
		editor.commit();
	}
	
	/**
	 * Broadcasts ERROR with an extra giving the status of the result
	 * and optionally giving the file name and playlist id.
	 * @param fileName the filename to include, can be null if not applicable
	 * @param playlistId the playlist id to include, can be null if not applicable
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		
		i.setAction(broadcast_Error);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current field value, so callers set the status before calling.
		i.putExtra(extra_status, status.name());
		if (fileName != null)
			i.putExtra(extra_fileName, fileName);
		if (playlistId != null)
			i.putExtra(extra_playlistId, playlistId);
		
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcasts PLAYLIST_LOADED with the fileName and playlistId passed in
	 * and makes the playlist the current playlist.
	 * @param playlist the playlist to broadcast
	 * @param fileName the filename associated with the playlist or null if not
	 * applicable
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent i = new Intent();
			
			i.setAction(broadcast_PlaylistLoaded);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Also update the local playlist data structure in case anything
			// else needs it.
			currentPlaylist = playlist;
			
			//Store the filename and playlist id in the bundle to broadcast
			if (fileName != null)
				i.putExtra(extra_fileName, fileName);
			// currentPlaylist was updated above before sending, so receivers calling
			// getCurrentPlaylist get this playlist.
			i.putExtra(extra_playlistId, playlist.id);
			
			broadcastManager.sendBroadcast(i);
		}
	}
	
	/**
	 * Broadcasts PLAYLIST_NOT_LOADED with the current status and the given
	 * fileName. Does not empty out the current playlist if one is currently
	 * loaded which is up to the caller to do.
	 * @param fileName the filename associated with the playlist or null if not
	 * applicable
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent i = new Intent();
		
		i.setAction(broadcast_PlaylistNotLoaded);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		//Store the status and the filename in the bundle to broadcast
		i.putExtra(extra_status, this.status.name());
		
		if (fileName != null)
			i.putExtra(extra_fileName, fileName);
		
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Broadcasts PLAYLIST_EXPANDED with the playlist's id and makes the
	 * playlist the current playlist.
	 * @param playlist the playlist to broadcast
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			
			i.setAction(broadcast_PlaylistExpanded);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Also update the local playlist data structure in case anything
			// else needs it.
			currentPlaylist = playlist;
			
			//Store the playlist id in the bundle to broadcast
			i.putExtra(extra_playlistId, playlist.id);
			
			broadcastManager.sendBroadcast(i);
		}
	}	
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		
		i.setAction(broadcast_PlaylistSaved);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		//Store the filename in the bundle to broadcast
		i.putExtra(extra_fileName, fileName);
		
		broadcastManager.sendBroadcast(i);
	}	
	
	/**
	 * These read the persisted status, so they report the last state written even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
