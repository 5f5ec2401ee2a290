/*
 * Runs each of the three screen and manager pairs in SCREENS through the same scenarios, either by
 * starting the screen or by calling the manager directly, and checks three things: the manager's
 * broadcasts, the titles the screen's list shows and the JSON file it saves. One local-broadcast
 * receiver is registered in setUp for every screen's broadcast actions. It appends each
 * broadcast's short name and STATUS to log, but only for the screen held in current, so each
 * scenario must set current (directly or through start) and clear log first. The gate and entered
 * latches, read by the Slow subclasses, let the cancel test hold an expansion open while it sends
 * CANCEL. Screens opened through start are collected so tearDown can close any that a test left
 * open.
 */
package com.fenvenix.lbrfcse.app035;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The playlist managers' load, expand, save and cancel jobs, through their intents and broadcasts
 * and through the three screens, and the model rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix of every manager intent extra; each use appends the key (STATUS, FILENAME, the
     * *_RES_ID keys), and the same prefix is used for all three managers.
     */
    private static final String EXTRA = "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.";
    /**
     * Six titles in the same order as the six entries expandedTracks returns, so index 3 is the
     * Chime asset in both.
     */
    private static final List<String> EXPANDED_TITLES =
            Arrays.asList("Low tone", "Middle tone", "High tone", "Chime", "Live stream", "Remote song");

    /**
     * A screen with its playlist manager, the manager's static slot, its asset folder, resource
     * arrays and shipped remote song, and a slow manager (below).
     */
    private static final class Screen {
        final Class<? extends Activity> type;
        final Class<? extends Service> manager;
        final Class<? extends Service> slowManager;
        /**
         * Asset folder of the screen's playlist, given to writePlaylist and used as the playlist
         * name in the cancel test.
         */
        final String folder;
        /**
         * Song file name that ends the remote track's URL in expandedTracks, the only entry that
         * differs between screens.
         */
        final String song;
        /**
         * The static slot's setter and getter have different names in each manager, and these two
         * references let the tests treat all three alike.
         */
        final Consumer<Playlist> setSlot;
        final Supplier<Playlist> slot;
        /**
         * Resource ids in the order files, titles, descriptions, track types; the EXPAND intents
         * read them by index 0 to 3.
         */
        final int[] arrays;
        /**
         * Manager actions are prefix + "action." + name and broadcasts are prefix + "broadcast." +
         * name.
         */
        final String prefix;
        /**
         * Private file the manager saves to and loads from, opened with openFileInput and
         * getFileStreamPath.
         */
        final String file;

        Screen(Class<? extends Activity> type, Class<? extends Service> manager,
                Class<? extends Service> slowManager, String folder, String song,
                Consumer<Playlist> setSlot, Supplier<Playlist> slot, int... arrays) {
            this.type = type;
            this.manager = manager;
            this.slowManager = slowManager;
            this.folder = folder;
            this.song = song;
            this.setSlot = setSlot;
            this.slot = slot;
            this.arrays = arrays;
            // For Audio26530 this gives com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.,
            // which both the recorder and managerIntent extend.
            this.prefix = "com.fenvenix.lbrfcse.app035." + type.getSimpleName() + ".PlaylistManager.";
            this.file = type.getSimpleName() + "_playlist.json";
        }
    }

    /**
     * Every test loops over all three entries, and assertion messages carry s.file so that a
     * failure names the screen.
     */
    private static final Screen[] SCREENS = {
        new Screen(Audio26530.class, Audio26530_PlaylistManager.class, Slow30.class,
                "Audio26530/playlist_2", "song0.mp3",
                Audio26530_PlaylistManager::setCurrentPlaylist, Audio26530_PlaylistManager::getCurrentPlaylist,
                R.array.Audio26530_track_files, R.array.Audio26530_track_titles,
                R.array.Audio26530_track_descriptions, R.array.Audio26530_track_types),
        new Screen(Audio26535.class, Audio26535_PlaylistManager.class, Slow35.class,
                "Audio26535/playlist_0", "song5.mp3",
                Audio26535_PlaylistManager::setSharedPlaylist, Audio26535_PlaylistManager::getSharedPlaylist,
                R.array.Audio26535_track_files, R.array.Audio26535_track_titles,
                R.array.Audio26535_track_descriptions, R.array.Audio26535_track_types),
        new Screen(Audio26537.class, Audio26537_PlaylistManager.class, Slow37.class,
                "Audio26537/playlist_1", "song7.mp3",
                Audio26537_PlaylistManager::setLoadedPlaylist, Audio26537_PlaylistManager::getLoadedPlaylist,
                R.array.Audio26537_track_files, R.array.Audio26537_track_titles,
                R.array.Audio26537_track_descriptions, R.array.Audio26537_track_types),
    };

    /**
     * A slow manager is the screen's manager whose expansion, on reading its asset list, counts
     * down entered and waits for gate while gate is set, so a CANCEL can come during it.
     */
    private static volatile CountDownLatch gate;
    /**
     * A new entered latch is made together with gate before each held expansion, because a latch
     * counts down only once.
     */
    private static volatile CountDownLatch entered;

    private static void holdAssets() {
        // Reads gate once into a local, so a null written by the test or tearDown between the
        // check and the await cannot be dereferenced; with gate null the slow manager behaves like
        // the normal one.
        final CountDownLatch g = gate;
        if (g != null) {
            entered.countDown();
            try {
                // The wait is bounded, so if the test never counts down, the expansion resumes
                // after ten seconds instead of blocking the worker for good.
                g.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The hold sits in getAssets, so it happens wherever the manager reads its assets; Slow35 and
     * Slow37 do the same for their managers.
     */
    public static class Slow30 extends Audio26530_PlaylistManager {
        @Override
        public AssetManager getAssets() {
            holdAssets();
            return super.getAssets();
        }
    }

    public static class Slow35 extends Audio26535_PlaylistManager {
        @Override
        public AssetManager getAssets() {
            holdAssets();
            return super.getAssets();
        }
    }

    public static class Slow37 extends Audio26537_PlaylistManager {
        @Override
        public AssetManager getAssets() {
            holdAssets();
            return super.getAssets();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** The current screen's manager broadcasts: "PLAYLIST_SAVED", "ERROR:ERROR_LOADING", ... */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every screen opened by start; close skips destroyed ones, so a screen a test already closed
     * can be closed here again.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Selects whose broadcasts the recorder keeps; start sets it, and tests that drive a manager
     * directly set it themselves.
     */
    private volatile Screen current;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only actions under the current screen's broadcast prefix, so a broadcast from
            // another screen's manager never enters log.
            if (current != null && action.startsWith(current.prefix + "broadcast.")) {
                // Stores the text after the last dot, plus ":" and STATUS when present, so
                // broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                log.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }
    };

    @Before
    public void setUp() {
        // One filter holds the five broadcast names of all three screens, fifteen actions, so a
        // single receiver serves every test.
        final IntentFilter filter = new IntentFilter();
        for (Screen s : SCREENS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(s.prefix + "broadcast." + b);
            }
        }
        // An intent matches only if the filter lists every category it carries, so broadcasts sent
        // with CATEGORY_DEFAULT need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        TestApp.bindServices();
    }

    @After
    public void tearDown() {
        // Cleared first so that a slow manager which reads its assets after the test no longer
        // waits.
        gate = null;
        for (ActivityController<? extends Activity> screen : screens) {
            close(screen);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private ActivityController<? extends Activity> start(Screen s) throws InterruptedException {
        // Set and cleared before the screen starts, so the broadcasts caused by its start are
        // recorded and earlier ones are not.
        current = s;
        log.clear();
        final ActivityController<? extends Activity> screen = TestApp.startScreen(s.type);
        screens.add(screen);
        return screen;
    }

    private static void close(ActivityController<? extends Activity> screen) {
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    private boolean awaitLog(String entry) throws InterruptedException {
        // Tests assert the result, so a wait that ends without the entry fails the test.
        return TestApp.await(() -> log.contains(entry));
    }

    private static List<String> titles(Activity screen) {
        final TrackListAdapter adapter =
                (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        final List<String> titles = new ArrayList<>();
        // With no adapter yet the loop does not run and an empty list is returned, so the failing
        // assertion shows an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** The saved playlist file's "uri type" per track. */
    private List<String> savedTracks(Screen s) throws Exception {
        final JSONObject json;
        try (InputStream in = app.openFileInput(s.file); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            json = new JSONObject(scanner.useDelimiter("\\A").next());
        }
        // The saved id must be the screen's fully qualified class name.
        assertEquals(s.type.getName(), json.getString("id"));
        final JSONArray tracks = json.getJSONArray("tracks");
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            // Upper-casing lets a stored type such as asset compare with ASSET in expandedTracks.
            result.add(tracks.getJSONObject(i).getString("uri") + " "
                    + tracks.getJSONObject(i).getString("type").toUpperCase());
        }
        return result;
    }

    private static List<String> expandedTracks(Screen s) {
        // Four asset tones, one stream and the screen's own remote song, in the order an expansion
        // of the screen's resource arrays saves them.
        return Arrays.asList("tone_low.wav ASSET", "tone_mid.wav ASSET", "tone_high.wav ASSET",
                "chime.wav ASSET", "http://stream.example.com:8000/ STREAM",
                "http://www.example.com/audio/" + s.song + " REMOTE");
    }

    /** An options menu whose items can show their action views, filled by the screen itself. */
    private static Menu optionsMenu(Activity screen) {
        final Menu menu = new Toolbar(screen).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private void writeOneTrack(Screen s) throws Exception {
        // Leaves a playlist file with the single asset track titled Only; tests use it as a
        // loadable file or make it stale.
        TestApp.writePlaylist(s.type, s.folder, new String[] {"tone_low.wav", "Only", "asset"});
    }

    private Intent managerIntent(Screen s, String action) {
        // Explicit intent to the screen's normal manager with no data; for LOAD the action is
        // prefix + "action.LOAD".
        return new Intent(s.prefix + "action." + action, null, app, s.manager);
    }

    @Test
    public void missingFileIsExpandedSavedAndListedThenLoadedOnTheNextStart() throws Exception {
        for (Screen s : SCREENS) {
            ActivityController<? extends Activity> screen = start(s);
            assertTrue(s.file, awaitLog("PLAYLIST_SAVED"));
            // The exact order is checked: the NOT_FOUND status comes first, then the expansion,
            // then the save.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
            assertEquals(EXPANDED_TITLES, titles(screen.get()));
            assertEquals(expandedTracks(s), savedTracks(s));
            close(screen);

            screen = start(s);
            assertTrue(s.file, awaitLog("PLAYLIST_LOADED"));
            // Loading without any PLAYLIST_EXPANDED shows that the saved file was used as it is.
            assertFalse(log.contains("PLAYLIST_EXPANDED"));
            assertEquals(EXPANDED_TITLES, titles(screen.get()));
            close(screen);
        }
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAgain() throws Exception {
        for (Screen s : SCREENS) {
            writeOneTrack(s);
            // Moves the file's time back 25 hours (90,000,000 ms), which the manager must report
            // as STALE; a fresh file would be loaded instead.
            assertTrue(app.getFileStreamPath(s.file).setLastModified(
                    System.currentTimeMillis() - 25L * 60 * 60 * 1000));
            ActivityController<? extends Activity> screen = start(s);
            assertTrue(s.file, awaitLog("PLAYLIST_SAVED"));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
            assertEquals(EXPANDED_TITLES, titles(screen.get()));
            // Closing the screen causes another save, awaited here so that it cannot overwrite the
            // unreadable text written next.
            log.clear();
            close(screen);
            assertTrue(s.file, awaitLog("PLAYLIST_SAVED"));

            // Text that is not JSON, so the next start must report ERROR_LOADING and expand again.
            try (OutputStream out = app.openFileOutput(s.file, Context.MODE_PRIVATE)) {
                out.write("no playlist".getBytes("UTF-8"));
            }
            screen = start(s);
            assertTrue(s.file, awaitLog("PLAYLIST_SAVED"));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
            assertEquals(EXPANDED_TITLES, titles(screen.get()));
            close(screen);
        }
    }

    /**
     * A play request that waits for its playlist (a finished download's) while the manager loads
     * it and then expands it before the LOADED broadcast is delivered: the service plays from the
     * expanded playlist.
     */
    @Test
    public void playRequestWaitingForItsPlaylistGetsTheExpandedOne() throws Exception {
        // Gives every media source a 60-second duration and no preparation delay, so any track can
        // be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (Screen s : SCREENS) {
            current = s;
            writeOneTrack(s);
            final SoundboardService service =
                    Robolectric.buildService(SoundboardService.class).create().get();
            final Intent load = managerIntent(s, "LOAD").putExtra(EXTRA + "FILENAME", s.file);
            // Asks for index 3 of a playlist the service does not hold yet; the one-track file has
            // no index 3, so only the expanded playlist can satisfy it.
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX", 3)
                    .putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYLIST_ID", s.type.getName())
                    .putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYLIST_MANAGER_PREFIX", s.prefix)
                    .putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            final ServiceController<? extends Service> manager = Robolectric.buildService(s.manager).create();
            // Calling onHandleIntent by reflection runs LOAD and then EXPAND synchronously on this
            // thread, while their broadcasts stay queued on the main looper.
            final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager.get(), load);
            handle.invoke(manager.get(), managerIntent(s, "EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", s.arrays[0])
                    .putExtra(EXTRA + "TITLES_RES_ID", s.arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", s.arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", s.arrays[3]));
            // Delivers the queued LOADED and EXPANDED broadcasts in that order.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(s.file, Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), log);
            // The service must hold the very object now in the manager's slot, meaning the
            // expanded playlist and not the one LOAD produced.
            assertSame(s.file, s.slot.get(), service.getPlaylist());
            assertSame(s.file, s.slot.get().getItem(3), service.getCurrentItem());
            service.onDestroy();
            manager.destroy();
            // Cleared so the next screen's run starts with an empty log.
            log.clear();
        }
    }

    @Test
    public void loadWithoutFilenameAndSaveWithoutPlaylistReportErrors() throws Exception {
        for (Screen s : SCREENS) {
            current = s;
            log.clear();
            // An empty slot gives SAVE nothing to write.
            s.setSlot.accept(null);
            // LOAD is sent without a FILENAME extra.
            app.startService(managerIntent(s, "LOAD"));
            app.startService(managerIntent(s, "SAVE").putExtra(EXTRA + "FILENAME", s.file));
            // Both services are started without waiting in between; two entries are expected, and
            // their order must match the start order.
            assertTrue(s.file, TestApp.await(() -> log.size() == 2));
            assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), log);
            // No file exists afterwards, so the failed SAVE wrote nothing.
            assertFalse(app.getFileStreamPath(s.file).exists());
        }
    }

    @Test
    public void cancelDuringExpansionReportsCancelledExpanding() throws Exception {
        for (Screen s : SCREENS) {
            current = s;
            log.clear();
            // A bare playlist with only id and name; after the cancel the slot must still hold
            // this same object, so the expansion's result was never stored.
            final Playlist.Builder builder = new Playlist.Builder(app);
            builder.id = s.type.getName();
            builder.name = s.folder;
            final Playlist skeleton = builder.build();
            s.setSlot.accept(skeleton);
            final Intent expand = managerIntent(s, "EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", s.arrays[0])
                    .putExtra(EXTRA + "TITLES_RES_ID", s.arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", s.arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", s.arrays[3])
                    .putExtra(EXTRA + "FILENAME", s.file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // onStartCommand hands EXPAND to the IntentService's worker, so this thread goes on
            // while the worker waits in getAssets.
            final ServiceController<? extends Service> manager = Robolectric.buildService(s.slowManager).create();
            // Both latches exist before the start, because holdAssets reads gate and then counts
            // entered down.
            entered = new CountDownLatch(1);
            gate = new CountDownLatch(1);
            manager.get().onStartCommand(expand, 0, 1);
            // Returns once the worker is inside getAssets, that is, in the middle of the
            // expansion.
            assertTrue(s.file, entered.await(10, TimeUnit.SECONDS));
            // CANCEL arrives with start id 2 while EXPAND, id 1, is still held.
            manager.get().onStartCommand(managerIntent(s, "CANCEL"), 0, 2);
            // The worker is released only after CANCEL was handed over, so the expansion must see
            // the cancel when it resumes.
            gate.countDown();
            assertTrue(s.file, TestApp.await(() -> !log.isEmpty()));
            // Only the cancel error is broadcast: there is no EXPANDED and no SAVED, although
            // SAVE_AFTER_EXPANDING was set.
            assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING"), log);
            assertSame(skeleton, s.slot.get());
            assertFalse(app.getFileStreamPath(s.file).exists());
            gate = null;
            manager.destroy();
        }
    }

    @Test
    public void refreshShowsProgressWhileItReexpands() throws Exception {
        for (Screen s : SCREENS) {
            writeOneTrack(s);
            final ActivityController<? extends Activity> screen = start(s);
            assertTrue(s.file, awaitLog("PLAYLIST_SAVED"));
            // The start loads the one-track file and saves it, so the list shows its single title
            // before the refresh.
            assertEquals(Collections.singletonList("Only"), titles(screen.get()));
            final MenuItem refresh = optionsMenu(screen.get()).findItem(R.id.refresh);
            // The expanded state of the refresh item's action view is what this test treats as
            // progress being shown.
            assertFalse(refresh.isActionViewExpanded());
            log.clear();

            assertTrue(screen.get().onOptionsItemSelected(refresh));
            // Already expanded when onOptionsItemSelected returns, while the work is still
            // running.
            assertTrue(s.file, refresh.isActionViewExpanded());
            assertTrue(s.file, awaitLog("PLAYLIST_SAVED"));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
            // Collapsed again once the save has been broadcast.
            assertFalse(s.file, refresh.isActionViewExpanded());
            assertEquals(EXPANDED_TITLES, titles(screen.get()));
            assertEquals(expandedTracks(s), savedTracks(s));
            close(screen);
        }
    }

    @Test
    public void chosenRepeatModeComesBackInTheNextPlaylist() throws Exception {
        for (Screen s : SCREENS) {
            writeOneTrack(s);
            ActivityController<? extends Activity> screen = start(s);
            // Chooses the repeat-all item, then closes the screen so the next start can read the
            // choice back.
            assertTrue(screen.get().onOptionsItemSelected(
                    optionsMenu(screen.get()).findItem(R.id.repeat_mode_all)));
            close(screen);

            screen = start(s);
            assertTrue(s.file, awaitLog("PLAYLIST_LOADED"));
            // Checks both the playlist's field and the service's own mode.
            assertEquals(s.file, Playlist.RepeatMode.ALL_TRACKS, TestApp.audioService.getPlaylist().repeatMode);
            assertEquals(s.file, Playlist.RepeatMode.ALL_TRACKS, TestApp.audioService.getRepeatMode());
            final Menu menu = optionsMenu(screen.get());
            // Called as the framework would before showing the menu, so the items carry the
            // screen's current checked states.
            screen.get().onPrepareOptionsMenu(menu);
            assertTrue(s.file, menu.findItem(R.id.repeat_mode_all).isChecked());
            assertFalse(s.file, menu.findItem(R.id.repeat_mode_off).isChecked());
            close(screen);
        }
    }

    @Test
    public void builderExpandsAnHttpListAndLeavesOutAnUnreadableOne() throws Exception {
        // The served list has an entry with duration -1 and relative uri live, a 120-second entry
        // titled Song with uri songs/a.mp3, a comment line, and a bare b.mp3 line with no title.
        final HttpServer server = TestApp.serve(new String[][] {{"/lists/radio.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Radio\nlive\n\n#EXTINF:120,Song\nsongs/a.mp3\n# note\nb.mp3\n"}});
        try {
            final String base = TestApp.url(server, "/lists/");
            // addTracks takes parallel arrays of uris, titles, descriptions and types; the second
            // list cannot be fetched and yields no items.
            final Playlist playlist = new Playlist.Builder(app, "id", "Audio26530/playlist_2").addTracks(
                    new String[] {base + "radio.m3u", TestApp.url(server, "/missing.m3u"), "tone_low.wav"},
                    new String[] {"Web list", "Gone", "Low"},
                    new String[] {"From the web", "None", "A tone"},
                    new String[] {"playlist", "", "asset"}).build();
            final List<String> items = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                final AudioItem item = playlist.getItem(i);
                items.add(item.type + " " + item.uri + " " + item.title + " / " + item.description);
            }
            // Worked through the list: duration -1 gives STREAM, with live resolved against the
            // list's folder; a #EXTINF title replaces the list's title, while b.mp3 keeps "Web
            // list"; every entry takes the list's description, and the asset stays as given.
            assertEquals(Arrays.asList(
                    "STREAM " + base + "live Radio / From the web",
                    "REMOTE " + base + "songs/a.mp3 Song / From the web",
                    "REMOTE " + base + "b.mp3 Web list / From the web",
                    "ASSET tone_low.wav Low / A tone"), items);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        final AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "About A", "Artist", "Album",
                "1999", AudioItem.TrackType.STREAM);
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset before reading back.
        parcel.setDataPosition(0);
        // Compares with equals, so every field that equals checks must survive the round trip.
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
