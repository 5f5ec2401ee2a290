/*
 * Checks the path from a screen's context menu to SetRingtoneService, using Robolectric shadows
 * for the write-settings app-op, the storage permission, telephony and the content resolver. setUp
 * mounts storage, grants both permissions, and registers an output stream for each of the first
 * three MediaStore audio entries, so each copy's bytes can be read back from copies. A local
 * receiver records every RINGTONE_SET or ERROR answer in answers, and awaitAnswer checks the next
 * one in arrival order. Tests revoke a permission or change the phone type after a screen has
 * started in order to reach the refusal paths.
 */
package com.fenvenix.lbrfcse.app035;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound from a screen's context menu (groups
 * 1-3): the write-settings and storage permission steps, the refusals, and SetRingtoneService's
 * copy into the MediaStore with its RINGTONE_SET / ERROR answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of the service's actions and extras; the same prefix builds the answer actions in
     * setUp.
     */
    private static final String SERVICE = "com.fenvenix.lbrfcse.app035.SetRingtoneService.";
    /**
     * Playlist rows for writePlaylist, each as file, title, type; LIVE is a stream-type track.
     */
    private static final String[] LOW = {"tone_low.wav", "Low tone", "asset"};
    private static final String[] MID = {"tone_mid.wav", "Middle tone", "asset"};
    private static final String[] LIVE = {"http://127.0.0.1:1/live", "Live", "stream"};

    private Application app;
    /**
     * Actions of the service's answers in arrival order; awaitAnswer indexes into it.
     */
    private final List<String> answers = new ArrayList<>();
    /** What SetRingtoneService writes to the n-th MediaStore entry (Robolectric answers .../n). */
    private final Map<Uri, ByteArrayOutputStream> copies = new HashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
        // Three entries cover the test that inserts one row per group in a single run.
        for (int i = 1; i <= 3; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copies.put(entry(i), out);
            // Registered before any insert, so whatever is written to entry n lands in copies.
            shadowOf(app.getContentResolver()).registerOutputStream(entry(i), out);
        }
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // Needed because an intent matches only if the filter lists every category it carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void eachChoiceSetsThatDefaultSoundToTheCopiedTrack() throws Exception {
        TestApp.writePlaylist(Audio26530.class, "Audio26530/playlist_2", LOW, MID);
        Audio26530 screen = TestApp.startScreen(Audio26530.class).get();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[] track = asset("Audio26530/playlist_2/tone_mid.wav");
        // Groups 1, 2 and 3 are ringtone, notification and alarm, all at position 1 (MID); the
        // n-th insert gets entry n, so each default must equal entry(group).
        for (int group = 1; group <= 3; group++) {
            select(screen, group, 1);
            awaitAnswer(SERVICE + "RINGTONE_SET");
            assertEquals(entry(group), RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
            // The copy must equal the asset's bytes exactly.
            assertArrayEquals(track, copies.get(entry(group)).toByteArray());
            // The insert for this group must carry the IS_ flag that matches its sound type.
            assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().get(group - 1)
                    .getContentValues().getAsBoolean(flags[group - 1]));
        }
    }

    @Test
    public void withoutWriteSettingsItAsksFirstAndGoesOnOnlyWhenGranted() throws Exception {
        TestApp.writePlaylist(Audio26535.class, "Audio26535/playlist_0", LOW, MID);
        Audio26535 screen = TestApp.startScreen(Audio26535.class).get();
        // Revoked only after the screen has started, so only the set step meets it.
        setCanWrite(false);

        // Group 2 (notification) at position 0, the LOW track.
        select(screen, 2, 0);
        // The dialog is accepted, but the settings page comes back with RESULT_CANCELED, so the
        // service must not start.
        shadowOf(screen).receiveResult(confirmWriteSettings(screen), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ringtoneServiceStarted());

        select(screen, 2, 0);
        Intent settings = confirmWriteSettings(screen);
        // Allowed before the result arrives, so that writing is already permitted when the screen
        // gets RESULT_OK.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        awaitAnswer(SERVICE + "RINGTONE_SET");
        // entry(1), because this is the first insert of the test.
        assertEquals(entry(1), RingtoneManager.getActualDefaultRingtoneUri(screen,
                RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(asset("Audio26535/playlist_0/tone_low.wav"), copies.get(entry(1)).toByteArray());
    }

    @Test
    public void withoutStorageAccessItAsksForItAndSetsOnceGranted() throws Exception {
        TestApp.writePlaylist(Audio26537.class, "Audio26537/playlist_1", LOW, MID);
        Audio26537 screen = TestApp.startScreen(Audio26537.class).get();
        // Denied after the screen starts, so the alarm choice must request the permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        select(screen, 3, 1);
        assertFalse(ringtoneServiceStarted());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant with the request code the screen asked with.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        awaitAnswer(SERVICE + "RINGTONE_SET");
        assertEquals(entry(1), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertArrayEquals(asset("Audio26537/playlist_1/tone_mid.wav"), copies.get(entry(1)).toByteArray());
    }

    @Test
    public void downloadedRemoteTrackIsCopiedFromTheCache() throws Exception {
        HttpServer server = TestApp.serve(new String[][] {{"/song.wav", "audio/x-wav", "RIFF song"}});
        try {
            String url = TestApp.url(server, "/song.wav");
            TestApp.writePlaylist(Audio26537.class, "Audio26537/playlist_1", new String[] {url, "Song", "remote"});
            Audio26537 screen = TestApp.startScreen(Audio26537.class).get();
            select(screen, 12, 0);
            // Selecting group 12 at position 0 must lead to a cached file for the URL before the
            // notification choice is made.
            assertTrue(TestApp.await(() -> AudioService.getCachedFilePath(url) != null));
            select(screen, 2, 0);
            awaitAnswer(SERVICE + "RINGTONE_SET");
            assertEquals(entry(1), RingtoneManager.getActualDefaultRingtoneUri(screen,
                    RingtoneManager.TYPE_NOTIFICATION));
            // The served body, read back as bytes, shows that the copy came from the cache.
            assertEquals("RIFF song", copies.get(entry(1)).toString("ISO-8859-1"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamIsRefusedWithItsToast() throws Exception {
        TestApp.writePlaylist(Audio26537.class, "Audio26537/playlist_1", LOW, LIVE);
        Audio26537 screen = TestApp.startScreen(Audio26537.class).get();
        select(screen, 3, 1);
        // The toast text is formatted with the alarm sound's name.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void ringtoneIsNeitherOfferedNorSetWithoutTelephony() throws Exception {
        TestApp.writePlaylist(Audio26530.class, "Audio26530/playlist_2", LOW, MID);
        Audio26530 screen = TestApp.startScreen(Audio26530.class).get();
        assertNotNull(TestApp.contextMenuItem(screen, 1, 0));
        // With PHONE_TYPE_NONE the menu no longer offers group 1, while groups 2 and 3 remain.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        assertNull(TestApp.contextMenuItem(screen, 1, 0));
        assertNotNull(TestApp.contextMenuItem(screen, 2, 0));
        assertNotNull(TestApp.contextMenuItem(screen, 3, 0));
        // A stale menu's ringtone entry is refused as well.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Item id 0 in group 1, with the ringtone label.
        menu.add(1, 0, 0, R.string.audio_context_menu_ringtone);
        screen.onContextItemSelected(menu.getItem(0));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void missingTrackBroadcastsError() throws Exception {
        // A track that the folder does not hold must be answered with ERROR.
        answerFor(new AudioItem("gone.wav", "Gone", "", null, null, null, AudioItem.TrackType.ASSET));
        awaitAnswer(SERVICE + "ERROR");
        // A remote file that was never downloaded has nothing to copy either.
        answerFor(new AudioItem("http://127.0.0.1:1/song.mp3", "Song", "", null, null, null,
                AudioItem.TrackType.REMOTE));
        awaitAnswer(SERVICE + "ERROR");
        // Neither failure set an alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Runs SetRingtoneService on the item, as a screen starts it for an alarm sound. It calls
     * onStartCommand itself: ServiceController.startCommand idles the main looper afterwards, which
     * may deliver the answer before awaitAnswer counts the answers.
     */
    private void answerFor(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio26530/playlist_2")
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onStartCommand(intent, 0,
                answers.size() + 1);
    }

    private void awaitAnswer(String action) throws InterruptedException {
        // Only answers added after this count, so the wait ends on a new answer, and that first
        // new answer's action is checked.
        int before = answers.size();
        assertTrue(TestApp.await(() -> answers.size() > before));
        assertEquals(action, answers.get(before));
    }

    private static Uri entry(int n) {
        // For example, entry(2) is the external audio content URI followed by "/2".
        return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + n);
    }

    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this uid and package; Settings.System.canWrite reads
        // it, and the assertion confirms the change took.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void select(Activity screen, int group, int position) {
        MenuItem item = TestApp.contextMenuItem(screen, group, position);
        // The message names the group when the menu does not offer it.
        assertNotNull("group " + group + " offered", item);
        screen.onContextItemSelected(item);
    }

    /** Checks the write-settings dialog, accepts it and returns the settings page it opened. */
    private static Intent confirmWriteSettings(Activity screen) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Clicking the positive button must open the system page for managing write settings,
        // addressed to this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), next.intent.getDataString());
        return next.intent;
    }

    /** Whether SetRingtoneService was started since the last look (the queue is drained). */
    private boolean ringtoneServiceStarted() {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Drains every started-service intent, so a later call sees only newer starts.
            started |= SetRingtoneService.class.getName().equals(intent.getComponent().getClassName());
        }
        return started;
    }
}
