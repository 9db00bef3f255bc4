/*
 * Keeps an in-memory map of cached audio files keyed by source URI, backed by named cache files.
 * It drives separate services that download files, load cache files, save them and update entries
 * in other cache files. Callers use the bound AudioCacheApi or start intents, and startDownload
 * queues an item, records its target path and starts FileDownloader, whose local broadcasts
 * FileDownloaderReceiver turns into map status changes and this service's own broadcasts. Status
 * changes stamp lastChangeTime, and when the foreground download count falls to zero the current
 * map is saved if it changed since the last accepted SAVED reply. A static registry holds maps by
 * file name, while savingFileName and loadingFileName stop a second save or load of the same file
 * from starting while one is in flight.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Static, so registered maps outlive a single service instance; created lazily by
	 * registerCache and read through getCache. ConcurrentHashMap rejects null keys and values,
	 * which registerCache guards against by ignoring empty names and removing on a null map.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	private FileDownloaderReceiver		downloaderReceiver;
	private AudioCacheSaverReceiver		saverReceiver;
	private AudioCacheLoaderReceiver	loaderReceiver;
	private AudioCacheUpdaterReceiver	updaterReceiver;
	/**
	 * Stamped by internalStatusListener on every map status change and after accepted loads;
	 * compared with lastSaveTime in hasUnsavedChanges.
	 */
	private long						lastChangeTime;
	/**
	 * Stamped only when a SAVED reply matches savingFileName, so a cancelled or failed save leaves
	 * the changes counted as unsaved.
	 */
	private long						lastSaveTime;
	/**
	 * Name of the cache file behind currentCache; empty until setCurrentCache runs. It is sent
	 * with each download as AUDIO_CACHE_FILENAME so replies can be matched to the file that was
	 * current when the download started.
	 */
	private String						currentFileName	= "";
	/**
	 * Name whose save is in flight; startSaver refuses another save of the same name until a saver
	 * reply clears it to an empty string.
	 */
	private String						savingFileName;
	/**
	 * Name whose load is in flight; loadCache refuses the same name again until a loader reply
	 * clears it.
	 */
	private String						loadingFileName;
	/**
	 * A load waiting on a save; any saver reply for savingFileName starts it and clears it, and
	 * loadCache or a LOADED reply for the same name also clears it.
	 */
	private String						queuedLoadFileName = "";
	/**
	 * Source URIs counted as foreground downloads; set back to null whenever it empties, so
	 * isPending returns false without a lookup.
	 */
	private Set<String>					pendingDownloads;
	/**
	 * Outstanding foreground requests; each handler that finishes a pending or current-file
	 * download subtracts one and clamps at zero.
	 */
	private int							activeDownloadCount;

	/**
	 * Assigned in onCreate; every broadcast method and receiver registration goes through it, so
	 * none of them can run before onCreate.
	 */
	LocalBroadcastManager				localBroadcastManager;

	private NotificationManager			notificationManager;
	private NotificationCompat.Builder	notificationBuilder;

	/**
	 * Given to each map this service creates or adopts, so deletions made by a map are reported as
	 * DELETED, or as ERROR with a message formatted from the file path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String url, String filePath, boolean success)
		{
			if (success)
			{
				broadcastDeleted(url, filePath);
			}
			else
			{
				final String msg =
						getString(R.string.unable_to_delete_file, filePath);
				broadcastErrorMessage(url, msg);
			}
		}
	};

	/**
	 * This initializer runs before onCreate, which keeps this map unless it is null or
	 * AudioCacheMap.EMPTY and then attaches the status listener to it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(
		defaultCacheSize(), deleteListener);

	/**
	 * Attached to the current map. Each status change stamps lastChangeTime, which marks the map
	 * unsaved, broadcasts STATUS_CHANGE with the state's enum name and the URI, then forwards to
	 * statusListener when one is set.
	 */
	private StatusListener internalStatusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(
			String fromUri, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();

			// send broadcast
			Intent intent = new Intent();
			intent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.STATUS", state.name());
			intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(fromUri, state);
		}
	};

	/**
	 * Optional second listener, called after the STATUS_CHANGE broadcast; null is allowed.
	 */
	private StatusListener statusListener;

	/**
	 * Size argument passed to every AudioCacheMap this service creates, in the field initializer,
	 * onCreate and setCurrentCache.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	private void showForegroundNotification(Notification notification)
	{
		// Each call adds one to the foreground count. The DOWNLOADED, CANCELLED and ERROR handlers
		// subtract one, as hideForegroundNotification does for a download that startDownload does
		// not start, and foreground mode stops only when the count reaches zero. For example,
		// two downloads give 2, the first finish gives 1 and the second gives 0, which saves the
		// cache and removes the notification.
		++activeDownloadCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Undoes one showForegroundNotification for a request that ends early. The clamp keeps the
	 * count from going negative, e.g. 0 becomes -1 and is reset to 0, and it saves the map if
	 * changed before removing the notification.
	 */
	private void hideForegroundNotification()
	{
		if (--activeDownloadCount <= 0)
		{
			activeDownloadCount = 0;

			// save if needed
			saveCurrentCache();

			stopForeground(true);
		}
	}

	/**
	 * With a live instance the save is direct and still skipped when nothing changed. Otherwise
	 * SAVE_CACHE is sent without FILENAME, so onStartCommand falls back to currentFileName, and
	 * ONLY_IF_CHANGED makes a freshly created instance do nothing, since its times are both 0.
	 */
	static void requestSave(Context context, AudioCacheService service)
	{
		if (service != null)
		{
			// save directly
			service.saveCurrentCache();
		}
		else
		{
			// request save
			Intent intent = new Intent(
				"com.valtavio.BibleNIVStudyFree.AudioCache.action.SAVE_CACHE", null,
				context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	/**
	 * Null or empty names are ignored; a null map removes the entry, otherwise the map replaces
	 * whatever was stored under that name.
	 */
	public static void registerCache(
		String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() <= 0)
			return;
		if (audioCacheMaps == null)
		{
			audioCacheMaps =
					new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (audioCacheMaps == null)
			return;
		if (cacheMap != null)
			audioCacheMaps.put(filename, cacheMap);
		else
			audioCacheMaps.remove(filename);
	}

	/**
	 * Flags a cache file in private preferences under the key notfound_ plus the name, so preload
	 * skips it later; apply writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() <= 0)
			return;
		final SharedPreferences sp = context.getSharedPreferences(
			"AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null)
			return;
		SharedPreferences.Editor spe = sp.edit();
		if (spe == null)
			return;
		spe.putBoolean("notfound_" + filename, true);
		spe.apply();
	}

	/**
	 * The map is registered under the name before AudioCacheSaver starts, and only the name
	 * travels in the intent. A second request for a different name replaces savingFileName, so the
	 * saver receiver then ignores the first save's reply.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null
			&& filename.length() > 0
			&& cacheMap != null
			&& !filename.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// register the cache map
			registerCache(filename, cacheMap);
			// set the filename
			intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * When nothing is registered under filename, a fresh map is created, registered and handed to
	 * loadCache, and the LOADED reply later calls this method again with load true. When a map is
	 * registered, listeners are attached and, if load is set, merge is called on it with the
	 * previous map before it becomes current. currentFileName is set last in both branches.
	 */
	private void setCurrentCache(String filename, boolean load)
	{
		AudioCacheMap cacheMap = getCache(filename);
		if (cacheMap == null)
		{
			// get new cache map
			currentCache = new AudioCacheMap(
				defaultCacheSize(), deleteListener);
			currentCache.statusListener = internalStatusListener;
			// add to cache maps
			registerCache(filename, currentCache);
			// load cache from file
			loadCache(filename);
		}
		else
		{
			// hook up listeners
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = internalStatusListener;
			if (load && currentCache != null && cacheMap != currentCache)
				cacheMap.merge(currentCache);

			// swap map
			currentCache = cacheMap;
		}
		// set current filename
		currentFileName = filename;
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when the name is not
	 * registered.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		return (filename != null
			&& filename.length() > 0
			&& audioCacheMaps != null
			? audioCacheMaps.get(filename)
			: null);
	}

	//
	// save the current cache if it has changed
	//
	private void saveCurrentCache()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, currentCache);
		}
	}

	//
	// broadcast already downloaded
	//
	private void broadcastAlreadyInCache(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", fromURI);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change at 5000 ms after a save at 4000 ms gives true; a SAVED reply at 6000 ms
	 * gives false until the next change. A change in the same millisecond as the save gives false.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused, so setContentText and setProgress calls modify the same builder and
	 * their values carry into later notifications until overwritten; startDownload resets the text
	 * to an empty string.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
					new NotificationCompat.Builder(
						getApplicationContext(), "audio_cache")
							.setContentTitle(
								getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(
								android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binders wrap this instance as AudioCacheApi, so bound clients call the public methods
		// below directly.
		return new ServiceBinder<AudioCacheApi>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// initialize localbroadcastmanager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// NetworkState receives this context here; startDownload and deleteCachedFile consult
		// NetworkState.isConnected later.
		NetworkState.setContext(this);

		// initialize notification manager
		notificationManager = (NotificationManager)getSystemService(
			NOTIFICATION_SERVICE);

		// create notification channel
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id matches the builder's audio_cache id; the channel has low importance,
			// no lights, vibration or badge, and is hidden on the lock screen.
			NotificationChannel channel =
					new NotificationChannel(
						"audio_cache",
						getString(
							R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
				Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// create initial cache object if need be
		if (currentCache == null
			|| currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(
				defaultCacheSize(), deleteListener);
		}
		// Attached in every case, so a map kept from the field initializer also reports status
		// changes.
		currentCache.statusListener = internalStatusListener;

		// hook up file downloader receivers
		if (downloaderReceiver == null)
		{
			// Each receiver is registered only while its field is null, so a second onCreate on
			// the same instance cannot register it twice.
			IntentFilter filter = new IntentFilter(
				"com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					downloaderReceiver, filter);
			}
		}

		// hook up audio cache saver receiver
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.valtavio.BibleNIVStudyFree.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No save is in flight for a new registration.
				savingFileName = "";
			}
		}

		// hook up audio cache loader receiver
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.valtavio.BibleNIVStudyFree.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// hook up audio cache updater receiver
		if (updaterReceiver == null)
		{
			// Results from AudioCacheUpdater, started by the DOWNLOADED handler for files that are
			// not current.
			IntentFilter filter = new IntentFilter(
				"com.valtavio.BibleNIVStudyFree.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.valtavio.BibleNIVStudyFree.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// unhook file downloader receivers
		if (downloaderReceiver != null)
		{
			// Receivers are unregistered before saveCurrentCache below, so this instance does not
			// receive the reply to that save.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// unhook audio cache saver receiver
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		// unhook audio cache loader receiver
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		// unhook audio cache updater receiver
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// check on saving cache
		saveCurrentCache();

		// detach from current cache
		if (currentCache != null)
		{
			// Listeners are detached and currentCache is nulled, so public getters fall back to
			// their defaults and setters do nothing.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each action reads its arguments from extras; START and SET_ITEM only get the service
		// created or kept running, and unrecognised actions are ignored.
		final String action = intent.getAction();
		if (action.equals("com.valtavio.BibleNIVStudyFree.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.valtavio.BibleNIVStudyFree.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME");
			// A missing FILENAME falls back to currentFileName; if both are empty, startSaver
			// ignores the request.
			if ((filename == null || filename.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			// only save if changed
			boolean onlyIfChanged = intent.getBooleanExtra(
				"com.valtavio.BibleNIVStudyFree.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save starts even when nothing has changed since the last
			// save.
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCacheFile(filename);
		}
		else if (action.equals("com.valtavio.BibleNIVStudyFree.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}
			// loadCache ignores empty names and the name already loading.
			loadCache(filename);
		}
		else if (action.equals("com.valtavio.BibleNIVStudyFree.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.valtavio.BibleNIVStudyFree.AudioCache.action.DOWNLOAD"))
		{
			// Missing booleans default to false and a missing autoplay intent to null; the boolean
			// result of startDownload is discarded here.
			startDownload(
				intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI"),
				intent.getBooleanExtra("com.valtavio.BibleNIVStudyFree.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", false),
				(PendingIntent)intent.getParcelableExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.valtavio.BibleNIVStudyFree.AudioCache.action.DELETE"))
		{
			deleteCachedFile(intent.getStringExtra(
				"com.valtavio.BibleNIVStudyFree.extra.FROM_URI"));
		}

		// options for recovering from being killed in low memory conditions:
		// START_STICKY: reconstruct and call onStartCommand with null intent
		// and command queue.
		// START_NOT_STICKY: service will not be re-created.
		//
		// START_STICKY_COMPATIBILITY: allow same behavior as < 2.0
		//
		// START_REDELIVER_INTENT: if the service is killed after
		// onStartCommand() returns, re-deliver the command queue.
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * These delegates work on whichever map is current; after onDestroy they do nothing, or return
	 * NONE, -1, an empty string, false or CacheItem.empty().
	 */
	public final void setStatus(String fromURI, CacheItem.CacheState status)
	{
		if (currentCache != null)
			currentCache.setStatus(fromURI, status);
	}

	@Override
	public final CacheItem.CacheState getStatus(String fromURI)
	{
		if (currentCache != null)
			return currentCache.getStatus(fromURI);
		return CacheItem.CacheState.NONE;
	}

	public final void setComplete(String fromURI, boolean complete)
	{
		if (currentCache != null)
			currentCache.setComplete(fromURI, complete);
	}

	@Override
	public final int getDownloadProgress(String fromURI)
	{
		if (currentCache != null)
			return currentCache.getProgress(fromURI);
		return -1;
	}

	public final void setDownloadProgress(String fromURI, int value)
	{
		if (currentCache != null)
			currentCache.setProgress(fromURI, value);
	}

	public final void setProgressAndStatus(
		String fromURI, int value, CacheItem.CacheState status)
	{
		if (currentCache != null)
			currentCache.setProgressAndStatus(fromURI, value, status);
	}

	public final String getCacheDirectory()
	{
		if (currentCache != null)
			return currentCache.getDirectory();
		return "";
	}

	//
	// save cache file, but avoid saving if already saving for this filename
	//
	private void saveCacheFile(String filename)
	{
		// Unlike saveCurrentCache this ignores hasUnsavedChanges; the map saved is currentCache,
		// under whatever name is passed.
		startSaver(filename, currentCache);
	}

	final void broadcastDownloaded(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", fromURI);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when no details are known.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The URI goes in both FILE and FROM_URI so receivers reading either key get it.
	 */
	final void broadcastErrorMessage(String fromURI, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILE", fromURI);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", fromURI);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", fromURI);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The set is created lazily; adding a URI already present leaves it unchanged.
	 */
	private void markPendingDownload(String url)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(url);
	}

	final boolean isPending(String url)
	{
		if (pendingDownloads == null || url == null)
			return false;
		return pendingDownloads.contains(url);
	}

	/**
	 * loadingFileName is set before startService, so a repeat request for the same name is dropped
	 * until a loader reply clears it.
	 */
	final void loadCache(String filename)
	{
		if (filename == null
			|| filename.length() <= 0
			|| filename.equals(loadingFileName))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);
		if (filename.equals(queuedLoadFileName))
			queuedLoadFileName = "";
	}

	/**
	 * A broadcast is acted on when its AUDIO_CACHE_FILENAME names the current file or the URI is
	 * already stored in the current map. DOWNLOADED for another file is also forwarded to
	 * AudioCacheUpdater so that file's cache can record it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra(
				"com.valtavio.BibleNIVStudyFree.extra.AUDIO_CACHE_FILENAME");
			// A download started before a switch carries the old name, so afterwards its
			// broadcasts pass only if the URI is stored in the current map.
			boolean isCurrentFile = (filename != null
				&& filename.equals(currentFileName));
			if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromURI = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0)
					return;

				// only handle the current file or items stored in the cache
				if (!isCurrentFile && !currentCache.isStored(fromURI))
					return;

				String toPath = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.TO_PATH");
				currentCache.setStatus(
					fromURI, CacheItem.CacheState.DOWNLOADING);

				// Marking the URI pending makes the later DOWNLOADED, CANCELLED or ERROR reply
				// treat it as a foreground download.
				markPendingDownload(fromURI);

				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", fromURI);
				downloadingIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(downloadingIntent);
			}

			if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromURI = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0)
					return;

				// The current map is updated only for current-file or stored URIs; the forwarding
				// to other files below runs independently of this test.
				if (isCurrentFile || currentCache.isStored(fromURI))
				{
					String toPath = intent.getStringExtra(
						"com.valtavio.BibleNIVStudyFree.extra.TO_PATH");

					// set downloaded
					currentCache.setComplete(fromURI, true);
					currentCache.setStatus(
						fromURI, CacheItem.CacheState.DOWNLOADED);

					// check on autoplay
					if (intent.getBooleanExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY",
						false))
					{
						// A cancelled PendingIntent throws CanceledException, which is ignored so
						// the rest of the handling still runs.
						PendingIntent pendingIntent = intent.getParcelableExtra(
							"com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// was this one a foreground download?
					boolean foregroundDownload = isCurrentFile
						|| isPending(fromURI);

					// remove from pending if was
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromURI);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// broadcast download to UI
					broadcastDownloaded(fromURI, toPath);

					// adjust the download count if foreground
					if (foregroundDownload)
					{
						if (--activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;

							// save if needed
							saveCurrentCache();

							stopForeground(true);
						}
					}
				}

				// check to update cache on disk if for other file
				if (!isCurrentFile)
				{
					String toPath = intent.getStringExtra(
						"com.valtavio.BibleNIVStudyFree.extra.TO_PATH");
					if (filename != null && filename.length() > 0
						&& fromURI != null && fromURI.length() > 0
						&& toPath != null && toPath.length() > 0)
					{
						// have the updater mark the item in the other cache file
						Intent updaterIntent = new Intent(
							"com.valtavio.BibleNIVStudyFree.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra(
							"com.valtavio.BibleNIVStudyFree.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.KEY", fromURI);
						updaterIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.PATH", toPath);
						ContextCompat.startForegroundService(
							AudioCacheService.this, updaterIntent);
					}
				}

				return;
			}

			// Progress only updates the notification; the map's progress value is left unchanged.
			if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromURI = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0
					|| (!isCurrentFile && !currentCache.isStored(fromURI)))
				{
					return;
				}

				long progress = intent.getLongExtra(
					"com.valtavio.BibleNIVStudyFree.extra.PROGRESS_BYTES", 0L);
				long total = intent.getLongExtra(
					"com.valtavio.BibleNIVStudyFree.extra.TOTAL_BYTES", 0L);

				String toPath =
						intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.TO_PATH");
				// Keeps the text after the last slash, or after the last backslash when there is
				// no slash; e.g. /data/audio/a.mp3 shows a.mp3, and a path with neither is shown
				// whole.
				String filenameOnly = "";
				if (toPath != null)
				{
					filenameOnly = toPath;
					int i = filenameOnly.lastIndexOf('/');
					if (i < 0)
						i = filenameOnly.lastIndexOf('\\');
					if (i >= 0)
						filenameOnly = filenameOnly.substring(i + 1);
				}

				// Byte counts are narrowed to int for setProgress; e.g. total 4000000 and progress
				// 1000000 draw a quarter-full determinate bar.
				Notification notification = getNotificationBuilder()
						.setContentText(filenameOnly)
						.setProgress((int)total, (int)progress, false)
						.build();

				// Using the same id as startForeground updates the foreground notification in
				// place instead of posting a second one.
				notificationManager.notify(
					R.id.audio_download_notification, notification);

				return;
			}

			if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0
					|| (!isCurrentFile && !currentCache.isStored(fromURI)))
				{
					return;
				}

				// mark as cancelled
				currentCache.setStatus(
					fromURI, CacheItem.CacheState.CANCELLED);

				// remove from pending downloads
				boolean foregroundDownload = (isCurrentFile
					|| isPending(fromURI));
				if (foregroundDownload)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromURI);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// adjust the download count if foreground
					if (--activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;

						// save if needed
						saveCurrentCache();

						stopForeground(true);
					}
				}

				return;
			}

			if ("com.valtavio.BibleNIVStudyFree.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0
					|| (!isCurrentFile && !currentCache.isStored(fromURI)))
				{
					return;
				}

				currentCache.setStatus(
					fromURI, CacheItem.CacheState.ERROR);

				String msg = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE");
				// A message from the downloader is forwarded with the URI; without one the generic
				// broadcastError is sent, carrying an empty FILE.
				if (msg != null && msg.length() > 0)
				{
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.ERROR_MESSAGE", msg);
					errorIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", fromURI);
					localBroadcastManager.sendBroadcast(errorIntent);
				}
				else
					broadcastError();

				// remove from pending downloads
				boolean foregroundDownload = (isCurrentFile
					|| isPending(fromURI));
				if (foregroundDownload)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromURI);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// adjust the download count if foreground
					if (--activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;

						// save if needed
						saveCurrentCache();

						stopForeground(true);
					}
				}

				return;
			}
		}
	}

	/**
	 * Replies for names other than savingFileName are ignored. All three outcomes clear
	 * savingFileName and start a queued load, but only SAVED stamps lastSaveTime and broadcasts
	 * SAVED.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.valtavio.BibleNIVStudyFree.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FILENAME");
				if (filename == null
					|| !filename.equals(savingFileName))
				{
					return;
				}
				lastSaveTime = System.currentTimeMillis();

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.valtavio.BibleNIVStudyFree.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(savedIntent);

				savingFileName = "";
				if (queuedLoadFileName != null
					&& queuedLoadFileName.length() > 0)
				{
					loadCache(queuedLoadFileName);
					queuedLoadFileName = "";
				}
			}
			else if ("com.valtavio.BibleNIVStudyFree.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FILENAME");
				if (filename == null
					|| !filename.equals(savingFileName))
				{
					return;
				}
				broadcastCancelled(filename);
				savingFileName = "";
				if (queuedLoadFileName != null
					&& queuedLoadFileName.length() > 0)
				{
					loadCache(queuedLoadFileName);
					queuedLoadFileName = "";
				}
			}
			else if ("com.valtavio.BibleNIVStudyFree.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FILENAME");
				if (filename == null
					|| !filename.equals(savingFileName))
				{
					return;
				}
				broadcastError();
				savingFileName = "";
				if (queuedLoadFileName != null
					&& queuedLoadFileName.length() > 0)
				{
					loadCache(queuedLoadFileName);
					queuedLoadFileName = "";
				}
			}
		}
	}

	/**
	 * Handles two kinds of load: ordinary loads for the current file, and MERGE_AND_DELETE loads
	 * started by preload that fold an old cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.valtavio.BibleNIVStudyFree.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FILENAME");
				if (filename == null || filename.length() <= 0)
					return;

				// look for merge and delete option
				if (intent.getBooleanExtra(
					"com.valtavio.BibleNIVStudyFree.extra.MERGE_AND_DELETE", false))
				{
					// Example: preload of old.dat while new.dat is current. On LOADED, the map
					// registered as old.dat gets listeners and is merged with the current map,
					// becomes current and is registered as new.dat. old.dat is deleted from disk,
					// flagged not found and dropped from the registry.
					boolean success = false;

					// merge with current cache
					if (filename.length() > 0
							&& !filename.equals(currentFileName))
					{
						AudioCacheMap cacheMap =
								getCache(filename);
						if (cacheMap != null)
						{
							// hook up listeners
							cacheMap.deleteListener = deleteListener;
							cacheMap.statusListener = internalStatusListener;
							if (cacheMap != currentCache
								&& currentCache != null)
							{
								cacheMap.merge(currentCache);
							}

							// swap map
							currentCache = cacheMap;

							// register current cache map
							registerCache(
								currentFileName, currentCache);

							// delete old audio cache file
							File audioCacheFile = getFileStreamPath(filename);
							String oldCacheFilename =
									audioCacheFile.getAbsolutePath();
							if (audioCacheFile.exists())
							{
								// delete file
								FileDeleteTask task =
										new FileDeleteTask(
											new FileDeleteTask.FileDeleteCallback()
											{
												@Override
												public final void onDeleteResult(
													boolean success)
												{
													// result not needed
												}
											});
								task.execute(oldCacheFilename);
							}

							markNotFound(
								AudioCacheService.this, filename);
							// Success is set whether or not the old file existed on disk; the
							// delete result is not awaited.
							success = true;

							if (audioCacheMaps != null)
								audioCacheMaps.remove(filename);
						}
					}

					if (success)
					{
						// Stamping the change time makes the next saveCurrentCache write the
						// merged map under the current name.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}

					return;
				}

				// Ordinary loads are accepted only for the current file; for any other name the
				// reply is ignored and loadingFileName keeps its value.
				if (filename.equals(currentFileName))
				{
					// load true makes the previous current map's entries merge into the loaded one
					// instead of being dropped.
					setCurrentCache(filename, true);
					if (filename.equals(queuedLoadFileName))
						queuedLoadFileName = "";

					// changes have technically been made
					lastChangeTime = System.currentTimeMillis();

					broadcastLoaded(filename);

					loadingFileName = "";
				}

				return;
			}

			if ("com.valtavio.BibleNIVStudyFree.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FILENAME");
				if (filename != null
					&& filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}

			if ("com.valtavio.BibleNIVStudyFree.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FILENAME");
				// look for merge and delete option
				if (intent.getBooleanExtra(
					"com.valtavio.BibleNIVStudyFree.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				// Ordinary not-found replies matter only for the name being loaded; they send the
				// generic error and clear loadingFileName.
				if (filename == null
					|| !filename.equals(loadingFileName))
				{
					return;
				}

				broadcastError();

				loadingFileName = "";
				return;
			}

			if ("com.valtavio.BibleNIVStudyFree.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.valtavio.BibleNIVStudyFree.extra.FILENAME");

				// errors during merge and delete are ignored
				if (intent.getBooleanExtra(
					"com.valtavio.BibleNIVStudyFree.extra.MERGE_AND_DELETE", false))
				{
					return;
				}

				if (filename == null
					|| !filename.equals(loadingFileName))
				{
					return;
				}

				broadcastError();

				loadingFileName = "";
				return;
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, whose KEY is the source URI. Only keys still pending
	 * affect the download count; a key already finished by the DOWNLOADED handler is not counted
	 * twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.valtavio.BibleNIVStudyFree.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				String path =
						intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.PATH");

				// check on autoplay
				if (intent.getBooleanExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY",
					false))
				{
					PendingIntent pendingIntent = intent.getParcelableExtra(
						"com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}
				}

				// was this one a foreground download?
				boolean foregroundDownload = isPending(key);

				// A key that is not pending, for example because the DOWNLOADED handler already
				// removed it, is only broadcast as downloaded, leaving the count unchanged.
				if (!isPending(key))
				{
					broadcastDownloaded(key, path);
					return;
				}

				// remove from pending downloads
				if (pendingDownloads != null)
				{
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				// broadcast download to UI
				broadcastDownloaded(key, path);

				// adjust the download count if foreground
				if (foregroundDownload)
				{
					if (--activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;

						// save if needed
						saveCurrentCache();

						stopForeground(true);
					}
				}

				return;
			}

			if ("com.valtavio.BibleNIVStudyFree.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				// Cancelled or failed updates for keys that are not pending produce no broadcast
				// at all.
				if (!isPending(key))
					return;

				// remove from pending downloads
				if (pendingDownloads != null)
				{
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				// adjust the download count if foreground
				if (--activeDownloadCount <= 0)
				{
					activeDownloadCount = 0;

					// save if needed
					saveCurrentCache();

					stopForeground(true);
				}

				return;
			}

			if ("com.valtavio.BibleNIVStudyFree.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.valtavio.BibleNIVStudyFree.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				if (!isPending(key))
					return;

				// remove from pending downloads
				if (pendingDownloads != null)
				{
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				// adjust the download count if foreground
				if (--activeDownloadCount <= 0)
				{
					activeDownloadCount = 0;

					// save if needed
					saveCurrentCache();

					stopForeground(true);
				}

				return;
			}
		}
	}

	//
	// Queue a download without overwriting an existing file.
	//
	public final boolean queueDownload(
		String fromURI, boolean autoplay)
	{
		return startDownload(fromURI, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already pending, already on disk or handed to FileDownloader,
	 * and false when there is no map, no URI or no network. Each early exit after
	 * showForegroundNotification calls hideForegroundNotification, so only a started download
	 * keeps the count raised until its reply.
	 */
	public final boolean startDownload(
		String fromURI, boolean overwrite, boolean autoplay,
		PendingIntent autoplayIntent)
	{
		// Returns before the count is raised, so a repeat request for a pending URI adds nothing
		// to activeDownloadCount.
		if (isPending(fromURI))
			return true;

		// potentially starting foreground download, call startForeground as soon
		// as possible
		showForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (currentCache == null
			|| fromURI == null || fromURI.length() <= 0)
		{
			hideForegroundNotification();
			return false;
		}

		// skip the download if the file is already there
		if (!overwrite && currentCache.isAvailable(fromURI))
		{
			// get path to see if we can skip the download
			String toPath = currentCache.getFilePath(fromURI);
			File file = new File(toPath);
			if (file.exists())
			{
				currentCache.setStatus(
					fromURI, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromURI, toPath);
				hideForegroundNotification();
				return true;
			}
		}

		// only queue when connected
		if (!NetworkState.isConnected())
		{
			hideForegroundNotification();
			return false;
		}

		// mark the cache as queued
		currentCache.setStatus(
			fromURI, CacheItem.CacheState.QUEUED);

		// force creation of directory in case it's missing as we will need it
		File cacheDir = new File(currentCache.getDirectory());
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		// get the path to save the file as
		String toPath = currentCache.createFilePath(fromURI);
		currentCache.setFilePath(fromURI, toPath);

		// populate and start up the service
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", fromURI);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TO_PATH",
			currentCache.getFilePath(fromURI));
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.ACCEPT_HEADER",
			"audio/*");
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY", autoplay);
		// Lets the downloader receiver tell, after a file switch, which cache file this download
		// belongs to.
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TIMESTAMP",
			System.currentTimeMillis());
		if (autoplayIntent != null)
		{
			intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.OVERWRITE", overwrite);
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra(
			"com.valtavio.BibleNIVStudyFree.extra.UNACCEPTABLE_MIME_TYPES",
			unacceptableTypes);
		startService(intent);

		// mark source URL as being a foreground download
		markPendingDownload(fromURI);

		return true;
	}

	//
	// Cancel a queued or running download.
	//
	public final void cancelDownload(String fromURI)
	{
		// Only QUEUED or DOWNLOADING items are cancelled. The count and pending set change when
		// the CANCELLED broadcast arrives, not here.
		if (currentCache == null
			|| fromURI == null || fromURI.length() <= 0)
		{
			return;
		}

		CacheItem.CacheState state = currentCache.getStatus(fromURI);
		if (state == CacheItem.CacheState.QUEUED
			|| state == CacheItem.CacheState.DOWNLOADING)
		{
			Intent intent = new Intent(
				"com.valtavio.BibleNIVStudyFree.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FROM_URI", fromURI);
			intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.TIMESTAMP",
				System.currentTimeMillis());
			intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	//
	// Delete an audio file from disk.
	//
	public final boolean deleteCachedFile(final String fromUri)
	{
		// fail if there is no cache, no URI, no connection or the file is not available
		if (currentCache == null
			|| fromUri == null || fromUri.length() <= 0
			|| !NetworkState.isConnected()
			|| !currentCache.isAvailable(fromUri))
		{
			return false;
		}

		// look if we can skip the delete (someone else perhaps separately deleted file)
		final String filePath = currentCache.getFilePath(fromUri);
		if (filePath == null || filePath.length() <= 0)
			return true;
		File file = new File(filePath);
		// A file already gone is handled synchronously: the item becomes incomplete and READY
		// without a DELETED broadcast.
		if (!file.exists())
		{
			currentCache.setComplete(fromUri, false);
			currentCache.setStatus(
				fromUri, CacheItem.CacheState.READY);
			return true;
		}

		// kick off file deletion task
		FileDeleteTask task = new FileDeleteTask(
			new FileDeleteTask.FileDeleteCallback()
		{
			@Override
			public final void onDeleteResult(boolean success)
			{
				// The callback reads currentCache when the task finishes, not when it started.
				if (success)
				{
					currentCache.setComplete(fromUri, false);
					currentCache.setStatus(
						fromUri,
						CacheItem.CacheState.READY);
					// broadcast deletion
					broadcastDeleted(fromUri, filePath);
				}
				else
				{
					// broadcast error
					final String msg = getString(
						R.string.unable_to_delete_file,
						filePath);
					broadcastErrorMessage(fromUri, msg);
				}
			}
		});
		task.execute(filePath);
		return true;
	}

	public final CacheItem getItem(String fromURI)
	{
		if (currentCache != null)
			return currentCache.getItem(fromURI);
		return CacheItem.empty();
	}

	public final boolean isStored(String fromURI)
	{
		if (currentCache != null)
			return currentCache.isStored(fromURI);
		return false;
	}

	public final boolean isAvailable(String fromURI)
	{
		if (currentCache != null)
			return currentCache.isAvailable(fromURI);
		return false;
	}

	public final String getFilePath(String fromURI)
	{
		if (currentCache != null)
			return currentCache.getFilePath(fromURI);
		return "";
	}

	public final String getFileUrl(String fromURI)
	{
		if (currentCache != null)
			return currentCache.getFileUrl(fromURI);
		return "";
	}

	/**
	 * Skips names flagged not found and the current file. The loader is started with
	 * MERGE_AND_DELETE and without setting loadingFileName, so preloads neither block nor are
	 * blocked by loadCache; replies go to the merge branch of AudioCacheLoaderReceiver.
	 */
	public final void preload(String filename)
	{
		// skip files already found missing and the current file
		if (filename.length() > 0)
		{
			boolean notFound = false;
			final SharedPreferences sp = getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
				notFound = sp.getBoolean("notfound_" + filename, false);

			if (!notFound && !filename.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.FILENAME", filename);
				intent.putExtra("com.valtavio.BibleNIVStudyFree.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * With no map the file is adopted without merging, and the same name does nothing. With no
	 * current name the registered map, if any, absorbs the existing entries. Otherwise, e.g.
	 * switching from a to b, a is registered and saved unconditionally, then b is taken from the
	 * registry or created and loaded, without merging a into it.
	 */
	public final void switchToFile(String filename)
	{
		// ignore empty filename
		if (filename.length() <= 0)
			return;

		if (currentCache == null)
		{
			setCurrentCache(filename, false);
			return;
		}

		// do nothing if requesting same file
		if (filename.equals(currentFileName))
			return;

		if (currentFileName == null || currentFileName.length() <= 0)
		{
			setCurrentCache(filename, true);
			return;
		}

		// save current one
		registerCache(currentFileName, currentCache);
		saveCacheFile(currentFileName);

		// set the current cache
		setCurrentCache(filename, false);
	}
}
