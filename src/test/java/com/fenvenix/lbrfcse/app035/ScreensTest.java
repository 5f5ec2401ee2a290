/*
 * Runs every test once for each screen listed in the parameter table. Before each test, the screen
 * is started over a three-track playlist: Low, Middle and Chime at positions 0, 1 and 2. The tests
 * act as a user would: they tap rows, long-press them, call the options handlers and press dialog
 * buttons. They then check what the screen left behind: recorded service and activity starts,
 * shown dialogs, toasts, and the state of the shared audio service in TestApp. After each action
 * the main looper is idled, or TestApp.await is used, so that posted work and started services run
 * before anything is asserted.
 */
package com.fenvenix.lbrfcse.app035;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The soundboard screens' own jobs, on each of the three screens: start, row taps, the long-press
 * menu, the options menu, the repeat indicator, rotation and recreation, and the permission
 * dialogs that setting a sound goes through.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Prefix of the extra keys on a set-sound intent; the tests append AUDIO_ITEM for the track
     * and RINGTONE_TYPE for the sound kind.
     */
    private static final String SET_RINGTONE = "com.fenvenix.lbrfcse.app035.SetRingtoneService.";

    /**
     * Each row holds the display name, which only names the test run through "{0}", then the
     * screen class, the folder name written into its playlist, and the string resource the action
     * bar title must show.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio26530", Audio26530.class, "Audio26530/playlist_2", R.string.Audio26530_activity_title},
                {"Audio26535", Audio26535.class, "Audio26535/playlist_0", R.string.Audio26535_activity_title},
                {"Audio26537", Audio26537.class, "Audio26537/playlist_1", R.string.Audio26537_activity_title}});
    }

    private final Class<? extends Activity> screen;
    private final String folder;
    private final int titleId;
    /**
     * Rebuilt before every test by start(); recreate() inside a test makes get() return the new
     * activity.
     */
    private ActivityController<? extends Activity> controller;

    public ScreensTest(String name, Class<? extends Activity> screen, String folder, int titleId) {
        this.screen = screen;
        this.folder = folder;
        this.titleId = titleId;
    }

    @Before
    public void start() throws Exception {
        // Every media source reports a 60000 ms duration and no preparation delay, so playback can
        // reach the playing state without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Must run before startScreen, because the screen's manager loads this file when it
        // starts; the order written here fixes the positions that every test relies on.
        TestApp.writePlaylist(screen, folder, new String[] {"tone_low.wav", "Low", "asset"},
                new String[] {"tone_mid.wav", "Middle", "asset"}, new String[] {"chime.wav", "Chime", "asset"});
        // Binds fresh services and waits until the adapter has at least one row, so the rows can
        // be found at once.
        controller = TestApp.startScreen(screen);
    }

    @Test
    public void opensWithTitleAndTrackList() {
        Activity activity = controller.get();
        String title = activity.getString(titleId);
        assertEquals(title, ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar()
                .getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three matches the number of tracks written in start().
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void rowTapPlaysThatTrack() {
        row(1).performClick();
        // The search consumes the recorded service starts in order and drops those for other
        // services or actions, so only the first matching play request is returned.
        Intent play = nextStartedService(SoundboardService.class.getName(),
                TestApp.audioService.getPlayAction());
        // The track index extra carries the tapped row's position, here 1 (Middle).
        assertEquals(1, play.getIntExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX", -1));
        assertEquals("Middle", TestApp.audioService.getPlaylist().getItem(1).title);
    }

    @Test
    public void longPressMenuOffersScreenAndAdapterItems() {
        android.app.AlertDialog menu = openContextMenu(1);
        assertEquals("Middle", shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            // Every item of a row's menu uses the row position as its id, so only the group tells
            // the items apart.
            assertEquals(1, item.getItemId());
            groups.add(item.getGroupId());
        }
        // Pins both the exact set of groups and their order. The later tests use group 2
        // (notification sound), 3 (alarm sound), 4 (share), 6 (track info) and 14 (play).
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 11, 12, 13, 14, 16, 17, 18, 19), groups);
    }

    @Test
    public void contextShareSendsListeningToTitle() {
        chooseContextItem(1, 4);
        Intent send = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Middle", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextTrackInfoOpensProgressDialog() {
        // The loop keeps the last ProgressDialog among the shown dialogs. If none was shown,
        // progress stays null and the assertion below throws.
        chooseContextItem(1, 6);
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress = (ProgressDialog) dialog;
            }
        }
        assertEquals(controller.get().getString(R.string.getting_track_info),
                shadowOf(progress).getMessage().toString());
    }

    @Test
    public void contextPlayStartsThatTrack() throws Exception {
        chooseContextItem(2, 14);
        // Playback begins through the audio service, so the test waits for it instead of checking
        // at once.
        assertTrue(TestApp.await(() -> TestApp.audioService.isPlaying()));
        assertEquals("Chime", TestApp.audioService.getCurrentItem().title);
    }

    @Test
    public void optionsMenuOffersItsItems() {
        // Each call builds a fresh menu from onCreateOptionsMenu, so nothing carries over from an
        // earlier menu object.
        Menu menu = optionsMenu();
        for (int id : new int[] {R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        assertNotNull(repeat.findItem(R.id.repeat_mode_off));
        assertNotNull(repeat.findItem(R.id.repeat_mode_single));
        assertNotNull(repeat.findItem(R.id.repeat_mode_all));
    }

    @Test
    public void optionsItemsReachTheirHandlers() throws Exception {
        Activity activity = controller.get();
        Menu menu = optionsMenu();
        // Low is played first so that the share text below has a current track to name.
        row(0).performClick();
        assertTrue(TestApp.await(() -> TestApp.audioService.isPlaying()));

        // A true return means the screen handled the item itself.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        assertEquals("Listening to Low",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        // Refresh starts the screen's own playlist manager service. For Audio26530, the class is
        // com.fenvenix.lbrfcse.app035.Audio26530_PlaylistManager and the action is
        // com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.action.EXPAND.
        assertNotNull(nextStartedService(screen.getName() + "_PlaylistManager",
                "com.fenvenix.lbrfcse.app035." + screen.getSimpleName() + ".PlaylistManager.action.EXPAND"));

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.stop)));
        assertTrue(TestApp.await(() -> TestApp.audioService.isStopped()));
    }

    @Test
    public void repeatIndicatorCyclesOffOneAll() {
        Activity activity = controller.get();
        View indicator = activity.findViewById(R.id.indicator_repeat);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs,
                R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        // Starting from the mode the screen opens with, three clicks go to ONE_TRACK, then
        // ALL_TRACKS, then back to OFF. The toast and the service mode at index i must match the
        // i-th click.
        for (int i = 0; i < 3; i++) {
            assertTrue(indicator.performClick());
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], TestApp.audioService.getRepeatMode());
        }
    }

    @Test
    public void repeatAllChosenIsCheckedInTheMenu() {
        Activity activity = controller.get();
        assertTrue(activity.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all)));
        // A second, fresh menu is prepared, so the checked state has to come from
        // onPrepareOptionsMenu reading the chosen mode, not from the menu that was clicked.
        Menu menu = optionsMenu();
        assertTrue(activity.onPrepareOptionsMenu(menu));
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        assertTrue(repeat.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(repeat.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void rotationKeepsPlayingPauseWithoutRotationStops() throws Exception {
        row(0).performClick();
        assertTrue(TestApp.await(() -> TestApp.audioService.isPlaying()));
        // Changing the display rotation makes the recreation below look like a configuration
        // change to the screen.
        shadowOf(controller.get().getWindowManager().getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        controller.recreate();
        // Robolectric only records the service starts made during recreation, so they are run here
        // before playback is checked.
        TestApp.runStartedServices();
        assertTrue(TestApp.audioService.isPlaying());

        // Pausing without a new recreation must stop playback, unlike the recreation above.
        controller.pause();
        assertTrue(TestApp.await(() -> TestApp.audioService.isStopped()));
    }

    /**
     * Robolectric keeps no managed dialogs across recreation: the new screen is asked to show its
     * track-info dialog (id 2) as the framework does with one that was showing.
     */
    @Test
    public void trackInfoDialogSurvivesRecreation() throws Exception {
        chooseContextItem(1, 6);
        // Group 6 first shows a progress dialog; the wait lasts until the track-info AlertDialog
        // has replaced it and is showing.
        assertTrue(TestApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog shown = ShadowDialog.getLatestDialog();
        // The title is kept so the recreated dialog can be compared with it.
        String title = ((TextView) shown.findViewById(R.id.title_text)).getText().toString();
        assertEquals("Middle description",
                ((TextView) shown.findViewById(R.id.description_text)).getText().toString());
        controller.recreate();
        controller.get().showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // A new dialog object, still showing, proves that the recreated screen built its own
        // dialog and did not reuse the old one.
        assertTrue(info != shown && info.isShowing());
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Middle description",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /**
     * Storage rationale: OK asks for the permission under the menu group and keeps the track for
     * the answer; Cancel and cancelling drop it, so a later grant sets nothing.
     */
    @Test
    public void storageRationaleDialogAsksOrDropsTheRequest() throws Exception {
        Activity activity = controller.get();
        // With storage mounted and the rationale flag set, choosing group 2 shows the rationale
        // dialog instead of asking for the permission directly.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        chooseContextItem(1, 2);
        AlertDialog dialog = permissionDialog(R.string.file_save_permission_request);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is 2, the same as the menu group that was chosen.
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // Granting with code 2 must lead to a set-sound start for Middle, the row the request was
        // kept for.
        Intent set = grantStorage(activity, 2);
        assertEquals("Middle", ((AudioItem) set.getParcelableExtra(SET_RINGTONE + "AUDIO_ITEM")).title);
        // Group 2 sets a notification sound.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", -1));

        chooseContextItem(1, 2);
        click(permissionDialog(R.string.file_save_permission_request), DialogInterface.BUTTON_NEGATIVE);
        // After Cancel, a grant with the same code finds no kept request, so no set-sound start is
        // recorded.
        assertNull(grantStorage(activity, 2));

        chooseContextItem(1, 2);
        cancel(permissionDialog(R.string.file_save_permission_request));
        assertNull(grantStorage(activity, 2));
    }

    /**
     * Write settings: OK opens the system page and keeps the request for its return (whose result
     * code the screens ignore); Cancel and cancelling drop it.
     */
    @Test
    public void writeSettingsDialogOpensSettingsOrDropsTheRequest() throws Exception {
        Activity activity = controller.get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage already granted, group 3 skips the storage step and goes straight to the
        // write-settings check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED denies the write-settings app op, so the screen shows its dialog.
        allowWriteSettings(false);

        chooseContextItem(1, 3);
        click(permissionDialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        // The recorded settings intent is reused below as the intent of every returned result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.fenvenix.lbrfcse.app035", settings.intent.getDataString());

        chooseContextItem(1, 3);
        click(permissionDialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
        // Write settings is allowed before the result arrives, so a kept request would go on to a
        // set-sound start; a null result therefore shows the request was dropped.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(nextRingtoneRequest());

        allowWriteSettings(false);
        chooseContextItem(1, 3);
        cancel(permissionDialog(R.string.write_settings_permission_request));
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(nextRingtoneRequest());

        allowWriteSettings(false);
        // Row 2 with group 3 is the positive case: it must end as an alarm sound for Chime once
        // the settings page returns.
        chooseContextItem(2, 3);
        click(permissionDialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Intent set = nextRingtoneRequest();
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra(SET_RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", -1));
    }

    /**
     * The position must already be laid out; otherwise findViewHolderForAdapterPosition returns
     * null and the itemView access throws.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and returns the context menu the window shows for it. */
    private android.app.AlertDialog openContextMenu(int position) {
        // performLongClick returns true only when the long press was handled.
        assertTrue(row(position).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the item of the group from the row's long-press menu. */
    private void chooseContextItem(int position, int group) {
        android.app.AlertDialog menu = openContextMenu(position);
        ListAdapter items = menu.getListView().getAdapter();
        // The match is by group, because every item of the menu has the row position as its id.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                // Idling runs the work the selected item posted before the caller asserts
                // anything.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the row's menu has no item of that group.
        throw new AssertionError("no context menu item of group " + group);
    }

    /** The screen's options menu as it builds it. */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(controller.get());
        assertTrue(controller.get().onCreateOptionsMenu(menu));
        return menu;
    }

    /** The permission dialog on screen: its message, with an OK and a Cancel button. */
    private AlertDialog permissionDialog(int messageId) {
        // Only the most recent dialog is checked, so this must be called right after the action
        // that shows it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        Context context = dialog.getContext();
        assertEquals(context.getString(messageId),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(context.getString(android.R.string.ok),
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(context.getString(android.R.string.cancel),
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return (AlertDialog) dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the button's handler and the dialog's dismissal finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cancel(Dialog dialog) {
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the storage request as granted; returns the set-sound request it led to, if any. */
    private static Intent grantStorage(Activity activity, int requestCode) {
        // The caller chooses the request code, so a code for which the screen kept no request
        // shows that nothing happens.
        activity.onRequestPermissionsResult(requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        return nextRingtoneRequest();
    }

    /** The next set-sound request the screen started, if any. */
    private static Intent nextRingtoneRequest() {
        // A null action matches a start of the class with any action.
        return nextStartedService(SetRingtoneService.class.getName(), null);
    }

    /** The next service start to the class (and action, unless null) the screen asked for, if any. */
    private static Intent nextStartedService(String className, String action) {
        Intent intent;
        // Each call removes the recorded starts it reads, up to and including the match; starts
        // that do not match are lost to later searches. When the queue is empty, the method
        // returns null.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(className)
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    private static void allowWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // The mode is set for this process's uid and the app package: MODE_ALLOWED grants write
        // settings and MODE_ERRORED denies it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
