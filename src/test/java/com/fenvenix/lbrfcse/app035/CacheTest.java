/*
 * Drives the audio cache service and the screens that use it under Robolectric, with each download
 * served by the local HttpServer that setUp gets from TestApp. setUp clears the registered shared
 * cache map, reports a connected Wi-Fi network and records the cache, downloader and player
 * broadcasts in events. The tests then start work through a screen's context menu or the service's
 * DOWNLOAD intent, and wait on the recorded broadcasts or on the service's item state. The helpers
 * event, statuses, errorMessage and lastPlayerState read those broadcasts in arrival order.
 * tearDown closes the screen, the service and the server, so the next test starts without them.
 */
package com.fenvenix.lbrfcse.app035;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import com.fenvenix.lbrfcse.app035.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio cache jobs: download, download and play, cancel and delete from a screen's context
 * menu, download errors, saving and loading the cache map, merging a screen's old cache file, and
 * the screens' sync of the cache records with the files; all against a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Name of the cache map the screens share; putCache and getCache key on it, and its save and
     * load broadcasts carry it as the name that event matches.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Action prefix of the downloader's broadcasts; only its PROGRESS action is listened for.
     */
    private static final String FD = "com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.";
    /**
     * Player state broadcast; lastPlayerState reads its STATE extra.
     */
    private static final String STATE_CHANGED = "com.fenvenix.lbrfcse.app035.broadcast.STATE_CHANGED";
    /**
     * 1,048,576 bytes, used to size served bodies.
     */
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the recorder receives, in arrival order; event, statuses and lastPlayerState
     * scan it.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /**
     * Accept header of each request to a serveAudio path. A copy-on-write list, because the
     * server's threads add to it while the test thread reads it.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Set by start; tearDown runs it through pause, stop and destroy.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        // Registered maps outlive a test like they outlive a service; a new process has none.
        AudioCacheService.putCache(SHARED, null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every test sees a connected Wi-Fi network as the active one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        IntentFilter filter = new IntentFilter();
        // Only these actions reach the recorder, so event can find nothing for any other action.
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_STATUS_CHANGE, FD + "PROGRESS", STATE_CHANGED}) {
            filter.addAction(action);
        }
        // IntentFilter requires each category of a broadcast to be in the filter, so naming the
        // default category lets broadcasts that carry it match. Broadcasts with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Starts with an empty route table; each test adds its paths through serveAudio, serve or
        // createContext.
        server = TestApp.serve(new String[0][]);
    }

    @After
    public void tearDown() {
        // Unregistered first, so broadcasts sent while the screen and service shut down are not
        // recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (TestApp.cacheService != null) {
            // The static reference is cleared, so no later test sees this destroyed instance.
            TestApp.cacheService.onDestroy();
            TestApp.cacheService = null;
        }
        // A delay of 0 seconds: the server stops without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void downloadFromMenuCachesTrackWithProgress() throws Exception {
        // 2 * 1,048,576 + 100 = 2,097,252 bytes, large enough for the PROGRESS broadcast checked
        // below.
        byte[] body = audio(2 * MIB + 100);
        String uri = serveAudio("/song.mp3", body);
        Activity activity = start(Audio26530.class, "Audio26530/playlist_2", uri);

        choose(activity, 12, 0);

        // The download runs off the test thread, so the test waits for its DOWNLOADED broadcast
        // before reading the service's state.
        assertTrue(TestApp.await(() -> event(AudioCacheService.BROADCAST_DOWNLOADED, uri) != null));
        AudioCacheService cache = TestApp.cacheService;
        String path = cache.getItemPath(uri);
        assertTrue(cache.isItemCached(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, event(AudioCacheService.BROADCAST_DOWNLOADED, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The cached file must hold exactly the served bytes.
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        Intent progress = event(FD + "PROGRESS", uri);
        assertNotNull(progress);
        // The progress broadcast's total equals the length the server announced.
        assertEquals(body.length, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        // Exactly one request reached the server, asking for audio of any subtype. A second fetch
        // would add a second entry.
        assertEquals(Collections.singletonList("audio/*"), accepts);
        // the "Downloading" notification goes once nothing is downloading any more
        assertTrue(shadowOf(cache).isForegroundStopped());
        // and a request for the track already in the cache raises none
        choose(activity, 12, 0);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFromMenuPlaysCachedTrack() throws Exception {
        String first = serveAudio("/first.mp3", audio(100));
        String second = serveAudio("/second.mp3", audio(200));
        Activity activity = start(Audio26537.class, "Audio26537/playlist_1", first, second);

        choose(activity, 11, 1);
        // only the cached file of the second track can be played
        String path = TestApp.cacheService.getItemPath(second);
        // The shadow player plays only a data source it has media info for: here 60,000 ms long,
        // with no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // The play state is the STATE extra of the last STATE_CHANGED broadcast.
        assertTrue(TestApp.await(() -> "PLAYING".equals(lastPlayerState())));
        assertTrue(TestApp.cacheService.isItemCached(second));
        // 200 bytes, the size served at second.mp3.
        assertEquals(200, new File(path).length());
    }

    @Test
    public void cancelFromMenuStopsRunningDownloadAndLeavesNoFile() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Shorter than one progress step: the first part of the body, then the rest once the test lets it go.
        byte[] chunk = audio(200 * 1024);
        // Announces 3 × 204,800 = 614,400 bytes but writes one chunk, signals sent, then blocks on
        // release for up to ten seconds before writing the other two.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3L * chunk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(chunk);
                out.flush();
                sent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(chunk);
                out.write(chunk);
            } catch (IOException | InterruptedException e) {
                // the client has gone
            }
        });
        String uri = url("/slow.mp3");
        Activity activity = start(Audio26535.class, "Audio26535/playlist_0", uri);
        choose(activity, 12, 0);
        // Once sent reaches zero, the first chunk has gone out and the download is under way when
        // the cancel is chosen.
        assertTrue(TestApp.await(() -> sent.getCount() == 0));
        // The directory of the item's path is kept, to check afterwards that it holds no file.
        File dir = new File(TestApp.cacheService.getItemPath(uri)).getParentFile();

        choose(activity, 13, 0);

        assertTrue(TestApp.await(() -> statuses(uri).contains("CANCELLED")));
        // Released only after CANCELLED is reported, so the remaining bytes arrive for a download
        // that is already cancelled.
        release.countDown();
        // Waits until the directory is empty, which means the partial file is gone.
        assertTrue(TestApp.await(() -> dir.list().length == 0));
        assertFalse(TestApp.cacheService.isItemCached(uri));
        assertFalse(statuses(uri).contains("DOWNLOADED"));
    }

    /** A cancel for a queued download, not the running one, is no download of its own: it reports no error. */
    @Test
    public void cancelOfQueuedDownloadReportsNoError() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body with no announced size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                sent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(audio(100));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String queued = serveAudio("/queued.mp3", audio(100));
        String last = serveAudio("/last.mp3", audio(100));
        // The slow track is at position 0, queued.mp3 at 1 and last.mp3 at 2.
        Activity activity = start(Audio26535.class, "Audio26535/playlist_0", url("/slow.mp3"), queued, last);
        choose(activity, 12, 0);
        // From here the first download is held open in the handler until release.
        assertTrue(TestApp.await(() -> sent.getCount() == 0));
        // Position 1 is chosen for download and then for the second menu group, and position 2 is
        // chosen for download, all while position 0 still runs.
        choose(activity, 12, 1);
        choose(activity, 13, 1);
        choose(activity, 12, 2);
        // the cancel reaches the downloader while the first download still runs
        TestApp.runStartedServices();
        release.countDown();

        // The DOWNLOADED broadcast of last.mp3 ends the wait.
        assertTrue(TestApp.await(() -> event(AudioCacheService.BROADCAST_DOWNLOADED, last) != null));
        // The cancelled URI must have neither an ERROR status nor an error broadcast.
        assertFalse(statuses(queued).contains("ERROR"));
        assertNull(event(AudioCacheService.BROADCAST_ERROR, queued));
    }

    @Test
    public void deleteFromMenuRemovesCachedFile() throws Exception {
        String uri = serveAudio("/song.mp3", audio(100));
        Activity activity = start(Audio26530.class, "Audio26530/playlist_2", uri);
        // Returns once the item is cached, so its path can be read.
        download(uri);
        String path = TestApp.cacheService.getItemPath(uri);
        assertTrue(new File(path).exists());

        choose(activity, 19, 0);

        assertTrue(TestApp.await(() -> event(AudioCacheService.BROADCAST_DELETED, uri) != null));
        // The deleted broadcast names the same path the file had.
        assertEquals(path, event(AudioCacheService.BROADCAST_DELETED, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(TestApp.cacheService.isItemCached(uri));
    }

    @Test
    public void refusedAnswersEndInErrorWithMessageAndNoFile() throws Exception {
        // Status 404, with a 9-byte body sent in full.
        String missing = serve("/missing.mp3", 404, "text/plain", 9, 9);
        // Status 200, but an HTML body of 40 bytes sent in full.
        String portal = serve("/portal.mp3", 200, "text/html; charset=utf-8", 40, 40);
        // Announces 1,000 bytes, sends 100, then drops the connection, so the body ends short.
        String truncated = serve("/short.mp3", 200, "audio/mpeg", 1000, 100);
        TestApp.bindServices();

        for (String uri : Arrays.asList(missing, portal, truncated)) {
            // All three are started through the service's DOWNLOAD intent before any wait.
            app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        }

        AudioCacheService cache = TestApp.cacheService;
        assertTrue(TestApp.await(() -> cache.getItem(missing).state == CacheState.ERROR
                && cache.getItem(portal).state == CacheState.ERROR && cache.getItem(truncated).state == CacheState.ERROR));
        // The messages carry the status code and the content type. The truncated download's
        // message is not checked.
        assertTrue(errorMessage(missing).contains("404"));
        assertTrue(errorMessage(portal).contains("text/html"));
        assertFalse(cache.isItemCached(missing) || cache.isItemCached(portal) || cache.isItemCached(truncated));
        // None of the three leaves a file in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void savedCacheLoadsBackAfterServiceRestart() throws Exception {
        String uri = serveAudio("/song.mp3", audio(100));
        TestApp.bindServices();
        // Selected before the download, so the item lands in the map named SHARED.
        TestApp.cacheService.selectCache(SHARED);
        download(uri);
        String path = TestApp.cacheService.getItemPath(uri);
        // the finished download saves the cache
        assertTrue(TestApp.await(() -> event(AudioCacheService.BROADCAST_SAVED, SHARED) != null));

        TestApp.cacheService.onDestroy();
        // With the service destroyed and the registered map cleared, only the saved file remains,
        // so the next selectCache must load from it.
        AudioCacheService.putCache(SHARED, null);
        TestApp.bindServices();
        TestApp.cacheService.selectCache(SHARED);

        assertTrue(TestApp.await(() -> event(AudioCacheService.BROADCAST_LOADED, SHARED) != null));
        CacheItem item = TestApp.cacheService.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The path read back from the saved file is unchanged.
        assertEquals(path, TestApp.cacheService.getItemPath(uri));
    }

    @Test
    public void downloadBeforeCacheIsSelectedStaysInTheSelectedCache() throws Exception {
        String uri = serveAudio("/song.mp3", audio(100));
        TestApp.bindServices();
        download(uri);

        // The cache is selected only after the download is done, and the item must still count as
        // cached.
        TestApp.cacheService.selectCache(SHARED);

        assertTrue(TestApp.cacheService.isItemCached(uri));
    }

    @Test
    public void screenMergesItsOwnCacheFileIntoSharedOne() throws Exception {
        String uri = url("/old.mp3");
        NetworkState.init(app);
        // a cache file of the screen's own, as an earlier version wrote it, and its audio file
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        File audio = new File(old.getDirectory(), "old.mp3");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), audio(10));
        old.setPath(uri, audio.getPath());
        old.setCached(uri, true);
        old.setStatus(uri, CacheState.DOWNLOADED);
        // Saved under the screen's own file name rather than SHARED.
        old.save(app, "Audio26530_cache.dat");
        File oldFile = app.getFileStreamPath("Audio26530_cache.dat");

        start(Audio26530.class, "Audio26530/playlist_2", uri);

        // The wait ends only when that file has been loaded and has also been deleted.
        assertTrue(TestApp.await(() -> event(AudioCacheService.BROADCAST_LOADED, "Audio26530_cache.dat") != null
                && !oldFile.exists()));
        AudioCacheMap shared = AudioCacheService.getCache(SHARED);
        assertTrue(shared.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, shared.getState(uri));
        // The merged entry points at the same audio file.
        assertEquals(audio.getPath(), shared.getPath(uri));
    }

    @Test
    public void screenSyncClearsCachedFlagOfVanishedFile() throws Exception {
        String kept = serveAudio("/kept.mp3", audio(100));
        String gone = serveAudio("/gone.mp3", audio(100));
        start(Audio26535.class, "Audio26535/playlist_0", kept, gone);
        download(kept);
        download(gone);
        AudioCacheService cache = TestApp.cacheService;
        // The file is deleted directly, while the service's record still marks it cached.
        assertTrue(new File(cache.getItemPath(gone)).delete());

        // the screen syncs each time the cache service connects
        screen.stop().start();

        assertTrue(TestApp.await(() -> !cache.isItemCached(gone)));
        assertTrue(cache.isItemCached(kept));
    }

    @Test
    public void fullCacheMapEvictsLeastRecentlyUsedEntryAndItsFile() throws Exception {
        NetworkState.init(app);
        List<String> evicted = new ArrayList<>();
        // Room for two entries; the callback records each eviction as the key and its success
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> evicted.add(key + " " + success));
        List<File> files = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            File file = new File(map.getDirectory(), name + ".mp3");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), audio(10));
            files.add(file);
        }
        map.setPath("a", files.get(0).getPath());
        map.setPath("b", files.get(1).getPath());
        // Reading a marks it as recently used, which leaves b as the least recently used.
        map.getItem("a");
        // A third entry exceeds the size of two, so b is evicted.
        map.setPath("c", files.get(2).getPath());

        // The callback may run after setPath returns, so the test waits for it.
        assertTrue(TestApp.await(() -> !evicted.isEmpty()));
        // Exactly one eviction, of b, reported as successful.
        assertEquals(Collections.singletonList("b true"), evicted);
        assertFalse(files.get(1).exists());
        assertTrue(files.get(0).exists() && map.hasItem("a") && map.hasItem("c"));
        assertFalse(map.hasItem("b"));
    }

    /**
     * Writes the URIs as remote tracks titled Track 0, Track 1 and so on, starts the screen and
     * waits until the shared cache map is registered.
     */
    private Activity start(Class<? extends Activity> type, String folder, String... uris) throws Exception {
        String[][] tracks = new String[uris.length][];
        for (int i = 0; i < uris.length; i++) {
            tracks[i] = new String[] {uris[i], "Track " + i, "remote"};
        }
        TestApp.writePlaylist(type, folder, tracks);
        screen = TestApp.startScreen(type);
        // the screen selects the shared cache once the cache service has connected
        assertTrue(TestApp.await(() -> AudioCacheService.getCache(SHARED) != null));
        return screen.get();
    }

    /**
     * Builds a menu item whose item id is the position and whose group id is the group, and fails
     * the test unless the screen reports it handled.
     */
    private static void choose(Activity activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Downloads through the cache service's own DOWNLOAD intent. */
    private void download(String uri) throws Exception {
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        assertTrue(TestApp.await(() -> TestApp.cacheService.isItemCached(uri)));
    }

    private String url(String path) {
        return TestApp.url(server, path);
    }

    /** Serves the body as audio/mpeg and records the Accept header of each request. */
    private String serveAudio(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // String.valueOf records a missing header as the text "null" instead of a null entry.
            accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    /** Answers with the status and type, announcing length bytes and sending only sent of them. */
    private String serve(String path, int status, String type, int length, int sent) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Announces length bytes, whatever is sent afterwards.
            exchange.sendResponseHeaders(status, length);
            OutputStream out = exchange.getResponseBody();
            out.write(audio(sent));
            out.flush();
            if (sent < length) {
                // a handler that fails makes the server drop the connection
                throw new IOException("dropped");
            }
            // Reached only when the whole body was sent.
            out.close();
        });
        return url(path);
    }

    /**
     * Fills length bytes with i * 31 cut to a byte (0, 31, 62, 93, 124, then 155 wraps to -101),
     * so bodies of the same length are equal.
     */
    private static byte[] audio(int length) {
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) {
            body[i] = (byte) (i * 31);
        }
        return body;
    }

    /** The first recorded broadcast with the action that names the URI or file name. */
    private Intent event(String action, String name) {
        for (Intent intent : events) {
            // Matches the name against three extras, so one lookup finds download broadcasts that
            // carry a URI and save or load broadcasts that carry a cache file name.
            if (action.equals(intent.getAction()) && (name.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
                    || name.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                    || name.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)))) {
                return intent;
            }
        }
        // Null when no matching broadcast has arrived yet.
        return null;
    }

    /**
     * Fails the test if no error broadcast was recorded for the URI.
     */
    private String errorMessage(String uri) {
        Intent error = event(AudioCacheService.BROADCAST_ERROR, uri);
        assertNotNull(error);
        return error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
    }

    /** The cache states the service has reported for the URI, in order. */
    private List<String> statuses(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : events) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return states;
    }

    /**
     * The STATE of the latest STATE_CHANGED broadcast, or null if none arrived; each match
     * overwrites the previous one.
     */
    private String lastPlayerState() {
        String state = null;
        for (Intent intent : events) {
            if (STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.STATE");
            }
        }
        return state;
    }
}
