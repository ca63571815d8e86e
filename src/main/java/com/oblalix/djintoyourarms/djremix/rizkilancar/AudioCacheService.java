/*
 * Runs an Android service that tracks cached audio items for one open cache file at a time and
 * hands the actual work to other services through intents: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records
 * downloads in a cache file that is not open. Their results come back as local broadcasts to four
 * inner receivers, which update item states in currentCache and re-announce the events under this
 * service's own broadcast actions. The static cacheMaps table passes AudioCacheMap objects between
 * this service and those jobs by file name. foregroundCount keeps the download notification up
 * while any job is running. Unsaved changes are tracked by comparing lastChangeTime with
 * lastSaveTime. onCreate must run before any other call, because it creates localBroadcastManager
 * and registers the receivers.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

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

public class AudioCacheService extends Service implements CacheEventListener
{
	/**
	 * Capacity given to every AudioCacheMap this service creates, read through
	 * getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Process-wide table from cache file name to its AudioCacheMap, shared by all instances of
	 * this service. putCacheMap creates it on first use, so it stays null until then, and it is
	 * concurrent so other threads can read and write it.
	 */
	private static Map<String,AudioCacheMap> cacheMaps = null;
	
	/**
	 * Name of the open cache file. An empty string means none is open yet, and setCurrentFile
	 * treats that case differently from a switch between two files.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save now in flight. saveCache uses it to drop a repeat save of the same file,
	 * and AudioCacheSaverReceiver ignores results whose name does not match it.
	 */
	private String savingFileName;
	/**
	 * Name of the load now in flight. loadCache and AudioCacheLoaderReceiver use it the same way
	 * savingFileName is used for saves.
	 */
	private String loadingFileName;
	/**
	 * A load to start once the running save reports back. Every saver outcome calls loadCache with
	 * it and then clears it.
	 */
	private String pendingLoadFileName = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of holders that want the download notification kept in the foreground. It is raised
	 * by startForegroundNotification and lowered by stopForegroundNotification.
	 */
	private int foregroundCount;
	/**
	 * Time of the last item status change, set by serviceListener and by finished loads or merges.
	 * It is compared with lastSaveTime to decide whether a save is needed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Time at which the current save began. It becomes lastSaveTime only when that save reports
	 * SAVED.
	 */
	private long savingStartTime;
	/**
	 * URIs that have a download job running from this service. The field is set back to null
	 * whenever it becomes empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
	 * it, so none of them can run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns the delete results reported by an AudioCacheMap into either a DELETED broadcast or an
	 * ERROR broadcast carrying a message.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onFileDelete(String key, String path, boolean success)
		{
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Attached to each map that becomes current. Each status change stamps lastChangeTime, which
	 * marks the cache as unsaved, then broadcasts STATUS_CHANGE and passes the change on to
	 * cacheListener if one is set.
	 */
	private CacheEventListener.StatusListener serviceListener = new CacheEventListener.StatusListener()
	{
		@Override
		public void onStatusChanged(String fromUri, CacheItem.State state)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastCacheStatusChange(fromUri, state);
			if (cacheListener != null) {
				cacheListener.onStatusChanged(fromUri, state);
			}
		}
	};

	/**
	 * This initializer runs before onCreate, so the map has no serviceListener yet. onCreate or
	 * switchCache attaches one.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	private StatusListener cacheListener;

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Each call adds one holder. All holders share one notification id, so repeated calls replace
	 * the same notification and do not add new ones.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Gives back one holder's share. The last release clamps the count at zero, saves pending
	 * cache changes and removes the notification.
	 */
	private void stopForegroundNotification()
	{
		--foregroundCount;
		if (foregroundCount <= 0) {
			// The clamp keeps surplus releases from piling up. For example, at -2 two new holders
			// would only bring the count to 0, and the first of them to finish would drop it to -1
			// and remove the notification while the other download still runs.
			foregroundCount = 0;
			// The save happens here so that finished jobs are written to disk by the time the last
			// foreground holder lets go.
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * An empty or null name is ignored, and a null map removes that name's entry. The table is
	 * created lazily on the first valid call.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName == null || fileName.length() <= 0) {
			return;
		}

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (cacheMap != null) {
			cacheMaps.put(fileName, cacheMap);
		}
		else {
			cacheMaps.remove(fileName);
		}
	}

	/**
	 * Returns null for an empty name, before the first putCacheMap, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
			return null;
		}

		return cacheMaps.get(fileName);
	}

	/**
	 * Stores a "notfound_" flag for the file in the "AudioCacheService" preferences, and
	 * mergeCacheFile reads that flag to skip the file from then on. apply() writes in the
	 * background, so the flag is in memory at once and reaches disk later.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}

		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	/**
	 * Only the name travels in the intent; the map is published in cacheMaps under that name just
	 * before. A second save of the same file while one is running is dropped, not queued. A save
	 * of another file takes over savingFileName. For example, saving A and then B means A's SAVED
	 * result no longer matches and never updates lastSaveTime.
	 */
	private void saveCache(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
			return;
		}

		if (fileName.equals(savingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(fileName, cacheMap);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME", fileName);
		savingFileName = fileName;
		// The start time, not the finish time, later becomes lastSaveTime.
		savingStartTime = System.currentTimeMillis();
		// ContextCompat calls startForegroundService on API 26 and above, and startService below
		// that.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * When a map is already stored under the name, it is reused: its listeners are pointed at this
	 * service, and with mergeCurrent the current items are merged into it through mergeFrom. When
	 * no map is stored, a fresh map is registered under the name and a load from disk is started.
	 * Either way, the name becomes currentFileName.
	 */
	private void switchCache(String fileName, boolean mergeCurrent)
	{
		AudioCacheMap cacheMap = getCacheMap(fileName);
		if (cacheMap == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentCache.serviceListener = serviceListener;
			putCacheMap(fileName, currentCache);
			loadCache(fileName);
		}
		else {
			cacheMap.fileDeleteListener = mapListener;
			cacheMap.serviceListener = serviceListener;
			if (mergeCurrent && currentCache != null && cacheMap != currentCache) {
				cacheMap.mergeFrom(currentCache);
			}
			currentCache = cacheMap;
		}

		currentFileName = fileName;
	}

	private void saveIfChanged()
	{
		if (hasUnsavedChanges()) {
			saveCache(currentFileName, currentCache);
		}
	}

	/**
	 * The state is sent by its enum name, so receivers get it back as a string.
	 */
	private void broadcastCacheStatusChange(String fromUri, CacheItem.State state)
	{
		Intent intent = new Intent();
		intent.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.STATUS", state.name());
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI", fromUri);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a save starts at t=100, a status change comes at t=150, and SAVED arrives at t=200.
	 * lastSaveTime becomes 100, which is below 150, so the cache still counts as unsaved.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The builder is built once and reused. Text and progress set on it carry over into every
	 * later notification until they are set again. Its "audio_cache" channel is created in
	 * onCreate on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
				;
		}

		return notificationBuilder;
	}

	private void saveCurrentFile(String fileName)
	{
		saveCache(fileName, currentCache);
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI that is already pending leaves the set
	 * unchanged.
	 */
	private void addPendingDownload(String url)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(url);
	}

	/**
	 * A repeat request for the file already loading is dropped. The loader runs as a plain started
	 * service, not a foreground one. A matching pendingLoadFileName is cleared so the saver
	 * receiver does not start the same load a second time.
	 */
	final void loadCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0) {
			return;
		}

		if (fileName.equals(loadingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);
		if (fileName.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	/**
	 * This and the other item setters below do nothing once onDestroy has set currentCache to
	 * null.
	 */
	@Override
	public final void setItemProgress(String fromUri, int progress)
	{
		if (currentCache == null) {
			return;
		}

		currentCache.setProgress(fromUri, progress);
	}

	@Override
	public final void setItemProgressState(String fromUri, int progress, CacheItem.State state)
	{
		if (currentCache == null) {
			return;
		}

		currentCache.setProgress(fromUri, progress, state);
	}

	@Override
	public final void setItemState(String fromUri, CacheItem.State state)
	{
		if (currentCache == null) {
			return;
		}

		currentCache.setState(fromUri, state);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI", fromUri);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void setItemFlag(String fromUri, boolean flag)
	{
		if (currentCache == null) {
			return;
		}

		currentCache.setFlag(fromUri, flag);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a job
	 * was started. Returns false for empty input, no cache, or no connection. Only the path that
	 * starts a job keeps its foreground share. FileDownloaderReceiver or AudioCacheUpdaterReceiver
	 * gives that share back when the job ends.
	 */
	@Override
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay,
								   final PendingIntent autoplayIntent)
	{
		// This check comes before the notification, so a repeat request adds no extra foreground
		// holder.
		if (isPendingDownload(fromUri)) {
			return true;
		}

		// Foreground starts before the input checks below, so any call that gets past the pending
		// check adds one to foregroundCount. The early returns below give that share back.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		startForegroundNotification(notification);

		if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
			stopForegroundNotification();
			return false;
		}

		// Check the cache for an existing audio file.
		if (!overwrite && currentCache.isDownloaded(fromUri)) {
			final String toPath = currentCache.getFilePath(fromUri);
			// If the cache marks the item as downloaded but the file is gone, the code falls
			// through and downloads it again.
			File testFile = new File(toPath);
			if (testFile.exists()) {
				currentCache.setState(fromUri, CacheItem.State.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				stopForegroundNotification();
				return true;
			}
		}

		// Offline, the call returns false and leaves the item's state unchanged.
		if (!ConnectivityChecker.isConnected()) {
			stopForegroundNotification();
			return false;
		}

		// Enqueue the download
		currentCache.setState(fromUri, CacheItem.State.QUEUED);

		File dir = new File(currentCache.getCacheDirectory());
		// The result of mkdirs is ignored. The call only makes sure the cache directory exists
		// before the downloader writes into it.
		dir.mkdirs();

		String tempPath = currentCache.getTempPath(fromUri);
		// The item records the temporary path while the job runs.
		currentCache.setPath(fromUri, tempPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI", fromUri);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TO_PATH", currentCache.getFilePath(fromUri));
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUTOPLAY", autoplay);
		// Stamps the job with the file that was open when it was queued. FileDownloaderReceiver
		// compares this stamp with currentFileName to tell whether results still belong to the
		// open cache after a switch.
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.OVERWRITE", false);
		// Responses of type text/html are listed as unacceptable, so an HTML page is not stored as
		// audio.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.UNACCEPTABLE_MIME_TYPES",
			unacceptableMimeTypes);

		startService(intent);

		// The URI is recorded only after the job starts, so failed paths above never leave a
		// pending entry behind.
		addPendingDownload(fromUri);
		return true;
	}

	@Override
	public final String getCacheDirectory()
	{
		if (currentCache == null) {
			return "";
		}

		return currentCache.getCacheDirectory();
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI", fromUri);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE and no message, for failures that are not tied
	 * to a specific item.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * fileName must not be null. Files flagged by markNotFound, and the open file itself, are
	 * skipped. The loader is started with MERGE_AND_DELETE, and AudioCacheLoaderReceiver later
	 * merges the result into the open cache and deletes the file.
	 */
	public final void mergeCacheFile(String fileName)
	{
		if (fileName.length() > 0) {
			boolean loadIt = true;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null && prefs.getBoolean("notfound_" + fileName, false)) {
				loadIt = false;
			}

			if (loadIt && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME", fileName);
				intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * fileName must not be null. When switching from one open file to another, the old map is
	 * published and saved under the old name before the switch, so items not yet saved go to the
	 * old file and do not leak into the new one. After onDestroy, currentCache is null and the
	 * code goes straight to switchCache.
	 */
	public final void setCurrentFile(String fileName)
	{
		if (fileName.length() <= 0) {
			return;
		}

		if (currentCache != null) {
			if (fileName.equals(currentFileName)) {
				return;
			}

			if (currentFileName == null || currentFileName.length() <= 0) {
				// No file open yet: keep the items already in memory.
				switchCache(fileName, true);
				return;
			}

			// Save current cache to disk.
			putCacheMap(currentFileName, currentCache);
			saveCurrentFile(currentFileName);
		}

		// Clear cache and load file.
		switchCache(fileName, false);
	}

	final boolean isPendingDownload(String url)
	{
		return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
	}

	public final boolean download(String fromUri)
	{
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Returning true asks Android to call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Sets up the notification channel, makes sure there is a usable current map, and registers
	 * the four receivers. The null guards keep a receiver from being registered twice.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The low importance, secret lock-screen
		// visibility and disabled badge, lights and vibration keep the download notification
		// quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// EMPTY_MAP is replaced with a fresh map, because status changes are about to be recorded
		// on currentCache.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		currentCache.serviceListener = serviceListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// The in-flight names start empty when their receiver is registered, so no stale name
			// blocks the first save or load.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * The receivers are unregistered first, so no job result can touch the cache while it is being
	 * torn down. savingFileName is cleared before saveIfChanged, so a save of the same file that
	 * is still running does not block this final save. Its result will not be observed. Afterwards
	 * currentCache is null, and the public getters return their defaults.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null) {
			currentCache.serviceListener = null;
			currentCache.fileDeleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * The intent and its action must not be null. An empty FILENAME falls back to the open file.
	 * START_NOT_STICKY means Android will not restart the service with a null intent after killing
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.action.START")) {
			// nop
		}
		else if (action.equals("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}

			// ONLY_IF_CHANGED makes the save depend on hasUnsavedChanges. Without it, the save
			// always runs. For example, with ONLY_IF_CHANGED true and lastChangeTime 50,
			// lastSaveTime 80, nothing is saved.
			if (!intent.getBooleanExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				// This always saves currentCache, now under the requested name, which may not be
				// the open file's name.
				saveCurrentFile(fileName);
			}
		}
		else if (action.equals("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}

			loadCache(fileName);
		}
		else if (action.equals("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.action.SET_ITEM")) {
			// nop
		}
		else if (action.equals("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI");
			boolean overwrite = intent
				.getBooleanExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.OVERWRITE", false);
			boolean autoplay = intent
				.getBooleanExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent
				.getParcelableExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUTOPLAY_INTENT");

			enqueueDownload(url, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI");
			deleteItem(url);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Only items in the QUEUED or DOWNLOADING state are cancelled. The downloader's CANCELLED
	 * broadcast then updates the state and releases the foreground share.
	 */
	@Override
	public final void cancelDownload(String fromUri)
	{
		if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}

		CacheItem.State state = currentCache.getState(fromUri);
		if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				Intent intent =
					new Intent("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.action.CANCEL", null, getApplicationContext(),
						FileDownloader.class);
				intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI", fromUri);
				intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
		}
	}

	/**
	 * Returns false when there is no cache, input is empty, the device is offline, or the item is
	 * not marked downloaded. Otherwise returns true, either right away when the file is missing or
	 * when the path is empty, or once an asynchronous delete has started. Success clears the flag
	 * and sets the item back to READY.
	 */
	@Override
	public final boolean deleteItem(final String fromUri)
	{
		if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if (!ConnectivityChecker.isConnected()) {
			return false;
		}

		if (!currentCache.isDownloaded(fromUri)) {
			return false;
		}

		final String path = currentCache.getFilePath(fromUri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// The callback keeps the map that was current at call time, so a switch to another
				// file during the delete does not send the update to the wrong map.
				final AudioCacheMap cacheMap = currentCache;
				AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
				{
					@Override
					public void onDeleted(boolean success)
					{
						if (success) {
							cacheMap.setFlag(fromUri, false);
							cacheMap.setState(fromUri, CacheItem.State.READY);
							broadcastDeleted(fromUri, path);
						}
						else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				fileDeleter.execute(path);
			}
			else {
				currentCache.setFlag(fromUri, false);
				currentCache.setState(fromUri, CacheItem.State.READY);
			}
		}

		return true;
	}

	/**
	 * These getters return empty or false defaults once onDestroy has set currentCache to null.
	 */
	@Override
	public final CacheItem getItem(String fromUri)
	{
		if (currentCache == null) {
			return CacheItem.empty();
		}

		return currentCache.getItem(fromUri);

	}

	@Override
	public final boolean hasItem(String fromUri)
	{
		if (currentCache == null) {
			return false;
		}

		return currentCache.hasItem(fromUri);
	}

	@Override
	public final boolean isDownloaded(String fromUri)
	{
		if (currentCache == null) {
			return false;
		}

		return currentCache.isDownloaded(fromUri);
	}

	@Override
	public final String getItemPath(String fromUri)
	{
		if (currentCache == null) {
			return "";
		}

		return currentCache.getFilePath(fromUri);
	}

	@Override
	public final String getItemFileName(String fromUri)
	{
		if (currentCache == null) {
			return "";
		}

		return currentCache.getFileName(fromUri);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Acts only on results whose file name matches savingFileName. Each outcome clears
	 * savingFileName and then starts any load that was waiting. Only SAVED moves lastSaveTime, so
	 * after CANCELLED or ERROR the changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// lastSaveTime is the time the save started, so status changes made while it
					// ran still count as unsaved.
					lastSaveTime = savingStartTime;
					Intent i = new Intent();
					i.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(i);

					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}
			else if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}

			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. Merge loads come from mergeCacheFile and are folded into the open
	 * cache. Plain loads come from loadCache and are installed only if their file is still the
	 * open one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean success = false;
					if (intent.getBooleanExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.MERGE_AND_DELETE", false)) {
						// The merged file's map is expected in cacheMaps under its own name. The
						// current items are merged into that map, it becomes the current map, and
						// it is saved under the open file's name. The merged file is then deleted
						// from disk, flagged as not found, and dropped from the table, so no later
						// mergeCacheFile call brings it back.
						if (!fileName.equals(currentFileName)) {
							AudioCacheMap cacheMap = getCacheMap(fileName);
							if (cacheMap != null) {
								// Merge cacheMap into currentCache
								cacheMap.fileDeleteListener = mapListener;
								cacheMap.serviceListener = serviceListener;
								if (cacheMap != currentCache && currentCache != null) {
									cacheMap.mergeFrom(currentCache);
								}
								currentCache = cacheMap;

								putCacheMap(currentFileName, currentCache);
								saveCurrentFile(currentFileName);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(fileName);
								String deletePath = file.getAbsolutePath();
								// Delete cacheMap file from disk.
								if (file.exists()) {
									AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
									{
										@Override
										public void onDeleted(boolean success)
										{
										}
									});
									fileDeleter.execute(deletePath);
								}

								markNotFound(AudioCacheService.this, fileName);

								// Remove cacheMap from Maps.
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								success = true;
							}
						}

						if (success) {
							// Stamping the change time makes the merged result count as unsaved,
							// so the next saveIfChanged writes it to the current file too.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName)) {
						// mergeCurrent is true so that items recorded while the load ran are
						// merged into the loaded map.
						switchCache(fileName, true);

						if (fileName.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);

						loadingFileName = "";
					}
				}

				return;
			}
			else if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);

					loadingFileName = "";
				}

				return;
			}
			else if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
				if (intent.getBooleanExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.MERGE_AND_DELETE", false)) {
					// In merge mode, a missing file is flagged so that mergeCacheFile skips it
					// from then on. No error is broadcast.
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}

				return;
			}
			else if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
				// Errors from merge loads are dropped silently. Only a failed plain load of the
				// expected file broadcasts ERROR.
				if (!intent.getBooleanExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Results stamped with another cache file still update the open cache when it holds the same
	 * URI. Otherwise only DOWNLOADED has further effect, by passing the result to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUDIO_CACHE_FILENAME");
			// Whether the download was queued for the currently open cache file.
			boolean applyToCache =
				(cacheFileName != null && cacheFileName.equals(currentFileName));

			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (applyToCache || currentCache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TO_PATH");
						currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);
						// The URI is recorded as pending, so the finishing broadcast for it will
						// also release a foreground share.
						addPendingDownload(fromUri);
						Intent i = new Intent();
						i.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI", fromUri);
						i.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}

			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (applyToCache || currentCache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TO_PATH");
						currentCache.setFlag(fromUri, true);
						currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);
						if (intent.getBooleanExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
									// nop
								}
							}
						}

						// This is computed before the URI is removed from pendingDownloads,
						// because after the removal isPendingDownload would return false.
						boolean inForeground = applyToCache || isPendingDownload(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						if (inForeground) {
							stopForegroundNotification();
						}
					}

					// Let the updater record the download in the cache file it was queued for.
					if (!applyToCache) {
						String toPath = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							toPath != null && !toPath.isEmpty())
						{
							Intent i = new Intent("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							// All extras from the downloader are copied, so AUTOPLAY and
							// AUTOPLAY_INTENT travel with the request. The three explicit extras
							// after this line then set the keys the updater uses.
							i.putExtras(intent.getExtras());

							i.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							i.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.KEY", fromUri);
							i.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}

				return;
			}

			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (applyToCache || currentCache.hasItem(fromUri)) {
						long progressBytes = intent
							.getLongExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.TO_PATH");

						// Takes the text after the last '/', or after the last '\' if there is no
						// '/'. For example, "/music/a/song.mp3" gives "song.mp3". A path with
						// neither separator is shown whole.
						String name = "";
						if (toPath != null) {
							name = toPath;
							int pos = toPath.lastIndexOf('/');
							if (pos < 0)
								pos = toPath.lastIndexOf('\\');
							if (pos >= 0) {
								name = toPath.substring(pos + 1);
							}
						}

						Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
						// Reusing the foreground notification's id updates that notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}

				return;
			}

			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (applyToCache || currentCache.hasItem(fromUri)) {
						currentCache.setState(fromUri, CacheItem.State.CANCELLED);

						// The foreground share is released only for jobs this service counted.
						// Removing the URI here also stops it from blocking a later
						// enqueueDownload.
						if (applyToCache || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							stopForegroundNotification();
						}
					}
				}

				return;
			}

			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (applyToCache || currentCache.hasItem(fromUri)) {
						currentCache.setState(fromUri, CacheItem.State.ERROR);

						// A message from the downloader is passed on with the URI. Without one,
						// the generic ERROR with an empty FILE is sent.
						String message = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.ERROR_MESSAGE", message);
							i.putExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(i);
						}
						else {
							broadcastError();
						}

						if (applyToCache || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							stopForegroundNotification();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which records downloads in cache files that are not
	 * open. Only URIs still in pendingDownloads give back a foreground share.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.PATH");
					// The autoplay intent fires here because, when the download belonged to
					// another cache file, FileDownloaderReceiver's own autoplay step was skipped
					// for URIs the open cache did not hold.
					if (intent.getBooleanExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
								// nop
							}
						}
					}
					// Both branches announce DOWNLOADED. Only a URI still in pendingDownloads also
					// gives back its foreground share.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);
						stopForegroundNotification();
					}
					else {
						broadcastDownloaded(fromUri, toPath);
					}
				}

				return;
			}

			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// A cancelled or failed update only releases the foreground share. The item
					// state in the open cache is left as it was.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						stopForegroundNotification();
					}
				}

				return;
			}

			if ("com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						stopForegroundNotification();
					}
				}
			}
		}
	}
}
