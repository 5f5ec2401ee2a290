/*
 * An IntentService that loads a playlist from a file, rebuilds the loaded playlist from
 * string-array resources, and saves it, handling one request at a time on its worker thread. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through readStatus and the is... helpers, and it reports outcomes
 * as local broadcasts. The current playlist sits in a static field: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it, so they need an earlier successful load or setLoadedPlaylist.
 * CANCEL is acted on at once in onStartCommand, setting flags the worker checks after each stage.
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

public class Audio26537_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the last status under the key "STATUS", shared by updateStatus and
     * readStatus.
     */
    private static final String PREFS_NAME = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager";

    /**
     * Request actions dispatched in onHandleIntent; these and the broadcast actions below all
     * begin with the string returned by getActionPrefix.
     */
    private static final String LOAD = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String PLAYLIST_LOADED = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for requests and broadcasts; they lack the Audio26537 segment, so getActionPrefix
     * does not match them.
     */
    private static final String FILENAME = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the read or write in progress so onStartCommand and onDestroy, on the main thread, can
     * mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Mirrors the last value persisted by updateStatus; broadcasts copy it into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The builder of the expansion in progress, kept so a cancel can reach it from the main
     * thread.
     */
    private volatile Playlist.Builder expander;
    /**
     * Set by a CANCEL on the main thread and read by the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance; getLoadedPlaylist and setLoadedPlaylist expose
     * it to other classes.
     */
    private static Playlist loadedPlaylist;

    public Audio26537_PlaylistManager() {
        super("Audio26537_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist; an intent without this extra
     * would get a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null,
                context, Audio26537_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Reads the file and returns its playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled read returns null with the status unchanged. It does not set
     * loadedPlaylist; onHandleIntent does that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before the read, so the age is measured from when this load started.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // Returns null; a cancel leaves the status set by the caller in place, a failed read
                // sets ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before
                    // now is stale; a stamp later than now gives a negative age, which is stale
                    // too.
                    long ageMilliSecs = now - playlistFile.timestamp;
                    if (maxAgeMilliSecs > 0
                            && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist; // Stale
                    }
                    playlist = playlistFile.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);  // Fresh
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, which it extends, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                updateStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so any context can check it; returns
     * UNKNOWN if no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on without going through
     * LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
     * otherwise the status moves from SAVING to SAVED with PLAYLIST_SAVED, or to ERROR_SAVING if
     * the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Stored in the field so a CANCEL can reach it, though onDestroy leaves it alone while the
        // status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent, and every broadcast below uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write under way is left to finish when the service is destroyed, while a read is
        // marked cancelled; a running expansion is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null
                    && (playlistFile.isStarted() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMilliSecs =
                        intent.getLongExtra(
                                MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if (filename == null
                        || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loadPlaylist returns, so a CANCEL that arrived during the read
                // replaces LOADING with CANCELLED_LOADING.
                if (cancelled
                        || (playlistFile != null
                        && playlistFile.isCancelled())
                        || (expander != null
                        && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist get
                        // this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached with a null playlist and no cancel, so the STATUS extra carries STALE,
                // NOT_FOUND or ERROR_LOADING from loadPlaylist.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS, status.name());
                broadcastIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // Expand.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Callers must supply all four resource ids; the default 0 names no resource for
                // getStringArray.
                int trackFilenamesResId =
                        intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // A null filename passes this test, since "".equals(null) is false, and
                // savePlaylist then turns it into ERROR_SAVING.
                boolean saveAfterExpanding = (
                        !"".equals(filename)
                                ? intent.getBooleanExtra(
                                SAVE_AFTER_EXPANDING, false)
                                : false);
                String[] tracks = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypeStrings = null;
                Playlist expandedPlaylist = null;
                // A CANCEL handled earlier stops the expansion before any resource is read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (playlist != null
                            && resources != null) {
                        // Kept in the field so onStartCommand or onDestroy can cancel it
                        // mid-build; the new playlist keeps the source's id, name, title, artist,
                        // album and default track type.
                        expander = new Playlist.Builder(this, playlist.id, playlist.name);
                        if (expander != null) {
                            tracks = resources.getStringArray(trackFilenamesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypeStrings = resources.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.defaultTrackType = playlist.defaultTrackType;
                            expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }
                // A cancel during the build wins even if build returned a playlist.
                if (expander != null
                        && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // In order: status EXPANDED, AudioService told, loadedPlaylist replaced,
                    // PLAYLIST_EXPANDED sent, then an optional save that moves the status on to
                    // SAVING and SAVED or ERROR_SAVING.
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Save.
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
                return;
            }
            // A CANCEL still reaches here because onStartCommand passes it to super, which queues
            // it; its work was already done on arrival.
            if (CANCEL.equals(action)) {
                // Handled in onStartCommand.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void updateStatus(final PlaylistStatus status) {
        // Field and preferences are updated together so broadcasts and pollers agree.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(final String key, final PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the next step begins.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers run updateStatus first; filename and id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last value written, even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
