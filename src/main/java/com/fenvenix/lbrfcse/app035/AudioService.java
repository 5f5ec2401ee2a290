package com.fenvenix.lbrfcse.app035;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer: assets relative to the
 * playlist folder, files already in the shared audio cache, and everything else (remote files and
 * live streams) by URL. It answers its own play, pause, stop, next and previous actions and
 * reports its state as local broadcasts. Everything runs on the main thread except the static
 * playlist hooks, which the playlist managers call from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PACKAGE = "com.fenvenix.lbrfcse.app035";

    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /** The manager broadcasts that end a LOAD: the playlist came, or it will not come. */
    private static final String MANAGER_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String MANAGER_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String MANAGER_ERROR = "broadcast.ERROR";

    /** The cache every screen selects as its shared one. */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * The playlist a manager loaded last, or expanded that one into. A play request waiting for its
     * playlist takes it when the manager's PLAYLIST_LOADED broadcast follows.
     */
    private static volatile Playlist loadedPlaylist;

    /** Set by the screens with every playlist and play request; sent back with STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;
    private State state = State.STOPPED;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoResume = true;
    private int startPosition;

    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * A manager loaded a playlist (on its worker thread, before it decides whether the load counts
     * as cancelled).
     */
    public static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A manager expanded a playlist into the given one, with the same id, so it replaces a loaded
     * copy of that playlist.
     */
    public static synchronized void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && playlist.id.equals(loaded.id)) {
            loadedPlaylist = playlist;
        }
    }

    /**
     * The path of the shared cache's file for uri when it is downloaded and still there, else
     * null.
     */
    static String getCachedFilePath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILENAME);
        if (cache == null || !cache.isCached(uri)) return null;
        String path = cache.getPath(uri);
        return new File(path).exists() ? path : null;
    }

    /** The start of this service's action strings; each subclass answers its own. */
    protected String getActionPrefix() {
        return PACKAGE + ".audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A finished download asks for a track of a playlist this service may not hold: the
            // playlist is loaded first and the track played once it has arrived.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(1);
        } else if (getPreviousAction().equals(action)) {
            skip(-1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterPlaylistReceiver();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track playing now goes on; next, previous and the end of the track follow the new
     * playlist, and its repeat mode becomes the service's.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    /**
     * With auto-resume on, a play request for the playlist's current track starts at the
     * playlist's playbackPosition.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /** Tracks always play in order; this is the playlist's own setting. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** True while the current track comes from the network rather than an asset or the cache. */
    public boolean isStreaming() {
        return state != State.STOPPED && streaming;
    }

    /** Play position of the current track in ms; -1 when no track is playing or paused. */
    public int getPosition() {
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    /** Where the current track would resume, in ms: 0 when nothing is playing or paused. */
    public int getPlaybackPosition() {
        return Math.max(getPosition(), 0);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The current track's title, or its URI when it has none; the no_track text without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) return getString(R.string.no_track);
        if (currentItem.title.length() > 0) return currentItem.title;
        return currentItem.uri;
    }

    /** Moves the current track back to its start; a playing track keeps playing. */
    public void resetPosition() {
        startPosition = 0;
        if (state == State.PLAYING || state == State.PAUSED) {
            player.seekTo(0);
        }
        broadcastPosition(0);
    }

    private void requestPlaylist(String playlistId, String managerPrefix, PendingIntent loadIntent, int index) {
        unregisterPlaylistReceiver();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String loadedAction = managerPrefix + MANAGER_PLAYLIST_LOADED;
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(managerPrefix + MANAGER_PLAYLIST_NOT_LOADED);
        filter.addAction(managerPrefix + MANAGER_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistLoadReceiver(loadedAction);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterPlaylistReceiver();
        }
    }

    private void unregisterPlaylistReceiver() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Ends a playlist request: plays the waiting track when the playlist came, and gives the
     * request up when the load failed.
     */
    private class PlaylistLoadReceiver extends BroadcastReceiver {
        private final String loadedAction;

        PlaylistLoadReceiver(String loadedAction) {
            this.loadedAction = loadedAction;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loaded = loadedPlaylist;
            boolean arrived = loadedAction.equals(intent.getAction());
            // Another playlist loaded by the same manager: keep waiting.
            if (arrived && (loaded == null || !pendingPlaylistId.equals(loaded.id))) return;
            unregisterPlaylistReceiver();
            if (arrived) {
                setPlaylist(loaded);
                play(pendingTrackIndex);
            } else if (state == State.STOPPED) {
                stopSelf();
            }
        }
    }

    /**
     * Plays the track at index; a missing or invalid index means the playlist's current track, or
     * the first. The track already playing goes on, and a paused one resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        int currentIndex = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(currentIndex) ? currentIndex : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (state != State.STOPPED && AudioItem.areSame(item, currentItem)) {
            if (state == State.PAUSED) {
                player.start();
                setState(State.PLAYING);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(item, autoResume && index == currentIndex ? playlist.playbackPosition : 0);
    }

    private void pause() {
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.STOPPED);
        broadcastTrackChanged();
        stopSelf();
    }

    /**
     * Moves by step tracks (1 next, -1 previous, 0 the same again) and plays that track. Under
     * "repeat all" the ends of the list wrap; otherwise a move past them does nothing and returns
     * false.
     */
    private boolean skip(int step) {
        if (playlist == null || playlist.size() == 0) return false;
        int index = Math.max(playlist.getCurrentIndex(), 0) + step;
        if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            index = (index + playlist.size()) % playlist.size();
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startTrack(playlist.getItem(index), 0);
            return true;
        }
        return false;
    }

    private void startTrack(AudioItem item, int position) {
        releasePlayer();
        currentItem = item;
        startPosition = position;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = item.isAsset() ? null : getCachedFilePath(item.uri);
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(State.PREPARING);
        broadcastTrackChanged();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            broadcastPosition(startPosition);
        }
        mp.start();
        setState(State.PLAYING);
    }

    /** At the end of a track: the same one again under "repeat one", else the next one, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!skip(repeatMode == Playlist.RepeatMode.ONE_TRACK ? 0 : 1)) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** The current track cannot be played: stop and tell the screens why. */
    private void fail() {
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
