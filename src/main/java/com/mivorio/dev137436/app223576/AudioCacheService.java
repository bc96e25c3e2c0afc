/*
 * Keeps in-memory caches that map audio source URIs to downloaded local files, with one cache map
 * current at a time, and drives separate worker services (loader, saver, updater and
 * FileDownloader) through intents and local broadcasts. Requests arrive as onStartCommand actions
 * or as direct AudioCacheApi calls from a bound client. Downloads are queued to FileDownloader,
 * and FileDownloaderReceiver applies the replies to the current map, rebroadcasts them and, when
 * the active-download count reaches zero, saves changes and leaves the foreground. Loads and saves
 * are guarded by loadingFilename and savingFilename, which the matching receivers clear when a
 * reply for that name arrives. Unsaved edits are detected by comparing lastChangeTime with
 * lastSaveTime, and the receivers registered in onCreate are unregistered in onDestroy before a
 * final save.
 */
package com.mivorio.dev137436.app223576;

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

// The AudioCacheService ties together the other AudioCache classes that perform actions on the cache:
//   AudioCacheLoader - loads a cache from a file
//   AudioCacheSaver - saves a cache to a file
//   AudioCacheUpdater - records finished downloads in a cache that is not the current one

// The service queues the file downloads and tracks several caches in separate AudioCacheMap objects.
// A single AudioCacheMap is considered current (in use) at any one time.

// Actions:
//    SAVE_CACHE                 - saves the current cache   {optional: FILENAME to specify a cache that is not current}
//    LOAD_CACHE                 - loads a named cache       {optional: FILENAME, defaults to the current cache}
//    DOWNLOAD                   - downloads a URL                {FROM_URI}
//    DELETE                     - deletes a cached item's file   {FROM_URI}

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Action strings that onStartCommand compares with the incoming intent's action; the load and
	 * save actions are private, so other classes cannot refer to them by name.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String ACTION_DOWNLOAD      = "com.mivorio.dev137436.app223576.AudioCache.action.DOWNLOAD";
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final String ACTION_DELETE        = "com.mivorio.dev137436.app223576.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM      = "com.mivorio.dev137436.app223576.AudioCache.action.SET_ITEM";
	private static final String ACTION_LOAD_CACHE   = "com.mivorio.dev137436.app223576.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SAVE_CACHE   = "com.mivorio.dev137436.app223576.AudioCache.action.SAVE_CACHE";

	/**
	 * Action strings of the broadcasts this service sends through LocalBroadcastManager, so only
	 * receivers registered in this app process get them.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final String BROADCAST_CANCELLED  = "com.mivorio.dev137436.app223576.AudioCache.broadcast.CANCELLED";
	@SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app223576.AudioCache.broadcast.DOWNLOADED";
	@SuppressWarnings({"WeakerAccess", "unused"})
	private static final String BROADCAST_LOADED     = "com.mivorio.dev137436.app223576.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_DELETED    = "com.mivorio.dev137436.app223576.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_SAVED      = "com.mivorio.dev137436.app223576.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_ERROR      = "com.mivorio.dev137436.app223576.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app223576.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_DOWNLOADING   = "com.mivorio.dev137436.app223576.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_ALREADY_IN_CACHE   = "com.mivorio.dev137436.app223576.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Extra keys used in the intents this service receives, in those it sends to worker services,
	 * and in its broadcasts; FROM_URI is the key each cache item is stored under and TO_PATH is
	 * its local file.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final String EXTRA_FROM_URI   = "com.mivorio.dev137436.app223576.extra.FROM_URI";
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final String EXTRA_TO_PATH     = "com.mivorio.dev137436.app223576.extra.TO_PATH";
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final String EXTRA_FILENAME       = "com.mivorio.dev137436.app223576.extra.FILENAME";   // AudioCache file
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final String EXTRA_FILE           = "com.mivorio.dev137436.app223576.extra.FILE";       // Actual cached file
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final String EXTRA_ERROR_MESSAGE  = "com.mivorio.dev137436.app223576.extra.ERROR_MESSAGE";
	public static final String EXTRA_OVERWRITE      = "com.mivorio.dev137436.app223576.extra.OVERWRITE";      // download
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev137436.app223576.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_STATUS        = "com.mivorio.dev137436.app223576.extra.STATUS";

	/**
	 * Name of the cache that cacheMap stands for; set by selectCache and stamped into each
	 * download intent so the downloader's reply can be matched back to the current cache.
	 */
	String currentFilename = "";
	/**
	 * Name passed to the running loader, or empty; loadCache refuses to start a second loader for
	 * the same name, and the loader receiver acts on cancel and error replies only for this name.
	 */
	private String loadingFilename;
	/**
	 * Name passed to the running saver, or empty; startSaver skips a name already being saved, and
	 * the saver receiver ignores replies for any other name.
	 */
	private String savingFilename;
	/**
	 * Name of a cache to load once the running save ends; each saver reply that matches
	 * savingFilename starts it and then clears it.
	 */
	private String pendingFilename = "";
	/**
	 * Start timestamp of the last save that reported success; hasChanged compares it with
	 * lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Set on every status change and after each load or merge, so a later saveIfChanged writes the
	 * cache.
	 */
	private long lastChangeTime;
	/**
	 * Downloads counted by startDownload and not yet finished; each finishing path decrements it
	 * and clamps it at zero, then saves and stops the foreground notification.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so progress updates change the same notification instead of creating
	 * new ones.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs of downloads in flight, created lazily and set back to null when the last one is
	 * removed; lets startDownload answer a repeat request with success.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Static, so the maps outlive a single service instance and static callers such as putCache
	 * and getCache can reach them; created on first putCache as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> caches;  // there may be several caches in memory at a time

	/**
	 * Held so onDestroy can unregister them, and null-checked in onCreate so each is registered
	 * only once.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Optional listener; mapStatusListener forwards each status change to it after the local
	 * broadcast when it is non-null.
	 */
	private AudioCacheApi.StatusListener statusListener;

	// deletion or errors
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
	{
		@Override
		public void onFileDeleted(String filename, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(filename, path);
				//noinspection UnnecessaryReturnStatement
				return;
			}
			else broadcastFileError(filename, getString(R.string.unable_to_delete_file, path));
		}
	};

	LocalBroadcastManager localBroadcastManager;
	/**
	 * Starts as a fresh map bound to mapListener; onCreate replaces it if it is
	 * AudioCacheMap.EMPTY and attaches the status listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	// status updates
	private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) statusListener.onStatusChanged(filename, status);
		}
	};

	/**
	 * Ignores null or empty names; a null map removes the entry, so putCache("a", null)
	 * unregisters cache "a".
	 */
	public static void putCache(final String filename, final AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0) return;
		if (caches == null) caches = new ConcurrentHashMap<>();
		if (map != null) caches.put(filename, map);
		else caches.remove(filename);
	}

	/**
	 * Returns null for an empty name, before the first putCache, or when no map is registered
	 * under the name.
	 */
	public static AudioCacheMap getCache(final String filename)
	{
		if (filename == null || filename.length() <= 0 || caches == null) return null;
		return (caches.get(filename));
	}

	// Constructor
	public AudioCacheService()
	{
	}

	@Override
	public IBinder onBind(final Intent intent) 
	{
		// Hands in-process clients a binder wrapping this instance so they can call the
		// AudioCacheApi methods directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	// saves the cache only if there have been changes
	private void saveIfChanged()
	{
		// Only the current cache is considered, since the change times are not tracked per cache.
		if (hasChanged()) saveCache(currentFilename);
	}

	/**
	 * Writes true under "notfound_" plus the cache name into this service's private preferences;
	 * for the name "old" the key is "notfound_old". apply writes in the background, and an empty
	 * name writes nothing.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Both times start at zero, so a new service reports no change until a status change, load or
	 * merge stamps lastChangeTime; a save that began before a later change leaves this true.
	 */
	private boolean hasChanged()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The channel id "audio_cache" matches the channel created in onCreate on API 26 and later;
	 * ongoing and alert-once keep the download notification in place and quiet during progress
	 * updates.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return (notificationBuilder);
	}

	private void addPendingDownload(final String fromUri)
	{
		// A set holds each URI once, so the repeated add from the DOWNLOADING broadcast is
		// harmless.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	void saveCache(final String filename)
	{
		// For the current name the live cacheMap is saved; for any other name the map registered
		// in caches is used, and if none exists startSaver receives null and does nothing.
		startSaver(filename, filename != null && filename.equals(currentFilename) ? cacheMap : getCache(filename));
	}

	/**
	 * Setters forward to the current map; a status change there fires mapStatusListener and so
	 * marks the cache changed.
	 */
	public void setStatus(final String fromUri, final CacheItem.Status status)
	{
		if (cacheMap != null) cacheMap.setStatus(fromUri, status);
	}

	public void setProgress(final String fromUri, final int percent)
	{
		if (cacheMap != null) cacheMap.setProgress(fromUri, percent);
	}

	public void setInCache(final String fromUri, final boolean inCache)
	{
		if (cacheMap != null) cacheMap.setInCache(fromUri, inCache);
	}

	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; before that the builder's channel id is
		// ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			//noinspection ConstantConditions
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			//noinspection ConstantConditions
			notificationManager.createNotificationChannel(channel);
		}
		// Swaps out the shared EMPTY sentinel so item changes land in a map belonging to this
		// service.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		// Must be attached before any item changes, or the change time and the STATUS_CHANGE
		// broadcasts are missed.
		cacheMap.statusListener = mapStatusListener;
		if (downloaderReceiver == null)
		{
			IntentFilter filter;
			// Listens for the FileDownloader replies that FileDownloaderReceiver handles.
			filter = new IntentFilter("com.mivorio.dev137436.app223576.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app223576.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app223576.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app223576.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app223576.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev137436.app223576.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app223576.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app223576.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Cleared here so the first save after creation is not blocked by the already-saving
			// check.
			savingFilename = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev137436.app223576.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app223576.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev137436.app223576.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app223576.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev137436.app223576.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app223576.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app223576.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers go first so no worker reply touches the service while it is torn down; clearing
	 * savingFilename lets the final saveIfChanged start even if an earlier save never replied.
	 */
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// With the saver receiver already gone, this final save's SAVED reply is not seen, so
		// lastSaveTime is not updated for it.
		saveIfChanged();
		// The map may stay in the static caches map, so its listeners are detached to stop it
		// calling into this destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Makes the named cache current: an unknown name gets a new empty map that is registered and
	 * then filled by a loader; a known map gets this service's listeners and, when merge is true,
	 * the entries of the old current map merged into it.
	 */
	void selectCache(final String filename, final boolean merge)
	{
		AudioCacheMap map;
		map = getCache(filename);
		if (map == null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = mapStatusListener;
			putCache(filename, cacheMap);
			// The loader reply is matched against currentFilename, which is set at the end of this
			// method, before any broadcast can be delivered on this thread.
			loadCache(filename);
		}
		else
		{
			map.mapListener = mapListener;
			map.statusListener = mapStatusListener;
			// Merging a map into itself is skipped.
			if (merge && cacheMap != null && map != cacheMap)
				map.merge(cacheMap);
			cacheMap = map;
		}
		currentFilename = filename;
	}

	void loadCache(final String filename)
	{
		// Null or empty names and a name already loading are ignored, so repeated LOAD_CACHE
		// requests start only one loader.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;
        // start a loader
	    Intent intent = new Intent(this, AudioCacheLoader.class);
	    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
	    // Set before startService so a second request made meanwhile hits the guard above.
	    loadingFilename = filename;
        startService(intent);
        // The load that pendingFilename was waiting for has now started.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
	}

    /**
     * The cacheMap parameter shadows the field here; the map is published in the static caches
     * under the name, because the saver intent carries only the name.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap)
    {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMap == null) return;
        // Only one save per name runs at a time; a new request is dropped rather than queued.
        if (filename.equals(savingFilename)) return; // already saving it
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cacheMap);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // This start time comes back in the SAVED reply and becomes lastSaveTime, so edits made
        // during the save still count as unsaved.
        intent.putExtra("com.mivorio.dev137436.app223576.extra.TIMESTAMP", System.currentTimeMillis());
        savingFilename = filename;
        // On API 26 and later this starts the saver as a foreground service, so it keeps running
        // while the app is in the background.
        ContextCompat.startForegroundService(this, intent);
    }

	/**
	 * Dispatches on the intent's action; START_NOT_STICKY means the system does not restart the
	 * service on its own after killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
	    String action = intent.getAction();
	    if (action.equals(ACTION_LOAD_CACHE))
	    {
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// An empty FILENAME falls back to the current cache; when both are empty loadCache
	    	// ignores the request.
	    	if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
	    		filename = currentFilename;
	        loadCache(filename);
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
	        // build the save intent and send to AudioCacheSaver service
        	String filename =  intent.getStringExtra(EXTRA_FILENAME);
        	// Same fallback as for loading; with both names empty, startSaver does nothing.
        	if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
	        	filename = currentFilename;
        	// Without ONLY_IF_CHANGED the save always runs; with it, only when hasChanged reports
        	// edits since the last save.
        	if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged())
        		saveCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
	    }
	    else if (action.equals(ACTION_DOWNLOAD))
	    {
		    // Passes the URI, the overwrite flag, the autoplay flag and an optional PendingIntent
		    // to fire once the file is downloaded.
		    startDownload(intent.getStringExtra(EXTRA_FROM_URI),
				          intent.getBooleanExtra(EXTRA_OVERWRITE, false),
				          intent.getBooleanExtra("com.mivorio.dev137436.app223576.extra.AUTOPLAY", false),
				          intent.getParcelableExtra("com.mivorio.dev137436.app223576.extra.AUTOPLAY_INTENT"));
	    }
        else if (action.equals(ACTION_DELETE))
        {
            // Removes the cached file for FROM_URI; the boolean result is not reported to the
            // sender.
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	public boolean onUnbind(final Intent intent)
	{
		return true; // schedule a future rebind call
	}
	
	/**
	 * Announces a finished download with its source key and local path; also used for downloads
	 * recorded by the updater in another cache.
	 */
	void broadcastDownloaded(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error without details: EXTRA_FILE is empty and no message extra is set.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error with the item key in EXTRA_FILE and a readable message.
	 */
	void broadcastFileError(final String filePath, final String message)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for cancelled saves and cancelled loads alike, with the cache name in FILENAME.
	 */
	void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * True only when the key is non-null and is a download this service has recorded as in flight.
	 */
	final boolean isPending(final String key)
	{
		return (pendingDownloads != null &&
				key != null &&
				pendingDownloads.contains(key));
	}

	/**
	 * Returns true when the file is already present or a download is queued or already running,
	 * and false when there is no current map, the URI is empty, or StorageCheck reports storage
	 * unavailable.
	 */
	public boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoPlayIntent)
	{
		// A repeat request for a download in flight succeeds without starting a second one.
		if (isPending(fromUri)) return (true); // It successfully started a download earlier
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return (false);
		// The map may still list an item whose file has gone; then this shortcut is skipped and
		// the file is downloaded again.
		if (!overwrite && cacheMap.isInCache(fromUri))
		{
			final String toPath = cacheMap.getPath(fromUri);
			//noinspection ConstantConditions
			if (new File(toPath).exists())
			{
				// Marks the item READY and tells listeners the file is at toPath, with no download
				// and no change to activeDownloads.
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				// broadcast that the file is ready
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
				localBroadcastManager.sendBroadcast(intent);
				return (true);
			}
		}
		if (StorageCheck.isAvailable())  // queue for download
		{
			// Set before the path is created so STATUS_CHANGE listeners see the item queued right
			// away.
			cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
			//noinspection ResultOfMethodCallIgnored
			new File(cacheMap.getDirectory()).mkdirs(); // to ensure it's there
			// The new path is stored in the map first, and the intent then reads it back from
			// there.
			final String toPath = cacheMap.createPath(fromUri);
			cacheMap.setPath(fromUri, toPath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
			intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getPath(fromUri));
			intent.putExtra("com.mivorio.dev137436.app223576.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev137436.app223576.extra.AUTOPLAY", autoplay);
			// The downloader echoes this name back, letting FileDownloaderReceiver tell replies
			// for the current cache from those for another one.
			intent.putExtra("com.mivorio.dev137436.app223576.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.mivorio.dev137436.app223576.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoPlayIntent != null)
				intent.putExtra("com.mivorio.dev137436.app223576.extra.AUTOPLAY_INTENT", autoPlayIntent);
			// The downloader always gets false here; the caller's overwrite flag only decides
			// whether the existing-file shortcut above is skipped.
			intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			// Asks the downloader to reject HTML replies, such as an error page served in place of
			// audio.
			ArrayList<String> unaccepted = new ArrayList<>();
			unaccepted.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev137436.app223576.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
			Notification notification;
			notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// Counted before startForeground; every download reuses the same notification id, so
			// several downloads share one notification.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);
			startService(intent);
			// Recorded only after the download was handed off, so isPending reflects queued work.
			addPendingDownload(fromUri);
			return (true); // It successfully started a download
		}
		return (false);
	}

	/**
	 * Returns false when there is no current map, no URI, no storage or the item is not in the
	 * cache; otherwise true, even though the delete itself runs later in FileDeleteTask.
	 */
	public boolean deleteCache(final String fromUri)
	{
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !StorageCheck.isAvailable() || !cacheMap.isInCache(fromUri))
			return (false); // Failed
		final String path = cacheMap.getPath(fromUri);
		//noinspection ConstantConditions
		if (path != null && path.length() > 0)
		{
			//noinspection ConstantConditions
			if (new File(path).exists())
			{
				// On success the item is cleared from the cache, set READY and DELETED is
				// broadcast; on failure an error with the path is broadcast and the item is left
				// unchanged.
				new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onDeleteResult(final boolean success)
					{
						if (success)
						{
							cacheMap.setInCache(fromUri, false);
							cacheMap.setStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, path);
						}
						else broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
					}
				}).execute(path);
			}
			else
			{
				// The file is already gone, so the map is updated at once with no broadcast.
				cacheMap.setInCache(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
			}
		}
		return (true); // It successfully started the deletion
	}

	/**
	 * Plain download with no overwrite and no autoplay, following the same rules as startDownload.
	 */
	public boolean download(final String fromUri)
	{
		return (startDownload(fromUri, false, false, null));
	}

	/**
	 * Falls back to an empty item once onDestroy has cleared cacheMap.
	 */
	public CacheItem getItem(final String fromUri)
	{
		if (cacheMap != null) return (cacheMap.getItem(fromUri));
		return(CacheItem.empty());
	}

	/**
	 * The other queries also return neutral values, false or an empty path, when there is no
	 * current map.
	 */
	public boolean isTracked(final String fromUri)
	{
		if (cacheMap != null) return (cacheMap.isTracked(fromUri));
		return (false);
	}

	public boolean isInCache(final String fromUri)
	{
		if (cacheMap != null) return (cacheMap.isInCache(fromUri));
		return (false);
	}

	public String getPath(final String fromUri)
	{
		if (cacheMap != null) return (cacheMap.getPath(fromUri));
		return "";
	}

	/**
	 * Applies FileDownloader replies to the current map; a reply is used when it names the current
	 * cache or when the current map already tracks its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			boolean currentCache;
			String toPath, fromUri;
			boolean pending;
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev137436.app223576.extra.AUDIO_CACHE_FILENAME");
			// False for a missing name or a download started for a cache that is no longer
			// current.
			currentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
			// This branch has no return; the following action checks simply fail to match.
			if ("com.mivorio.dev137436.app223576.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentCache || cacheMap.isTracked(fromUri))
					{
						toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Also records downloads this service did not queue itself, so a later
						// startDownload for them returns true.
						addPendingDownload(fromUri);
						Intent i = new Intent();
						i.setAction(BROADCAST_DOWNLOADING);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
						i.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.mivorio.dev137436.app223576.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Marks the file as cached and DOWNLOADED in the current map before the
					// broadcast.
					if (currentCache || cacheMap.isTracked(fromUri))
					{
						toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						cacheMap.setInCache(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// When autoplay was asked for, fires the caller's PendingIntent; one that
						// was already cancelled is ignored.
						if (intent.getBooleanExtra("com.mivorio.dev137436.app223576.extra.AUTOPLAY", false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app223576.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}
						// Worked out before the URI leaves pendingDownloads, since isPending would
						// be false afterwards.
						pending = currentCache || isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// Only counted downloads free a slot. With two active, the first reply
						// leaves 1 and keeps the notification; the second reaches 0, saves any
						// changes and removes the notification.
						if (pending)
						{
							activeDownloads--;
							if (activeDownloads <= 0) // just in case
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache, so the updater records it in that
					// cache's file; this also runs when the current map tracks the same URI,
					// updating both.
					if (!currentCache) // Send an intent to the updater to record this download in its own cache
					{
						toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
						    fromUri != null && fromUri.length() > 0 &&
						    toPath != null && toPath.length() > 0)
						{
							// All extras of the reply, autoplay ones included, are copied first;
							// the cache name, key and path are then set explicitly.
							Intent i = new Intent("com.mivorio.dev137436.app223576.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								i.putExtras(intent.getExtras());
							i.putExtra("com.mivorio.dev137436.app223576.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							i.putExtra("com.mivorio.dev137436.app223576.extra.KEY", fromUri);
							i.putExtra("com.mivorio.dev137436.app223576.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
				return;
			}
			// Shows progress for downloads that belong to the current cache or are tracked by it.
			if ("com.mivorio.dev137436.app223576.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentCache || cacheMap.isTracked(fromUri))
					{
						String fileName;
						long bytesRead = intent.getLongExtra("com.mivorio.dev137436.app223576.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.mivorio.dev137436.app223576.extra.TOTAL_BYTES", 0);
						toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						fileName = "";
						// Shows only the last path segment, split on '/' or else '\\';
						// "/data/cache/a1.mp3" shows "a1.mp3", and a path with no separator is
						// shown whole.
						if (toPath != null)
						{
							int slash;
							slash = toPath.lastIndexOf('/');
							if (slash < 0)
								slash = toPath.lastIndexOf('\\');
							if (slash >= 0)
								fileName = toPath.substring(slash + 1);
							else fileName = toPath;
						}
						// The long byte counts are cast to int for the progress bar.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) bytesTotal, (int) bytesRead, false)
								.build();
						// Reusing the foreground notification id replaces the notification shown
						// by startForeground.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			if ("com.mivorio.dev137436.app223576.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentCache || cacheMap.isTracked(fromUri))
					{
						// The item is marked CANCELLED, and a counted download then frees its slot
						// as in the DOWNLOADED case.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						pending = currentCache || isPending(fromUri);
						if (pending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) // just in case
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev137436.app223576.FileDownloader.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentCache || cacheMap.isTracked(fromUri))
					{
						// A non-empty downloader message is rebroadcast in EXTRA_FILE; otherwise
						// broadcastError sends an empty EXTRA_FILE.
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_ERROR);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
							localBroadcastManager.sendBroadcast(i);
						}
						else broadcastError();
						// A failed download frees its slot the same way as a finished or cancelled
						// one, so the foreground notification still ends.
						pending = currentCache || isPending(fromUri);
						if (pending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) // just in case
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies only for the name in savingFilename, then clears that guard and starts any
	 * load that was waiting for the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			String filename;
			
			if ("com.mivorio.dev137436.app223576.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					// The save counts from when it started, so a change made while it ran is
					// saved again.
					lastSaveTime = intent.getLongExtra("com.mivorio.dev137436.app223576.extra.TIMESTAMP", 0);
					AudioCacheService.this.broadcastSaved(filename);
					savingFilename = "";
					// loadCache also clears pendingFilename when it matches; clearing it here
					// covers names that loadCache ignores.
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
                        loadCache(pendingFilename);
                        pendingFilename = "";
					}
				}
				return;
			}
			// A cancelled save leaves lastSaveTime unchanged, so hasChanged stays true and a later
			// saveIfChanged tries again.
			if ("com.mivorio.dev137436.app223576.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
                        loadCache(pendingFilename);
                        pendingFilename = "";
					}
				}
				return;
			}
			// A failed save likewise keeps the cache marked as changed.
			if ("com.mivorio.dev137436.app223576.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					AudioCacheService.this.broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
                        loadCache(pendingFilename);
                        pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies; ordinary loads are used only for the current cache, while
	 * merge-and-delete loads fold another cache into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev137436.app223576.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() <= 0) return;
				// Requires that the loaded map is already registered under filename in caches and
				// that the name is not the current one.
				if (intent.getBooleanExtra("com.mivorio.dev137436.app223576.extra.MERGE_AND_DELETE", false))
				{
					if (filename.length() > 0 &&
					    !filename.equals(currentFilename) &&
					    getCache(filename) != null)
					{
						// merge the cache into the main one
						AudioCacheMap mergeCache = getCache(filename);
						mergeCache.mapListener = mapListener;
						mergeCache.statusListener = mapStatusListener;
						// The current entries are merged into the loaded map, which then becomes
						// current and is registered under the current name.
						if (mergeCache != cacheMap && cacheMap != null)
							mergeCache.merge(cacheMap);
						cacheMap = mergeCache;
						putCache(currentFilename, cacheMap);
						// delete the merged cache file
						File file = getFileStreamPath(filename);
						final String path = file.getAbsolutePath();
						if (file.exists())
						{
							// The old cache file is deleted in the background, and the outcome is
							// not checked.
							new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								@Override
								public void onDeleteResult(final boolean success) { }
							}).execute(path);
						}
						// The name is flagged as not found and dropped from caches, so it no
						// longer refers to the merged map.
						markNotFound(AudioCacheService.this, filename);
						if (caches != null) caches.remove(filename);
						// Forces hasChanged true so the merged result is written out by the next
						// saveIfChanged.
						lastChangeTime = System.currentTimeMillis();   // in order to mark it as changed to trigger a save
						AudioCacheService.this.broadcastLoaded(filename);
					}
					return;
				}
				// Replies for a name that is no longer current are ignored.
				if (filename.equals(currentFilename))
				{
					// When the map registered under the name is already cacheMap, no merge
					// happens; otherwise the old current entries are merged into it.
					AudioCacheService.this.selectCache(filename, true);
					if (filename.equals(pendingFilename))
						pendingFilename = "";
					lastChangeTime = System.currentTimeMillis();   // in order to mark it as changed to trigger a save
					AudioCacheService.this.broadcastLoaded(filename);
					loadingFilename = "";
				}
				return;
			}
			// A cancelled load clears the guard only for the name being loaded and broadcasts the
			// cancellation.
			if ("com.mivorio.dev137436.app223576.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if ("com.mivorio.dev137436.app223576.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file for a merge load only sets the not-found flag; no error is
				// broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev137436.app223576.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFilename))
				{
					AudioCacheService.this.broadcastError();
					loadingFilename = "";
				}
				return;
			}
			if ("com.mivorio.dev137436.app223576.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads produce no broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev137436.app223576.extra.MERGE_AND_DELETE", false))
					return;
				if (filename != null && filename.equals(loadingFilename))
				{
					AudioCacheService.this.broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles updater replies for downloads recorded in a cache other than the current one,
	 * releasing the slot of any download this service counted.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app223576.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.mivorio.dev137436.app223576.extra.KEY");
				if (key == null || key.length() <= 0) return;
				String path = intent.getStringExtra("com.mivorio.dev137436.app223576.extra.PATH");
				// Same autoplay handling as for a download of the current cache.
				if (intent.getBooleanExtra("com.mivorio.dev137436.app223576.extra.AUTOPLAY", false))
				{
					PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app223576.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException ex)
						{
						}
					}
				}
		    	// A counted download frees its slot and may end the foreground notification;
		    	// either way the download is announced.
		    	if (isPending(key))
		    	{
				    if (pendingDownloads != null)
				    {
					    pendingDownloads.remove(key);
					    if (pendingDownloads.isEmpty())
						    pendingDownloads = null;
				    }
				    broadcastDownloaded(key, path);
				    activeDownloads--;
				    if (activeDownloads <= 0) // just in case
				    {
					    activeDownloads = 0;
					    saveIfChanged();
					    stopForeground(true);
				    }
			    }
			    else broadcastDownloaded(key, path);
				return;
			}
			// A cancelled update only frees the slot of a counted download, with no broadcast.
			if ("com.mivorio.dev137436.app223576.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				boolean pending;
				final String key = intent.getStringExtra("com.mivorio.dev137436.app223576.extra.KEY");
				if (key != null && key.length() > 0)
				{
					pending = isPending(key);
					if (pending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) // just in case
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			// A failed update also only frees the slot, so listeners get no error broadcast for
			// it.
			if ("com.mivorio.dev137436.app223576.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				boolean pending;
				final String key = intent.getStringExtra("com.mivorio.dev137436.app223576.extra.KEY");
				if (key != null && key.length() > 0)
				{
					pending = isPending(key);
					if (pending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) // just in case
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
