/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL requests take effect in onStartCommand before they are queued. Each step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, so static helpers
 * such as isExpanding can query progress from any ContextWrapper without a service instance.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * successful load or expansion replaces the static currentPlaylist, which EXPAND and SAVE requests
 * read, so those need currentPlaylist set first by a load, an expansion or setCurrentPlaylist.
 */
package com.fenvenix.lbrfcse.app035;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio26530_PlaylistManager extends IntentService {
	/**
	 * Prefix of every action and broadcast name below; extra keys use EXTRA_PREFIX instead.
	 */
	public static String getActionPrefix() { return "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager."; }
	
	private final static String EXTRA_PREFIX = "com.fenvenix.lbrfcse.app035.PlaylistManager.";
	
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Private preferences file holding only the STATUS key, written by persistStatus and read by
	 * readStatus.
	 */
	private final static String PREFS_NAME = "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager";
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String STATUS = "STATUS";
	
	/**
	 * Set on the main thread by a CANCEL intent in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Field copy of the last status set, read on the main thread by onDestroy and put into
	 * broadcasts by the send methods.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * File object of the current load or save, kept so onStartCommand and onDestroy can mark it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Builder of the current expansion, kept so a cancel can reach it from the main thread.
	 */
	private volatile Playlist.Builder expander;
	
	/**
	 * Static, so it outlives each service instance; replaced when a load or expansion is broadcast
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio26530_PlaylistManager() {
		super("Audio26530_PlaylistManager");
	}
	
	/**
	 * Passing 0 as the max age turns off the staleness test in loadPlaylist, whereas a LOAD intent
	 * without the extra gets a one-day limit.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio26530_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // don't do an Age check
		return serviceIntent;
	}
	
	/**
	 * @param filename  {String}
	 * @return  the new Playlist, built from the specified <tt>filename</tt>.
	 * The Playlist will be null if the file could not be found or read, or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// Taken before the read, so age counts from when loading began rather than from
				// after the file was parsed.
				final long checkpoint = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled read leaves the status unchanged and returns null; a failed one sets
				// ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = checkpoint - playlistFile.timestamp;
					// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before checkpoint
					// give an age over the limit, so the status becomes STALE and null is
					// returned; a future timestamp gives a negative age and is also STALE. A limit
					// of 0 or less skips the test.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist at once; currentPlaylist is set only
						// later, in sendPlaylistLoaded, and not at all if the request was
						// cancelled meanwhile.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * These checks read the persisted value, not the field, so they reflect the last status any
	 * instance wrote.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus value = readStatus(contextWrapper);
		return ((value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus value = readStatus(contextWrapper);
		return ((value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * @param {String} filename  the fullname of the playlist file to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast without a playlist id.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		// Set here as well as in onHandleIntent because savePlaylist is also reached from EXPAND.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}

	/**
	 * IntentService on-create handler.
	 */
	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService on-destroy handler.
	 */
	@Override
	public void onDestroy () {
		// Only a load that is still running or pending is marked cancelled; the playlist file is left
		// alone while the status is SAVING.
		if ((status != PlaylistStatus.SAVING) &&
			((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isStarted()))) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// An expansion still running or pending when the service is destroyed is told to cancel.
		if ((expander != null) &&
			(expander.isRunning() || expander.isStarted())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(STATUS))) {
			// The stored text must be a PlaylistStatus constant name, since valueOf throws
			// IllegalArgumentException on any other; a missing key yields UNKNOWN.
			value = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	/**
	 * Intent-handler called when startService() is called on the Audio26530_PlaylistManager.  In this app,
	 * startService() may be passed either a LOAD Intent, a CANCEL Intent, an EXPAND Intent, or a SAVE
	 * Intent.  The Actions controlling these Intents are defined near the top of this Class in the ACTION_LOAD,
	 * ACTION_CANCEL, ACTION_EXPAND, and ACTION_SAVE constants respectively.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so even a rejected request first replaces
				// the previous status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one day, 86400000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can arrive mid-load, so the flag, the file state and the expander
					// are all checked; a cancelled load reports CANCELLED_LOADING even if a
					// playlist was read.
					if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						if (playlist != null) {
							sendPlaylistLoaded(filename, playlist);
						} else {
							// Reached for STALE, NOT_FOUND or ERROR_LOADING; the broadcast
							// includes the status name so receivers can tell these apart.
							sendPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Resources resources = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// Each of the four ids must name a string array resource; a missing extra
					// reads as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the SAVE_AFTER_EXPANDING flag and a filename other than the empty
					// string; a null filename passes this test and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the builder was created ends the request here,
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.Builder(this, playlist.id, playlist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original's id, name, author,
								// version, description and language; only the tracks come from the
								// resource arrays.
								expander.author = playlist.author;
								expander.version = playlist.version;
								expander.description = playlist.description;
								expander.language = playlist.language;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder's cancelled state is checked first, so a cancel during addTracks
					// or build wins over any result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// sendPlaylistExpanded then replaces currentPlaylist, so later SAVE
						// requests write the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						sendPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							// When this save succeeds the final status is SAVED rather than
							// EXPANDED.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Called when startService() is called on the PlaylistManager.
	 * A CANCEL Intent cancels any running load or expansion and stops the Service.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService queues intents for one worker thread, so handling CANCEL here, on the
			// main thread, lets it reach the load or expansion already running instead of waiting
			// behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then cancels any playlist file or expander still pending.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing more.
		return super.onStartCommand(intent, flags, startId);
	}

	private LocalBroadcastManager broadcastManager;
	
	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name, telling receivers why no playlist came back.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendPlaylistExpanded(Playlist playlist) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Error broadcasts always carry the status name; filename and playlist id are added only
		// when not null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
