/*
 * Keeps a map of cached audio files keyed by source URI, stored under a cache file name, and
 * coordinates the background services that download, save, load and update it, sending them
 * intents and hearing back through local broadcasts. download() marks an item QUEUED, points it at
 * a temporary path, raises the foreground count and starts FileDownloader. The downloader's
 * broadcasts then move the item to DOWNLOADING and on to DOWNLOADED, CANCELLED or ERROR, and
 * terminal events for pending downloads lower the count, saving changed state and leaving the
 * foreground when it reaches zero. Status changes reported through statusCallback stamp
 * lastChangeTime, and a save confirmed by the saver advances lastSaveTime; together these decide
 * whether saveIfChanged writes anything. Maps are kept in a static name-to-map registry, and
 * loadingFileName and savingFileName make a result broadcast count only for the request in flight.
 */
package com.fenvenix.lbrfcse.app035;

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

import com.fenvenix.lbrfcse.app035.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached both by bound clients through onBind and by intents through onStartCommand; both paths
 * end in the same AudioCache methods on currentCache.
 */
public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Actions of the local broadcasts this service sends. Every outgoing intent carries
	 * CATEGORY_DEFAULT, so a listener's IntentFilter must also list that category or it will not
	 * match.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.fenvenix.lbrfcse.app035.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.fenvenix.lbrfcse.app035.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.fenvenix.lbrfcse.app035.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_SAVED = "com.fenvenix.lbrfcse.app035.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.fenvenix.lbrfcse.app035.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.fenvenix.lbrfcse.app035.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.fenvenix.lbrfcse.app035.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.fenvenix.lbrfcse.app035.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = "com.fenvenix.lbrfcse.app035.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Extra keys used on requests to the worker services and on broadcasts in both directions; the
	 * receivers below read the same keys back from the workers' broadcasts.
	 */
	public static final String EXTRA_FROM_URI = "com.fenvenix.lbrfcse.app035.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.fenvenix.lbrfcse.app035.extra.TO_PATH";
	public static final String EXTRA_KEY = "com.fenvenix.lbrfcse.app035.extra.KEY";
	public static final String EXTRA_PATH = "com.fenvenix.lbrfcse.app035.extra.PATH";
	public static final String EXTRA_FILENAME = "com.fenvenix.lbrfcse.app035.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "com.fenvenix.lbrfcse.app035.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.fenvenix.lbrfcse.app035.extra.FILE";
	public static final String EXTRA_AUTOPLAY = "com.fenvenix.lbrfcse.app035.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.fenvenix.lbrfcse.app035.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ACCEPT_HEADER = "com.fenvenix.lbrfcse.app035.extra.ACCEPT_HEADER";
	public static final String EXTRA_PROGRESS_BYTES = "com.fenvenix.lbrfcse.app035.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.fenvenix.lbrfcse.app035.extra.TOTAL_BYTES";
	public static final String EXTRA_STATUS = "com.fenvenix.lbrfcse.app035.extra.STATUS";
	public static final String EXTRA_TIMESTAMP = "com.fenvenix.lbrfcse.app035.extra.TIMESTAMP";
	public static final String EXTRA_MERGE_AND_DELETE = "com.fenvenix.lbrfcse.app035.extra.MERGE_AND_DELETE";

	/**
	 * Extras that tie a download to the cache file it was started for and tell the downloader
	 * which response types to refuse, whether to overwrite and, for saves, whether to skip when
	 * nothing changed.
	 */
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fenvenix.lbrfcse.app035.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fenvenix.lbrfcse.app035.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.fenvenix.lbrfcse.app035.extra.OVERWRITE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.fenvenix.lbrfcse.app035.extra.ONLY_IF_CHANGED";

	/**
	 * Actions accepted by onStartCommand. ACTION_START and ACTION_SET_ITEM have empty branches
	 * there, so their effect is starting the service.
	 */
	public static final String ACTION_START = "com.fenvenix.lbrfcse.app035.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE = "com.fenvenix.lbrfcse.app035.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.fenvenix.lbrfcse.app035.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_DOWNLOAD = "com.fenvenix.lbrfcse.app035.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.fenvenix.lbrfcse.app035.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.fenvenix.lbrfcse.app035.AudioCache.action.SET_ITEM";

	/**
	 * Name under which currentCache is registered and saved. It stays empty until selectCache
	 * picks a name, and it is put on each download request so later broadcasts can be matched
	 * against it.
	 */
	private String currentFileName = "";

	/**
	 * Called by the map when it evicts an entry. A successful file removal becomes a DELETED
	 * broadcast, and a failed one becomes an ERROR broadcast naming the path.
	 */
	private AudioCacheMap.EvictionListener evictionListener = (key, path, success) -> {
		if (success)
			broadcastDeleted(key, path);
		else
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
	};

	/**
	 * Instance initializers run in textual order, so evictionListener must stay declared above
	 * this line or the map would receive null. onCreate replaces this map only when it is null or
	 * the EMPTY instance.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(CACHE_SIZE, evictionListener);
	/**
	 * Time of the latest status change, load or merge. hasChangesSinceSave compares it with
	 * lastSaveTime, and both start at zero, so nothing counts as changed until the first change.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the most recent save the saver confirmed, copied from saveStartTime.
	 */
	private long lastSaveTime;
	/**
	 * When the save in flight was launched; moved into lastSaveTime only when its SAVED broadcast
	 * arrives.
	 */
	private long saveStartTime;

	/**
	 * URIs whose download was started here or reported DOWNLOADING. Created lazily and set back to
	 * null when emptied, so null means none are pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Number of showForegroundNotification calls not yet matched by a terminal event of a pending
	 * download; clamped to zero before stopForeground.
	 */
	private int activeDownloadCount;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the load and the save in flight, or empty when none. They block duplicate starts for
	 * the same name and filter out result broadcasts for other names.
	 */
	private String loadingFileName;
	private String savingFileName;
	/**
	 * Created and registered in onCreate, unregistered and set to null in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set in onCreate; every broadcast method and receiver registration depends on it, so none of
	 * them can run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * A load put off until the running save ends. The saver receiver starts it on SAVED, CANCELLED
	 * or ERROR, and startLoad clears it once served.
	 */
	private String pendingLoadFileName = "";

    /**
     * Capacity given to each AudioCacheMap this class creates, at the initializer, in onCreate and
     * in switchCurrent.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * Package-visible so other classes can build maps of the same capacity.
     */
    static int getDefaultCacheSize()
	{
        return CACHE_SIZE;
    }

	/**
	 * Raises the count before posting. Reusing one notification id means repeated calls update a
	 * single notification, and the PROGRESS handler's notify with that id replaces its content.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Static, so the registered maps outlive a single service instance. Created lazily on the
	 * first putCache.
	 */
	private static Map<String, AudioCacheMap> cachesByName;
	/**
	 * A null value removes the name. An empty or null key is ignored, which also keeps
	 * ConcurrentHashMap, which rejects null keys and values, from being handed a null.
	 */
	public static void putCache(String key, AudioCacheMap value)
	{
		if (key == null || key.length() <= 0) return;
		if (cachesByName == null)
			cachesByName = new ConcurrentHashMap<>();
		if (cachesByName != null)
		{
			if (value != null)
			{
				cachesByName.put(key, value);
			}
			else
			{
				cachesByName.remove(key);
			}
		}
	}
	/**
	 * Returns null for an empty name, before any putCache, or when no map is registered under the
	 * name.
	 */
	public static AudioCacheMap getCache(String key)
	{
		if (key == null || key.length() <= 0 || cachesByName == null) return null;
		return cachesByName.get(key);
	}

	/**
	 * Stores a persistent "notfound_" flag for the name in the private "AudioCacheService"
	 * preferences. apply writes to disk in the background, but the in-memory value is visible to
	 * isMarkedNotFound at once.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key == null || key.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putBoolean("notfound_" + key, true);
			editor.apply();
		}
	}

	/**
	 * False for an empty or null name and for names never flagged; mergeCache uses this to skip
	 * files that were merged or missing.
	 */
	private static boolean isMarkedNotFound(Context context, String key)
	{
		if (key != null && key.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				return prefs.getBoolean("notfound_" + key, false);
			}
		}
		return false;
	}

	/**
	 * Registers the map under the name before starting AudioCacheSaver, and the saver gets only
	 * the name. A repeat for the name already saving is dropped. A different name replaces
	 * savingFileName, so the saver receiver will ignore the earlier save's result.
	 */
	private void startSave(String fileName, AudioCacheMap cache)
	{
		if (fileName == null || fileName.length() <= 0 || cache == null) return;
		if (fileName.equals(savingFileName)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(fileName, cache);

		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		savingFileName = fileName;
		// Taken before the saver starts, so changes made while it runs fall after this time and
		// stay counted as unsaved.
		saveStartTime = System.currentTimeMillis();

		// Started as a foreground service, which the platform allows from here even when the app
		// is in the background on newer releases.
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}

	/**
	 * Registers the current map under the current name and saves it there. An empty
	 * currentFileName makes both calls return without effect.
	 */
	private void saveCurrent()
	{
		putCache(currentFileName, currentCache);
		saveCurrentTo(currentFileName);
	}

	private void saveCurrentTo(String fileName)
	{
		startSave(fileName, currentCache);
	}

	/**
	 * Skipped while the same file is already loading; loadingFileName is cleared by the loader
	 * receiver. A deferred pendingLoadFileName for this name is treated as served.
	 */
	final void startLoad(String fileName)
	{
		if (fileName == null || fileName.length() <= 0) return;
		if (fileName.equals(loadingFileName)) return;

		// The loader gets the name without the merge flag, so its LOADED result goes to the
		// current-file or loadingFileName branch of the loader receiver.
		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		loadingFileName = fileName;

		startService(intent);

		if (fileName.equals(pendingLoadFileName))
		{
			pendingLoadFileName = "";
		}
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download was started. It returns false for an empty URI, a missing map, or no network. For
	 * example, a second call for a URI still in pendingDownloads returns true at once without
	 * sending another request.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Comes before the null checks; isPending handles a null URI itself.
		if (isPending(fromUri)) return true;

		if (currentCache == null || fromUri == null || fromUri.length() <= 0)
			return false;

		// With overwrite off, a cached entry whose file still exists ends here. If the file was
		// removed from disk, the call falls through and downloads again.
		if (!overwrite && currentCache.isCached(fromUri))
		{
			final String toPath = currentCache.getPath(fromUri);
			File file = new File(toPath);
			if (file.exists())
			{
				currentCache.setStatus(fromUri, CacheState.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}

		// NetworkState is initialised in onCreate.
		if (NetworkState.isConnected())
		{
			// QUEUED is set before the request is sent, so cancelDownload can already reach this
			// URI while the downloader has not yet reported DOWNLOADING.
			currentCache.setStatus(fromUri, CacheState.QUEUED);

			// mkdirs returns false when the directory already exists, and its result is not
			// checked.
			new File(currentCache.getDirectory()).mkdirs();

			// The entry points at its temporary path while downloading, and that same path goes to
			// the downloader as EXTRA_TO_PATH below.
			currentCache.setPath(fromUri, currentCache.getTempPath(fromUri));

			// Only a download that really starts holds the service in the foreground; the early
			// returns above have no terminal event that would lower the count again.
			showForegroundNotification(getNotificationBuilder().setContentText("").build());

			// Request to the downloader. It names the destination, asks for audio through the
			// Accept header, and carries the autoplay settings and a timestamp.
			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
			intent.putExtra(AudioCacheService.EXTRA_TO_PATH, currentCache.getPath(fromUri));
			intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");

			intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
			// The receiver compares the cache file name on the downloader's broadcasts with
			// currentFileName to decide whether a result belongs to the map current at that time.
			intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
			intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
			if (autoplayIntent != null)
			{
				intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
			intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			// text/html is listed as an unacceptable response type for the downloader.
			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");
			intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
			startService(intent);

			// Added after the request is sent; from here on, isPending makes further download
			// calls for this URI return true.
			addPendingDownload(fromUri);
			return true;
		}
		return false;
	}

	/**
	 * Plain download: no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean downloadNow(final String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Sends CANCEL only for QUEUED or DOWNLOADING items. The state changes later, when the
	 * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (currentCache == null || fromUri == null || fromUri.length() <= 0) return;
		CacheState status = currentCache.getState(fromUri);
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.fenvenix.lbrfcse.app035.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
			intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
			intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
			startService(intent);
		}
	}

	/**
	 * Returns false with no map, an empty URI, no network, or an uncached item. Otherwise it
	 * returns true, including when the file is still being deleted in the background.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		if (currentCache == null || fromUri == null || fromUri.length() <= 0)
			return false;

		if (!NetworkState.isConnected() || !currentCache.isCached(fromUri))
			return false;

		final String toPath = currentCache.getPath(fromUri);

		// An entry with no path is reported as done and left unchanged.
		if (toPath == null || toPath.length() <= 0)
		{
			return true;
		}

		File file = new File(toPath);
		// The file is already gone, so the entry is reset to uncached and READY right away, with
		// no DELETED broadcast.
		if (!file.exists())
		{
			currentCache.setCached(fromUri, false);
			currentCache.setStatus(fromUri, CacheState.READY);
			return true;
		}

		// The callback updates the entry and broadcasts once deletion finishes; this method has
		// returned true by then.
		new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
		{
			@Override
			public void onDeleted(boolean success)
			{
				if (success)
				{
					currentCache.setCached(fromUri, false);
					currentCache.setStatus(fromUri, CacheState.READY);
					broadcastDeleted(fromUri, toPath);
				}
				else
				{
					broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
				}
			}
		}).execute(toPath);
		return true;
	}

	/**
	 * Four cases. With no map, it switches without merging. The same name does nothing. With no
	 * name chosen yet, it switches with merging, so entries gathered before a name existed move
	 * into the new map. Otherwise it saves the old map under the old name, then switches.
	 */
	public final void selectCache(final String fileName)
	{
		if (fileName.length() <= 0) return;

		if (currentCache == null)
		{
			switchCurrent(fileName, false);
			return;
		}

		if (fileName.equals(currentFileName)) return;

		if (currentFileName == null || currentFileName.length() <= 0)
		{
			switchCurrent(fileName, true);
			return;
		}

		// Must come before switchCurrent, because saveCurrent reads currentFileName and
		// currentCache, and both are replaced there.
		saveCurrent();

		switchCurrent(fileName, false);
	}

	// Loads another cache file in the background so it gets merged into the current one and deleted
	public final void mergeCache(final String fileName)
	{
		// Skips empty names, names flagged not found, and the current file, which would otherwise
		// be merged into itself and deleted.
		if (fileName.length() <= 0 || isMarkedNotFound(this, fileName) || fileName.equals(currentFileName)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		// This flag sends the loader's result to the merge branches of AudioCacheLoaderReceiver.
		// loadingFileName is not set, so a merge neither blocks nor is blocked by a normal load.
		intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
	}

	/**
	 * The item setters and getters below pass straight to currentCache. Setters do nothing once
	 * onDestroy has cleared the map, and getters return empty defaults then.
	 */
	public final void setItemStatus(String fromUri, CacheState value)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(fromUri, value);
		}
	}

	public final void setItemCached(String fromUri, boolean cached)
	{
		if (currentCache != null)
		{
			currentCache.setCached(fromUri, cached);
		}
	}

	public final void setItemSize(String fromUri, int value)
	{
		if (currentCache != null)
		{
			currentCache.setSize(fromUri, value);
		}
	}

	public final void setItemSizeAndStatus(String fromUri, int size, CacheState status)
	{
		if (currentCache != null)
		{
			currentCache.setSizeAndStatus(fromUri, size, status);
		}
	}

	/**
	 * With no map, returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(final String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(final String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.hasItem(fromUri);
		}
		return false;
	}

	public final boolean isItemCached(final String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.isCached(fromUri);
		}
		return false;
	}

	/**
	 * Empty string with no map, so callers can check length without a null test.
	 */
	public final String getItemPath(final String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.getPath(fromUri);
		}
		return "";
	}

	public final String getItemDirectory(final String fromUri)
	{
		if (currentCache != null)
		{
			return currentCache.getItemDirectory(fromUri);
		}
		return "";
	}

	public final String getCacheDirectory()
	{
		if (currentCache != null)
		{
			return currentCache.getDirectory();
		}
		return "";
	}

	/**
	 * The path of the file with the given name in the cache directory, as CacheItem.filename
	 * names it.
	 */
	public final String getCachePath(final String fileName)
	{
		return new File(getCacheDirectory(), fileName).getPath();
	}

	/**
	 * Sent by the downloader and updater receivers when a file finishes; carries the source URI
	 * and the destination path.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by download() when the requested file is already on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change at 1000, then a save started at 900 and confirmed, gives lastSaveTime 900,
	 * which is less than 1000, so this stays true. A save started at 1100 would clear it.
	 */
	private boolean hasChangesSinceSave()
	{
		//	some cache item has changed
		return lastChangeTime > lastSaveTime;
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty EXTRA_FILE and no message. It is used when the downloader gave
	 * no message and for failed loads and saves.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error tied to one URI, carrying a readable message in EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Each bind gets a new binder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first, because the receiver registrations below and every broadcast depend on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. Low importance, with no lights or
		// vibration and hidden on the lock screen, keeps progress updates quiet. The id
		// "audio_cache" must match the one in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the map only when it is null or the EMPTY instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

		// Attached here rather than in the initializer because statusCallback is declared below
		// currentCache, so it would still be null when the initializer runs.
		currentCache.statusListener = statusCallback;

		// Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
		// these receivers; the filter lists the downloader's five result actions.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvenix.lbrfcse.app035.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fenvenix.lbrfcse.app035.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fenvenix.lbrfcse.app035.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any save marker, so the first startSave is not blocked.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvenix.lbrfcse.app035.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.fenvenix.lbrfcse.app035.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.fenvenix.lbrfcse.app035.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fenvenix.lbrfcse.app035.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Clears any load marker, so the first startLoad is not blocked.
				loadingFileName = "";
			}
		}

		// Hears the results of the background updates that FileDownloaderReceiver starts for
		// downloads belonging to a non-current cache file.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvenix.lbrfcse.app035.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.fenvenix.lbrfcse.app035.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.fenvenix.lbrfcse.app035.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * intent and its action must be non-null. START_NOT_STICKY: the system does not restart the
	 * service after killing it. For save and load, an empty file name falls back to the current
	 * file name.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// If both the extra and currentFileName are empty, fileName stays empty and startSave
			// returns without saving.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}

			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasChangesSinceSave())
			{
				saveCurrentTo(fileName);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Same fallback as for saves; an empty result makes startLoad return at once.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}

			startLoad(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			// The overwrite flag travels as an extra, so started intents can force a fresh
			// download.
			download(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else if (action.equals(ACTION_DELETE))
		{
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind again, when clients bind
	 * later.
	 */
	@Override
	public boolean onUnbind(final Intent intent)
	{
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers come off first, so results that arrive after destruction no longer touch this
		// instance.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs while currentCache is still set; moving it below the null assignment would save
		// nothing.
		saveIfChanged();

		// Listeners are cleared on the current map and on every registered one, because the static
		// registry keeps those maps alive after the service is gone and they would otherwise call
		// back into it.
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.evictionListener = null;
		}
		if (cachesByName != null)
		{
			for (AudioCacheMap cache : cachesByName.values())
			{
				cache.statusListener = null;
				cache.evictionListener = null;
			}
		}
		currentCache = null;

		super.onDestroy();
	}

	/**
	 * Built once and reused, so text and progress set on one notification carry over to the next.
	 * download() sets the text back to empty before each start.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves the current map under its own name when a change is newer than the last confirmed
	 * save.
	 */
	private void saveIfChanged() {
		if (hasChangesSinceSave())
		{
			// The returned time is not used.
			System.currentTimeMillis();
			saveCurrentTo(currentFileName);
		}
	}

	/**
	 * ArraySet keeps one entry per URI, so adding a URI twice still leaves a single entry to
	 * remove later.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Optional second listener; when set, statusCallback forwards each change to it after
	 * broadcasting.
	 */
	private AudioCache.StatusListener statusListener;

	/**
	 * Stamps lastChangeTime, then broadcasts STATUS_CHANGE with the state's enum name and the URI.
	 * This stamp is what makes hasChangesSinceSave true after item edits.
	 */
	private AudioCache.StatusListener statusCallback = (key, status) -> {
		lastChangeTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
	};

	/**
	 * Makes newFileName current. An unregistered name gets a fresh map, empty or holding the
	 * outgoing entries when merging, which is registered and then loaded in the background. The
	 * LOADED broadcast later calls this again with merging on. With mergeWithCurrent, the entries
	 * of the outgoing map are merged into the incoming one.
	 * Listeners are reattached because a registered map may carry none or another service's.
	 * currentFileName changes last, so the calls above still see the old file name.
	 */
	private void switchCurrent(String newFileName, boolean mergeWithCurrent)
	{
		AudioCacheMap newCache = getCache(newFileName);
		if (newCache == null)
		{
			AudioCacheMap oldCache = currentCache;
			currentCache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
			// Merging reads the outgoing map before it is replaced, so the new map starts with its
			// entries.
			if (mergeWithCurrent) currentCache.mergeFrom(oldCache);
			currentCache.statusListener = statusCallback;
			putCache(newFileName, currentCache);
			// The LOADED broadcast for this name later calls switchCurrent with merging on, which
			// merges the entries into whatever map is registered under the name at that point.
			startLoad(newFileName);
		}
		else
		{
			newCache.evictionListener = evictionListener;
			newCache.statusListener = statusCallback;
			// Skips merging a map into itself, which happens when the registry already holds the
			// current map under this name.
			if (mergeWithCurrent && currentCache != null && newCache != currentCache)
			{
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		currentFileName = newFileName;
	}

	/**
	 * Handles the downloader's five result actions. current is true when the broadcast's cache
	 * file is the current one. Events from other cache files still update the current map when it
	 * holds the URI; otherwise they are ignored, apart from the DOWNLOADED forwarding below.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			boolean current = fileName != null && fileName.equals(currentFileName);

			if ("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!(current || currentCache.hasItem(fromUri))) return;

				String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

				currentCache.setStatus(fromUri, CacheState.DOWNLOADING);
				// Downloads first seen here also become pending. activeDownloadCount is not raised
				// on this path, but the clamp at zero keeps a later decrement from going negative.
				addPendingDownload(fromUri);

				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
				broadcastManager.sendBroadcast(downloadingIntent);
			}

			if ("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) return;

				if (current || currentCache.hasItem(fromUri))
				{
					String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

					currentCache.setCached(fromUri, true);
					currentCache.setStatus(fromUri, CacheState.DOWNLOADED);

					// Autoplay fires only after the entry is marked cached; a PendingIntent
					// cancelled by its creator throws CanceledException, which is ignored.
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null)
						{
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Taken before the URI leaves pendingDownloads, because after removal
					// isPending would return false.
					boolean pending = current || isPending(fromUri);

					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(fromUri, toPath);

					// Only pending or current-file downloads lower the count. For example, with
					// two downloads running the count goes from 2 to 1 and the notification stays.
					// At 1 to 0 the map is saved if changed and stopForeground(true) removes the
					// notification.
					if (pending)
					{
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}

				// A result for a non-current cache file is forwarded to AudioCacheUpdater with the
				// original extras plus the file name, key and path, so that file records the
				// download. This runs even when the current map was updated above.
				if (!current)
				{
					// update background cache
					String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					// Returns when the file name, URI or path is missing; nothing is forwarded
					// then.
					if (fileName == null || fileName.length() <= 0
							|| fromUri == null || fromUri.length() <= 0
							|| path == null || path.length() <= 0) return;
					{
						Intent updateIntent = new Intent("com.fenvenix.lbrfcse.app035.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
						{
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
						updateIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
						updateIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}

				return;
			}

			// Shows progress only for downloads the current map knows about.
			if ("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!(current || currentCache.hasItem(fromUri))) return;

				long progress = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
				long max = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
				String downloadTo = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				if (downloadTo == null)
				{
					downloadTo = "";
				}
				else
				{
					// Keeps the part after the last slash for the notification text; for example
					// "dir/sub/track.mp3" becomes "track.mp3". A backslash is tried only when no
					// slash is present.
					int pos = downloadTo.lastIndexOf('/');
					if (pos < 0)
					{
						pos = downloadTo.lastIndexOf('\\');
					}
					if (pos >= 0)
					{
						downloadTo = downloadTo.substring(pos + 1);
					}
				}

				// Byte counts are narrowed to int for setProgress, and the same id as the
				// foreground notification updates it in place.
				notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder()
						.setContentText(downloadTo)
						.setProgress((int)max, (int)progress, false).build());

				return;
			}

			if ("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!(current || currentCache.hasItem(fromUri))) return;

				// The state changes here, after the downloader confirms, rather than in
				// cancelDownload.
				currentCache.setStatus(fromUri, CacheState.CANCELLED);

				// Computed before the removal below, for the same reason as in the DOWNLOADED
				// branch.
				boolean pending = current || isPending(fromUri);

				if (pending)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}

				return;
			}

			if ("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!(current || currentCache.hasItem(fromUri))) return;

				currentCache.setStatus(fromUri, CacheState.ERROR);

				String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				// A message from the downloader goes out tied to the URI; without one, the generic
				// error is sent.
				if (message != null && message.length() > 0)
				{
					Intent errorIntent = new Intent();
					errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
					errorIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
					broadcastManager.sendBroadcast(errorIntent);
				}
				else
				{
					broadcastError();
				}

				// Pending bookkeeping matches CANCELLED: remove the URI, lower the count, and save
				// and leave the foreground at zero.
				boolean pending = current || isPending(fromUri);

				if (pending)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}

				return;
			}
		}
	}

	/**
	 * Reacts to the saver's results. Each outcome for the save in flight clears savingFileName and
	 * then starts any deferred load, so a load never begins while that save is still running.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvenix.lbrfcse.app035.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Only the result for the save in progress is accepted; results for other file
				// names are dropped. lastSaveTime moves only on a confirmed save, so a save still
				// in flight keeps hasChangesSinceSave true, and only to the save's start, so a
				// change made while it ran stays unsaved.
				if (fileName == null || !fileName.equals(savingFileName)) return;
				lastSaveTime = saveStartTime;

				Intent resultIntent = new Intent();
				resultIntent.setAction(AudioCacheService.BROADCAST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(resultIntent);

				// Cleared before startLoad, which itself does not check savingFileName.
				savingFileName = "";

				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					startLoad(pendingLoadFileName);
					pendingLoadFileName = "";
				}

				return;
			}

			// A cancelled save leaves lastSaveTime alone, so the changes still count as unsaved
			// and the next saveIfChanged tries again.
			if ("com.fenvenix.lbrfcse.app035.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastCancelled(fileName);
				savingFileName = "";

				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					startLoad(pendingLoadFileName);
					pendingLoadFileName = "";
				}

				return;
			}

			// A failed save also leaves lastSaveTime alone, with the same effect as a cancel.
			if ("com.fenvenix.lbrfcse.app035.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastError();
				savingFileName = "";

				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					startLoad(pendingLoadFileName);
					pendingLoadFileName = "";
				}

			}
		}
	}


	/**
	 * Reacts to the loader's results. Merge loads and normal loads are told apart by the
	 * MERGE_AND_DELETE extra echoed back on each broadcast.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvenix.lbrfcse.app035.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete)
					{
						// Merge branch: the loaded map takes in the current entries and becomes
						// current under the unchanged currentFileName. The source file is then deleted
						// and marked not found so mergeCache never loads it again. Its registry
						// entry is dropped. lastChangeTime is raised so the next saveIfChanged
						// writes the merged result.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							AudioCacheMap cache = getCache(fileName);
							// If no map is registered under the loaded name, the merge result is
							// dropped and nothing else changes.
							if (cache != null)
							{
								if (cache != null)
								{
									cache.evictionListener = evictionListener;
									cache.statusListener = statusCallback;
									// Skipped when the loaded map already is the current one,
									// which would otherwise merge into itself.
									if (cache != currentCache && currentCache != null)
									{
										cache.mergeFrom(currentCache);
									}
									currentCache = cache;
									// Re-registered under the current name, so later saves write
									// the merged map to the current file.
									putCache(currentFileName, currentCache);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete outcome is not checked.
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {
											// do nothing
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cachesByName != null)
								{
									cachesByName.remove(fileName);
								}

								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded(fileName);

								return;
							}
						}
					}
					else if (fileName.equals(currentFileName))
					{
						// switchCurrent takes the map registered under this name now and merges
						// the current entries into it when it is a different map. lastChangeTime
						// is then raised so the merged result gets saved.
						switchCurrent(fileName, true);
						if (fileName.equals(pendingLoadFileName))
						{
							pendingLoadFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
					else if (fileName.equals(loadingFileName))
					{
						// The loaded file is no longer current, so only the in-flight marker is
						// cleared and currentCache is left as it is.
						loadingFileName = "";
					}
				}
				return;
			}

			if ("com.fenvenix.lbrfcse.app035.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Only the load in flight is reported; a cancel for any other name is dropped.
				if (fileName == null || !fileName.equals(loadingFileName)) return;
				broadcastCancelled(fileName);
				loadingFileName = "";

				return;
			}

			if ("com.fenvenix.lbrfcse.app035.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete)
				{
					// A missing merge source is flagged, so mergeCache skips it from now on.
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName))
				{
					// For a normal load, the fresh map that switchCurrent registered stays
					// current, and listeners get a generic error.
					broadcastError();
					loadingFileName = "";
				}
				return;
			}

			if ("com.fenvenix.lbrfcse.app035.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
				// Merge-load errors are dropped without flagging the file, so a later mergeCache
				// call tries it again.
				if (mergeAndDelete) return;
				if (fileName == null || !fileName.equals(loadingFileName)) return;
				broadcastError();
				loadingFileName = "";
			}
		}
	}

	/**
	 * Hears results of the background updates started for non-current cache files. On SAVED,
	 * autoplay fires and a DOWNLOADED broadcast goes out whether or not the key is pending; a
	 * pending key also lowers the foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvenix.lbrfcse.app035.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key == null || key.length() <= 0) return;

				String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

				boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
				if (autoplay)
				{
					PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
					if (pendingIntent != null)
					{
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {

						}
					}
				}

				// A key finished while its own cache file was current may already have left
				// pendingDownloads, and then it takes the else branch without touching the count.
				boolean pending = isPending(key);
				if (pending)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(key, path);

					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(key, path);
				}

				return;
			}

			boolean pending;

			// CANCELLED and ERROR do nothing for keys that are not pending, and neither sends a
			// broadcast to listeners; they only clear the pending entry and lower the count.
			if ("com.fenvenix.lbrfcse.app035.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key == null || key.length() <= 0) return;
				pending = isPending(key);
				if (!pending) return;

				if (pendingDownloads != null)
				{
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
					{
						pendingDownloads = null;
					}
				}
	
				activeDownloadCount--;
				if (activeDownloadCount <= 0)
				{
					activeDownloadCount = 0;
					saveIfChanged();

					stopForeground(true);
				}

				return;
			}

			if ("com.fenvenix.lbrfcse.app035.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key == null || key.length() <= 0) return;
				pending = isPending(key);
				if (!pending) return;

				if (pendingDownloads != null)
				{
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
					{
						pendingDownloads = null;
					}
				}

				activeDownloadCount--;
				if (activeDownloadCount <= 0)
				{
					activeDownloadCount = 0;
					saveIfChanged();

					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Null-safe on both the set and the URI; false whenever no downloads are pending.
	 */
	final boolean isPending(final String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

}
