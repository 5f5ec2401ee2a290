/*
 * Drives playback from the soundboard screens through SoundboardService under Robolectric, where
 * ShadowMediaPlayer gives each source the length set by tracksLast (60,000 ms unless a test
 * changes it). setUp records the STATE_CHANGED, TRACK_CHANGED and ERROR local broadcasts in
 * broadcasts. Each test writes a playlist, starts a screen through TestApp, clicks rows or buttons
 * or picks menu items, then waits on the last recorded state or on the service held in
 * TestApp.audioService. settle runs pending service starts and idles the main looper, for checks
 * that something did not change.
 */
package com.fenvenix.lbrfcse.app035;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback from the soundboard screens through SoundboardService, with Robolectric's MediaPlayer:
 * rows, buttons, repeat at the end of the list, errors, context and options menus, autoplay and
 * leaving the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of the broadcast actions and extra names read here.
     */
    private static final String PACKAGE = "com.fenvenix.lbrfcse.app035.";
    /**
     * Each track row is a file name, a title and a source kind.
     */
    private static final String[] LOW = {"tone_low.wav", "Low", "asset"};
    private static final String[] MID = {"tone_mid.wav", "Mid", "asset"};
    private static final String[] HIGH = {"tone_high.wav", "High", "asset"};

    /**
     * Recorded broadcasts in arrival order; last scans them from the end, count scans all of them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts with 60,000 ms tracks; endOfLastTrackFollowsRepeatMode shortens them
        // afterwards.
        tracksLast(60000);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void tappingRowPlaysThatTrack() throws Exception {
        Audio26530 screen = start(Audio26530.class, "Audio26530/playlist_2", LOW, MID, HIGH).get();

        row(screen, 1).performClick();

        assertTrue(TestApp.await(() -> "PLAYING".equals(lastState())));
        assertEquals("Mid", service().getCurrentItem().title);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        // The playlist's id is the class name of the screen that handed it over.
        assertEquals(Audio26530.class.getName(), service().getPlaylist().id);
    }

    @Test
    public void playPauseAndStopButtons() throws Exception {
        Audio26530 screen = start(Audio26530.class, "Audio26530/playlist_2", LOW, MID).get();

        // No current track: play starts the first.
        screen.findViewById(R.id.play).performClick();
        assertTrue(TestApp.await(() -> "PLAYING".equals(lastState())));
        assertEquals("Low", service().getCurrentItem().title);

        screen.findViewById(R.id.pause).performClick();
        assertTrue(TestApp.await(() -> service().isPaused()));

        // Play on the paused track resumes it rather than opening it again.
        int trackChanges = count("TRACK_CHANGED");
        screen.findViewById(R.id.play).performClick();
        assertTrue(TestApp.await(() -> "PLAYING".equals(lastState())));
        assertEquals(trackChanges, count("TRACK_CHANGED"));

        screen.findViewById(R.id.stop).performClick();
        assertTrue(TestApp.await(() -> "STOPPED".equals(lastState())));
        // Stop leaves the service with no current track.
        assertFalse(service().hasCurrentTrack());
    }

    @Test
    public void nextAndPrevButtonsMoveThePlayingTrack() throws Exception {
        Audio26535 screen = start(Audio26535.class, "Audio26535/playlist_0", LOW, MID, HIGH).get();
        row(screen, 1).performClick();
        assertTrue(TestApp.await(() -> playing("Mid")));

        screen.findViewById(R.id.next).performClick();
        assertTrue(TestApp.await(() -> playing("High")));

        // Past the last track with repeat off, next does nothing.
        screen.findViewById(R.id.next).performClick();
        // There is no state to wait for, so the pending work is run and the test checks that High
        // still plays.
        settle();
        assertTrue(playing("High"));

        screen.findViewById(R.id.prev).performClick();
        assertTrue(TestApp.await(() -> playing("Mid")));
    }

    @Test
    public void buttonsWhileServicePlaysAnotherScreensPlaylist() throws Exception {
        Audio26537 screen = start(Audio26537.class, "Audio26537/playlist_1", LOW, MID, HIGH).get();
        // A one-track list under the other screen's id, handed straight to the service.
        Playlist other = new Playlist.Builder(app, Audio26530.class.getName(), "Audio26530/playlist_2")
                .addTracks(new String[] {"chime.wav"}, new String[] {"Chime"}, null, new String[] {"asset"})
                .build();
        service().setPlaylist(other);
        // The play action is delivered by calling onStartCommand directly, with start id 1.
        service().onStartCommand(new Intent(service().getPlayAction()), 0, 1);
        assertTrue(TestApp.await(() -> playing("Chime")));

        // Next and prev only move this screen's cursor (none, 0, 1, 2, then back to 1).
        for (int id : new int[] {R.id.next, R.id.next, R.id.next, R.id.prev}) {
            screen.findViewById(id).performClick();
        }
        settle();
        assertTrue(playing("Chime"));
        // The very same Playlist object is still in the service.
        assertSame(other, service().getPlaylist());

        // Pause acts on whatever the service plays; play hands it this screen's list at its cursor.
        screen.findViewById(R.id.pause).performClick();
        assertTrue(TestApp.await(() -> service().isPaused()));
        screen.findViewById(R.id.play).performClick();
        assertTrue(TestApp.await(() -> playing("Mid")));
        assertEquals(Audio26537.class.getName(), service().getPlaylist().id);
    }

    @Test
    public void endOfLastTrackFollowsRepeatMode() throws Exception {
        // 300 ms tracks, so each one ends soon after it starts.
        tracksLast(300);
        Audio26535 screen = start(Audio26535.class, "Audio26535/playlist_0", LOW, MID, HIGH).get();

        // Repeat off: the last track ends and playback stops there.
        row(screen, 2).performClick();
        assertTrue(TestApp.await(() -> playing("High")));
        assertTrue(TestApp.await(() -> "STOPPED".equals(lastState())));
        assertFalse(service().hasCurrentTrack());
        // After the stop at the end, the index stays on the last track.
        assertEquals(2, service().getPlaylist().getCurrentIndex());

        // Repeat one: the last track is opened again when it ends.
        screen.findViewById(R.id.indicator_repeat).performClick();
        row(screen, 2).performClick();
        int trackChanges = count("TRACK_CHANGED");
        // At least two more track changes while High plays show that High was opened again when it
        // ended.
        assertTrue(TestApp.await(() -> count("TRACK_CHANGED") >= trackChanges + 2 && playing("High")));

        // Repeat all: the end of the last track wraps to the first.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertTrue(TestApp.await(() -> playing("Low")));
    }

    @Test
    public void trackThatCannotBeOpenedShowsTheErrorAsTitle() throws Exception {
        // The shadow player takes this source from the provider below, so no connection is made.
        String dropping = "http://127.0.0.1:9/drop.mp3";
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(60000, 0);
            if (source.equals(DataSource.toDataSource(dropping))) {
                // At 100 ms of playback this source reports an error with what 1 and extra 0.
                info.scheduleErrorAtOffset(100, 1, 0);
            }
            return info;
        });
        Audio26537 screen = start(Audio26537.class, "Audio26537/playlist_1",
                new String[] {"missing.wav", "Broken", "asset"},
                new String[] {dropping, "Dropping", "remote"}).get();
        TextView title = (TextView) screen.findViewById(R.id.track_title);

        // An asset that does not exist.
        row(screen, 0).performClick();
        // The error message replaces the screen's track title.
        assertTrue(TestApp.await(() -> "Unable to play Broken".equals(title.getText().toString())));
        assertEquals("Unable to play Broken",
                last("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        assertTrue(service().isStopped());

        // A track that fails while it plays.
        row(screen, 1).performClick();
        assertTrue(TestApp.await(() -> "Unable to play Dropping".equals(title.getText().toString())));
        assertTrue(service().isStopped());
    }

    @Test
    public void contextMenuPauseStopAndResetActOnThePlayingTrackOnly() throws Exception {
        Audio26535 screen = start(Audio26535.class, "Audio26535/playlist_0", LOW, MID).get();
        row(screen, 1).performClick();
        assertTrue(TestApp.await(() -> playing("Mid")));
        // Two seconds pass on the main looper, so the position reaches at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Each item is chosen first for row 0, which is not playing and must change nothing, then
        // for row 1, which plays Mid.
        contextItem(screen, 16, 0);
        assertTrue(playing("Mid"));
        contextItem(screen, 16, 1);
        assertTrue(service().isPaused());
        assertTrue(service().getPosition() >= 2000);

        contextItem(screen, 18, 0);
        assertTrue(service().getPosition() >= 2000);
        contextItem(screen, 18, 1);
        // The position goes back to 0 while the track stays paused.
        assertEquals(0, service().getPosition());
        assertTrue(service().isPaused());

        contextItem(screen, 17, 0);
        assertTrue(service().isPaused());
        contextItem(screen, 17, 1);
        assertTrue(service().isStopped());
    }

    @Test
    public void launchExtraAutoPlaysTrackOnceServiceConnects() throws Exception {
        TestApp.writePlaylist(Audio26530.class, "Audio26530/playlist_2", LOW, MID, HIGH);
        TestApp.bindServices();
        // AutoPlayTrack 2 is the third row, High.
        Robolectric.buildActivity(Audio26530.class,
                new Intent(app, Audio26530.class).putExtra("AutoPlayTrack", 2)).setup();

        assertTrue(TestApp.await(() -> playing("High")));
        // Exactly one track change: the track is opened once.
        assertEquals(1, count("TRACK_CHANGED"));
    }

    @Test
    public void optionsMenuSharesNowPlayingTextAndStops() throws Exception {
        String song = "http://127.0.0.1:9/song.mp3";
        Audio26537 screen = start(Audio26537.class, "Audio26537/playlist_1",
                LOW, new String[] {song, "Remote song", "remote"}).get();
        row(screen, 1).performClick();
        assertTrue(TestApp.await(() -> playing("Remote song")));
        // Filled by the screen's own onCreateOptionsMenu, so findItem finds the screen's items.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);

        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The text is "Listening to ", the title, a space and the track's URI.
        assertEquals("Listening to Remote song " + song, sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        assertTrue(TestApp.await(() -> "STOPPED".equals(lastState())));
    }

    @Test
    public void homeStopsPlayback() throws Exception {
        ActivityController<Audio26530> screen = start(Audio26530.class, "Audio26530/playlist_2", LOW);
        row(screen.get(), 0).performClick();
        assertTrue(TestApp.await(() -> playing("Low")));

        // Sends the user-leaving callback the way the home key does.
        screen.userLeaving();
        assertTrue(TestApp.await(() -> service().isStopped()));
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> screen, String folder,
            String[]... tracks) throws Exception {
        TestApp.writePlaylist(screen, folder, tracks);
        return TestApp.startScreen(screen);
    }

    /**
     * Every source gets the same length in milliseconds and no prepare delay.
     */
    private static void tracksLast(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(millis, 0));
    }

    private static SoundboardService service() {
        return TestApp.audioService;
    }

    /** The service plays (not only prepares) the track with this title. */
    private static boolean playing(String title) {
        // isPlaying alone is not enough; the position must also be readable and the title must
        // match.
        return service().isPlaying() && service().getPosition() >= 0
                && title.equals(service().getCurrentItem().title);
    }

    /** Runs what the screen has asked of the service, and the main looper. */
    private static void settle() {
        TestApp.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike choose in CacheTest, the handled flag is ignored and the pending work is run
     * afterwards.
     */
    private static void contextItem(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        settle();
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 × 1600 pixels creates view holders for the rows that
        // fit. findViewHolderForAdapterPosition gives null for a row without one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String lastState() {
        Intent state = last("STATE_CHANGED");
        // Null when no state broadcast has arrived yet.
        return state != null ? state.getStringExtra(PACKAGE + "extra.STATE") : null;
    }

    private Intent last(String broadcast) {
        // Scans backwards, so the newest broadcast with the action is returned, or null if there
        // is none.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PACKAGE + "broadcast." + broadcast)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private int count(String broadcast) {
        int n = 0;
        for (Intent intent : broadcasts) {
            // Adds one for each recorded broadcast whose action matches.
            n += intent.getAction().equals(PACKAGE + "broadcast." + broadcast) ? 1 : 0;
        }
        return n;
    }
}
