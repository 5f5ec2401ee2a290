/*
 * Shows a soundboard's tracks in a RecyclerView and plays them through a bound audio service,
 * while a second bound cache service keeps per-track download records. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves the list, unbinds and
 * unregisters them. The playlist is built directly from resource arrays, or, when it counts as
 * expandable, it is loaded or expanded by a playlist-manager service. That service answers by
 * broadcast, after which the activity swaps in the new list, resyncs the audio service and redraws
 * the rows. Context-menu actions set a track as ringtone, notification or alarm after
 * write-settings and storage checks, share it, show its track info through metadata tasks, or
 * manage its cached copy. The pending permission fields carry the chosen track across these
 * asynchronous prompts.
 */
package com.fenvenix.lbrfcse.app035;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own listener for the transport buttons and for the track adapter's click and
 * context-menu callbacks, so all three flows end in methods of this class.
 */
public class Audio26537 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
    /**
     * Values 1 to 3 serve as permission request codes, as context-menu group ids and as
     * pendingPermissionType values. A menu choice, the later permission result and the set-sound
     * call can therefore be matched by the same number.
     */
    private static final int REQ_PERMISSION_SET_RINGTONE = 1;
    private static final int REQ_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQ_PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell it from a runtime permission request.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Dialog ids passed to showDialog, then handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one helper; it is used only in
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Set to true once onServiceConnected has run; onStop clears it together with serviceStarting
     * when it unbinds.
     */
    private boolean serviceBound = false;

    /**
     * True from the moment a bind is requested until onStop unbinds. onStart uses it to avoid a
     * second bind before the first connects, and onStop uses it to unbind a connection that may
     * not have completed yet.
     */
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private CacheObserver cacheObserver;
    /**
     * -1 in both fields means no set-sound operation is waiting. Every branch that ends or
     * abandons the operation resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Fields that back the track info dialog. onPrepareDialog reads them and onSaveInstanceState
     * and onCreate carry them across a recreation, so the dialog can be rebuilt with the same text
     * and scroll offset.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is saved in the instance state while non-null,
     * which lets onCreate tell that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when its listener reports.
     */
    TrackInfoTask metadataTask;
    /**
     * Saved and restored with the instance state; isNewStreamUrl compares a stream uri against it.
     */
    volatile String lastErrorHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastPosition = -0x20000001;
    private int lastSeekPosition = -0x20000001;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, either when the service connects or when the track list is refreshed with a
     * service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the binding to the playback service. On connect it either gives the service this
     * activity's playlist or adopts the service's equal one, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service instance, which is unwrapped here to
            // call the service directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Both are needed: without a playlist there is nothing to hand over, and without a
            // service nothing to hand it to.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist. Player type 1 and auto-resume off
                // match what playTrack and the context-menu actions set before each command.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // This is the playlist for this activity, so attach to it.

                    playlist = servicePlaylist;
                    // Same settings as in the empty-service branch, applied after this activity
                    // switches to the service's own playlist instance.
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the service's instance so row states follow what
                    // the service changes.
                    TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play waits for this point because playTrack does nothing without
                // audioService. An explicit track index wins over autoPlayPending, which plays
                // track 0; both are cleared so the request fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService itself is set to null in
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the binding to the cache service. On connect it selects the cache files and starts a
     * CacheSyncTask to check the records against the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // selectCache runs before mergeCache, so the per-activity cache file is merged into
            // the cache selected just before it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio26537_cache.dat");
            // The cache records are then reconciled with the files on disk.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it is set
            // before execute.
            cacheSyncTask.activity = Audio26537.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache observer is dropped together with the cache connection.
            cacheObserver = null;
        }
    };

    /**
     * Builds the "listening to" share text for one item. Example: title "Rain", artist "Band", no
     * album, year "1999" gives "Rain (Band, 1999)". If the item has a shareable uri, " " plus the
     * uri is appended. A null item formats an empty title into the string.
     */
    private String describeItem(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            // Without a title the uri stands in, and artist, album, year and uri are not added in
            // that case.
            if (itemTitle == null || itemTitle.length() == 0) {
                itemTitle = "";
                if (item.uri != null && item.uri.length() > 0) {
                    itemTitle = item.uri;
                }
            } else {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean artistPresent = (itemArtist != null && itemArtist.length() > 0);
                boolean albumPresent = (itemAlbum != null && itemAlbum.length() > 0);
                boolean yearPresent = (itemYear != null && itemYear.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (artistPresent || albumPresent || yearPresent) {
                    itemTitle += " (";
                    if (artistPresent) {
                        itemTitle += itemArtist;
                        if (albumPresent) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (yearPresent) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (albumPresent) {
                        itemTitle += itemAlbum;
                        if (yearPresent) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (yearPresent) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                // The uri is appended only to titled items, because untitled ones already show it
                // as their title.
                if (item.hasShareableUri() &&
                        (itemTitle != null && itemTitle.length() != 0)) {
                    itemTitle += " " + item.uri;
                }
            }
        }
        // The built title is formatted into the listening_to string resource.
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Checks for permission to write to external storage, prompting if necessary, then sets the sound.
     **/

    private void requestStorageThenSet(final int type, final int index) {
        // Stored before any prompt, because the rationale dialog, onRequestPermissionsResult and
        // onActivityResult all read the track and type back from these fields.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // Storage permission is checked only after canWriteSettings has passed, both in
        // onContextItemSelected and on return from the settings screen.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio26537.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is made only after the user
            // confirms in the app's own dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio26537.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1 to 3), so
                                // onRequestPermissionsResult can choose ringtone, notification or
                                // alarm from it.
                                ActivityCompat.requestPermissions(Audio26537.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending operation, so a
                                // later result cannot act on this track.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No rationale needed, so the system prompt is shown at once; the result arrives
                // in onRequestPermissionsResult under the same type code.
                ActivityCompat.requestPermissions(Audio26537.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: the type maps straight to its RingtoneManager constant. A
            // type outside 1 to 3 matches no case and sets nothing.
            switch (type) {
                case REQ_PERMISSION_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_PERMISSION_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_PERMISSION_SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The sound was handled synchronously, so the pending state is cleared right away.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list. maxAgeMillis travels as the
     * MAX_AGE_MILLISECS extra.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The explicit component targets the playlist manager service, and its answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.action.LOAD",
                null, this, Audio26537_PlaylistManager.class);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME", "Audio26537_playlist.json");
        // onCreate passes 0 here while track info is showing or being fetched, and one day
        // otherwise; onRestart also passes one day.
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item plus optional stream metadata. Artist, album and
     * year are always emptied, so onPrepareDialog hides those sections, and description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, TrackData data) {
        String eol = System.getProperty("line.separator");
        // Compared by reference with TrackData.empty(), so only the shared empty instance or null
        // takes this branch, which leaves the stream section empty and hidden.
        if (data == null || data == TrackData.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            trackInfoTitle = item.title;
            // A stream title goes below the item title after two line separators; with "\n" as
            // separator, "Radio" and "Song" give "Radio\n\nSong".
            if (data.getStreamTitle().length() > 0) {
                trackInfoTitle +=
                        eol + eol + data.getStreamTitle();
            }
            // Five lines joined by the system line separator. The status reads online for any
            // non-zero status and offline for 0, followed by current and unique listeners, peak,
            // maximum and bitrate.
            trackInfoShoutcast = getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, data.peakListeners) + eol + getString(R.string.metadata_max_listeners, data.maxListeners) + eol + getString(R.string.metadata_bitrate, data.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata listeners once a fetch ends, or directly for a stream that is not
     * new. Handler posts run the dialog work on the thread the activity was created on, which is
     * the main thread.
     */
    void showTrackInfoAndDialog(final AudioItem item, final TrackData data) {
        // Cleared first, so a state save from now on no longer records a fetch in progress.
        metadataTask = null;
        pendingItem = null;
        // The handler field is final and set at construction, so this check passes for any live
        // instance.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so a later showDialog
                    // builds it again from onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist and stores it, so
     * getRepeatMode returns it on the next launch. A null or empty toastText skips the toast,
     * which is how the options menu uses it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Persist repeat mode by saving it in shared preferences
        SharedPreferences settingsFile = getSharedPreferences("com.fenvenix.lbrfcse.app035.SoundBoardActivity", Context.MODE_PRIVATE);
        // The same preference file and REPEAT_MODE key are read back by loadRepeatMode; the value
        // is the enum constant name and commit writes it synchronously.
        if (settingsFile != null) {
            SharedPreferences.Editor editor = settingsFile.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Let the user know
        if (toastText != null && toastText.length() > 0) {
            // One Toast is created lazily and reused, so quick repeated taps replace its text
            // instead of stacking toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The click listener tells the choices apart by its which argument. The cancel listener covers
     * closing the dialog without a choice.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share the one click listener, and cancelling without a choice goes to the
        // cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * True only for a non-null uri that differs from lastErrorHtml; a null uri returns false.
     */
    private boolean isNewStreamUrl(String url) {
        return (url != null && !url.equals(lastErrorHtml));
    }

    /**
     * Stops the one-second position refresh that progressUpdater posts on the seek bar.
     */
    void cancelProgressTimer() {
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Starts the position refresh again; progressUpdater reschedules itself while playing.
     */
    void startProgressTimer() {
        if (seekBar != null) {
            seekBar.post(progressUpdater);
        }
    }

    /**
     * Done once the track info fields are filled: the info dialog opens scrolled to the top, as in
     * showTrackInfoAndDialog.
     */
    void updateTrackInfoStrings() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows the app's own dialog before the system write-settings screen. On OK the screen opens
     * with request code REQ_WRITE_SETTINGS and onActivityResult resumes with the storage step;
     * declining or cancelling clears the pending operation.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings page for this package
                        // directly.
                        intent.setData(Uri.parse("package:com.fenvenix.lbrfcse.app035"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // Points the service at the given playlist, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debug();
                // When the service still holds the same content as the current playlist, the index
                // search is skipped and only the play position is carried over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as the same item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // If neither lookup finds it the index stays -1, which the validity
                            // check then rejects.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 when the track is missing from the new list,
                    // leaves the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play position is copied whenever the service has a list, so moving the
                // service to the new instance resumes the track where it was.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            // Also reached when the service has no playlist yet, so a fresh service always
            // receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private String statusText;

    /**
     * The text is kept in statusText so onSaveInstanceState can save it and onCreate can show it
     * again.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        // The view is found lazily, and the lookup is repeated after playTrack or onStop have
        // cleared it.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays the track at index through the service. The playlist's current index is set first,
     * even when nothing is played afterwards.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so an index the adapter cannot resolve returns null
        // here and nothing is played.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Without a connected service the call ends here; the track starts only once the service
        // is bound.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoResume(false);
            // The service is started with its own play action and the track index, and the service
            // picks the track from that extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next showTrackTitle looks the view up again.
            trackTitleView = null;
            // Binds only when there is no connection yet; serviceStarting then stops onStart from
            // binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise true only when the file
     * exists at the path the cache service gives for that name.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Receives local broadcasts from the playback service. All of them are ignored unless the
     * service is on this activity's playlist, so events from another list do not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            // A state change only redraws all rows, because the adapter shows per-row state.
            if ("com.fenvenix.lbrfcse.app035.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.STATE");
                int extraPlayerType = intent.getIntExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvenix.lbrfcse.app035.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position update is dropped; onStop sets it to null.
                if (seekBar == null) {
                    return;
                }
                // The seek position arrives in the broadcast, with 0 when the extra is missing,
                // and is shown both on the bar and as formatted time.
                int position = intent.getIntExtra("com.fenvenix.lbrfcse.app035.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            } else if ("com.fenvenix.lbrfcse.app035.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.fenvenix.lbrfcse.app035.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvenix.lbrfcse.app035.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title text unchanged.
                String errorMessage = intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvenix.lbrfcse.app035.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvenix.lbrfcse.app035.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded or expanded lists replace the current
     * playlist, a failed load triggers expansion from resources, and expansion errors stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old playlist. It is true when the service has no list or
                // holds this one.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list back through a static accessor rather than the
                // broadcast; a null result leaves everything unchanged.
                Playlist loadedPlaylist = Audio26537_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Current repeat and shuffle modes replace whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Resync first, so the service's current track and position move to the new
                    // instance before the rows are rebuilt.
                    syncServicePlaylist(playlist);
                    // Also runs any pending auto-play once the service exists.
                    refreshTrackList();

                    // Only the loaded case saves here; expansion already asks the manager to save
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // Applied again after the resync, because the resync returns early when the
                    // service is on a different list.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from the resource arrays
                // and its result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that no save is started here and the
                // refresh animation from expandPlaylist is stopped at the end.
                boolean updateService =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // Get the loaded playlist
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio26537_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Stopped even when no playlist was returned, so the animation cannot keep
                // spinning after an empty result.
                stopRefreshAnimation();
            } else if ("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // action available if needed
            } else if ("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; without the extra nothing happens.
                String statusString = intent.getStringExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error is acted on, by ending the animation that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks every playlist item's cache record off the main thread and corrects it against the
     * files on disk, the network and the service's play state. It returns whether any record
     * changed, and only then are the rows redrawn. onStop cancels it, and each loop checks
     * isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the creator before execute; all state is read through it.
         */
        Audio26537 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once at the start; the loops below go through activity.playlist.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Network state is sampled once per run, and every item is judged against the same
                // two values.
                boolean wifi = NetworkState.isWifiConnected();
                boolean mobile = NetworkState.isMobileConnected();

                // With a service, play states are checked as well as files; the else branch checks
                // files only.
                if (activity.audioService != null) {

                    // Besides checking the cached files, bring the cache state of the
                    // service's current item in line with the service's play state.

                    boolean isAudioServicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item stands in, so no item in
                    // this list counts as the service's item.
                    AudioItem servicePlaylistCurrentItem = isAudioServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Stops early once cancelled; the changes made up to that point stay in the
                    // cache service.
                    for (int i = 0; (i < count && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        // Computed for every item, including ones without a cache record, because
                        // the play-state update below does not need one.
                        boolean isServiceItem = item.isSameAs(servicePlaylistCurrentItem);

                        // Items without a record are skipped in the file check.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A cached flag survives only with Wi-Fi up and the file present.
                            // Example: with Wi-Fi off every cached item is marked uncached, even
                            // when its file exists.
                            if (cacheItem.cached) {
                                if (!(wifi && activity.isCacheFileAvailable(cacheItem.filename))) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record not yet flagged cached becomes cached with
                                // Wi-Fi and the file, and otherwise goes back to NONE. It counts
                                // as a change either way.
                                if (wifi && activity.isCacheFileAvailable(cacheItem.filename)) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Read from the record fetched above, before the updates in this
                            // iteration.
                            CacheItem.CacheState cacheItemStatus = cacheItem.state;
                            // On mobile data a QUEUED item that can be downloaded and is not a
                            // live stream starts downloading now; this does not set changed.
                            if (mobile && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                // Start downloading a queued item now.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Passed item.uri, the same key used for the record lookups
                                    // above.
                                    activity.audioCacheService.downloadNow(item.uri);
                                }
                            } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING) || (cacheItemStatus == CacheItem.CacheState.STREAMING)) {
                                // The item is marked as playing or streaming.
                                if (!isAudioServicePlaying || !isServiceItem) {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not playing from this list is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The item the service is on gets STREAMING, PLAYING or PAUSED from the
                        // service. A stopped service leaves the record as it is.
                        if (isAudioServicePlaying && isServiceItem) {
                            // We have an audioService that is playing this item.
                            if (activity.audioService.isPlaying()) {
                                // Streaming and playing from file get different states, so rows
                                // can tell the two apart.
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;

                            } else if (activity.audioService.isPaused()) {
                                // Paused gets its own state, and a service that is neither playing
                                // nor paused changes nothing.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // Without a service, only check the cached files.

                    int count = activity.playlist.size();
                    // Same file checks as the branch above, without the QUEUED download start or
                    // play-state updates.
                    for (int i = 0; (i < count && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A cached item that still has Wi-Fi and its file needs no change, so
                            // it skips the changed flag.
                            if (cacheItem.cached) {
                                if (wifi && activity.isCacheFileAvailable(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(uri, false);
                            } else {
                                // Uncached records matter only in the DOWNLOADED state; all others
                                // are left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifi && activity.isCacheFileAvailable(cacheItem.filename)) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the updates above.
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the rows as they are.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

            /* Do nothing */

        }
    }

    /**
     * Before API 23 (M) the permission is granted at install, so this step is skipped there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when no TelephonyManager is returned or its phone type is anything but PHONE_TYPE_NONE.
     * Only a device reporting no phone radio returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state, so read-only or removed storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, item not a live
     * stream, and telephony present for ringtones. The first failure shows its own toast. Example:
     * index 7 in a five-track list fails isValidIndex, so the item stays null and the
     * could-not-get-item toast shows.
     */
    private void setAsSound(int trackIndex, int type) {
        // getSoundTypeName throws for an unknown type, so a type outside the three constants fails
        // at this toast too.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio26537.this, getString(R.string.unable_to_set_no_external_storage, (getSoundTypeName(type))), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {

                    // The actual work is handed to SetRingtoneService with the item, the
                    // playlist's folder and the RingtoneManager type; its result arrives by local
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvenix.lbrfcse.app035.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvenix.lbrfcse.app035.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvenix.lbrfcse.app035.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types used here and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    /**
     * Returns "soundboard_event": the lowercased "Soundboard" plus a suffix.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards, then starts the refresh animation. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR with ERROR_EXPANDING, and both stop the animation again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio26537_PlaylistManager.class);
        // A skeleton list with the same name, id and mode sources as the directly built list in
        // onCreate.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio26537/playlist_1";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        // The skeleton is handed to the manager through its static holder before the service
        // starts, so the service can fill it in.
        Audio26537_PlaylistManager.setLoadedPlaylist(playlist);
        // Resource ids are passed rather than contents, so the service reads the arrays itself.
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26537_track_files);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26537_track_titles);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26537_track_descriptions);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26537_track_types);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME", "Audio26537_playlist.json");
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Without the options menu yet, this only records the request, and onCreateOptionsMenu
        // starts the animation later.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and runs any pending auto-play. The first call
     * creates the adapter and later calls swap its playlist, after which the saved scroll position
     * is restored.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives the activity as context and as both track listeners, plus the row
        // layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26537));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores after every refresh, so a reload returns to the row that saveListPosition
        // stored.
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play needs the service; without it the request stays set for
                // onServiceConnected.
                if (autoPlayTrack >= 0) {
                    // True when the service holds some other list.
                    boolean playlistChanged = (playlist.isSamePlaylist(audioService.getPlaylist())) ? false : true;
                    // Auto-play starts only on a stopped service, or on a paused one that holds
                    // another list. Example: service paused on this same list, so nothing is
                    // started, but the request is still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playlistChanged = (playlist.isSamePlaylist(audioService.getPlaylist())) ? false : true;
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads the stored mode first, then falls back to the playlist, then the service, and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the fallbacks apply only when it
        // returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Supplies the shuffle mode used for new and reloaded playlists and for the shuffle toggle.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private final static String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the name saved by setRepeatMode and turns it back into the enum, with OFF as the
     * default name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settingsFile = getSharedPreferences("com.fenvenix.lbrfcse.app035.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (settingsFile != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String modeName = settingsFile.getString(KEY_REPEAT_MODE, defaultMode);
            // Enum valueOf throws IllegalArgumentException when the stored name matches no
            // constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Stored in the activity's own preferences from getPreferences, separate from the named file
     * that holds the repeat mode.
     */
    private final static String KEY_LIST_INDEX = "listIndex";

    private void restoreListPosition() {
        SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
        if (options != null) {
            int defaultPosition = 0;
            // Row 0 when nothing was saved yet.
            int listIndex = options.getInt(KEY_LIST_INDEX, defaultPosition);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row so restoreListPosition can scroll back to it after a
     * refresh or a new launch.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
            if (options != null) {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this activity's playlist, whether or not audio is currently
     * sounding; false when either is null.
     */
    private boolean isPlaylistPlaying() {
        return (audioService == null || playlist == null) ? false
                : playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in refreshAnimating, which is saved with the instance state and acted on in
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears refreshAnimating, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The current list goes to the manager through its static holder, and the SAVE action writes
     * it to the same JSON file that loads read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.action.SAVE",
                null, this, Audio26537_PlaylistManager.class);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME", "Audio26537_playlist.json");
        Audio26537_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set when the menu is created with a refresh entry, and null when that entry was removed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu entry is kept; it is true for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefresh;

    /**
     * Whether the playlist comes from the manager. It controls the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Becomes true in onRetainCustomNonConfigurationInstance during a configuration change and
     * false again in onPause. onDestroy and onUserLeaveHint stop playback only while it is false.
     */
    private boolean retainingInstance;

    /**
     * Negative indexes are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 to 3 for the sound types, 4 for share) and the item id
     * carries the track index; onContextItemSelected reads both back. No menu is built for an
     * invalid index.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the allow flag and a phone radio, and the other entries
        // only their flags.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(REQ_PERMISSION_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(REQ_PERMISSION_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(REQ_PERMISSION_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio26537_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static helper shared by all instances, with "material" as the argument.
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the write-settings screen returns. If the permission is now granted and a track
     * is still pending, the storage step runs next; otherwise the pending operation is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both pending values must still be set, because a cancelled dialog or a
                    // finished operation clears them.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop act only with a service. Previous and next go to the
     * service when it holds this playlist, and otherwise just move the local cursor and redraw.
     * The repeat indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {

                // The service gets this playlist before the play command, so the index below
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                // The current index is sent, or 0 without a playlist, together with player type 1.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0).putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Routed to the service only when it holds this playlist, so the buttons never skip
            // tracks in another list.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Only the local cursor moves, and the redraw shows the new current row.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.TriggerType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;
            String toastText;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: ONE_TRACK becomes
            // ALL_TRACKS with the repeating-all toast.
            Playlist.RepeatMode mode = getRepeatMode();
            String toastText = null;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
                default:
                    break;
            }
            // Any other mode leaves toastText null and changes nothing.
            if (toastText != null) {
                setRepeatMode(mode, toastText);
            }
        }
    }

    /**
     * Handles the track context menu. The item id is the track index and the group id picks the
     * action. Sound actions go through write-settings and storage checks, and the others share,
     * fetch info, download, delete or control playback of that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 marks an item that is not a track entry and goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = null;
        int menuGroupId = menuItem.getGroupId();
        switch (menuGroupId) {
            case REQ_PERMISSION_SET_RINGTONE:

                // Set as ringtone

                if (ringtoneAllowed) {
                    // Write-settings comes first; once granted, onActivityResult continues with
                    // requestStorageThenSet, which ends in setAsSound.
                    if (!canWriteSettings()) {
                        requestWriteSettingsThenSet(REQ_PERMISSION_SET_RINGTONE,
                                trackIndex);
                    } else {
                        requestStorageThenSet(REQ_PERMISSION_SET_RINGTONE,
                                trackIndex);
                    }
                }
                break;
            case REQ_PERMISSION_SET_NOTIFICATION:

                // Set as notification sound

                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsThenSet(REQ_PERMISSION_SET_NOTIFICATION,
                                trackIndex);
                    } else {
                        requestStorageThenSet(REQ_PERMISSION_SET_NOTIFICATION,
                                trackIndex);
                    }
                }
                break;
            case REQ_PERMISSION_SET_ALARM:

                // Set as alarm sound

                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsThenSet(REQ_PERMISSION_SET_ALARM,
                                trackIndex);
                    } else {
                        requestStorageThenSet(REQ_PERMISSION_SET_ALARM,
                                trackIndex);
                    }
                }
                break;
            case 4:

                // Share

                if (shareAllowed) {

                    // Stays null when the playlist or item is missing, so only the error toast
                    // shows.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // The item's own description is shared; an empty result falls back to
                            // the app label.
                            String shareText = describeItem(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, defaultLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:

                // Show track info

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Set before showDialog, because preparing the progress dialog reads it to
                        // start the fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:

                // Play song now (starts download, auto starts when done)

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    // Only downloadable, non-live items can be fetched for later play; other items
                    // do nothing.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        PendingIntent autoplayIntent = null;
                        // Each PendingIntent gets its own request code from PendingIds, so
                        // otherwise equal intents do not resolve to one shared PendingIntent.
                        int requestCode = PendingIds.next();
                        Playlist destPlaylist = playlist;
                        String songtitle = item.title;
                        // Intent to play the track once the download ends. It carries the index,
                        // player type 1, the playlist id, the manager's action prefix and the
                        // title when there is one.
                        Intent autoplayServiceIntent =
                                new Intent("com.fenvenix.lbrfcse.app035.audio.action.PLAY", null, this,
                                        AudioService.class)
                                .putExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX", trackIndex)
                                .putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE", 1);
                        if (destPlaylist != null) {
                            autoplayServiceIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYLIST_ID",
                                    destPlaylist.id);
                        }
                        autoplayServiceIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio26537_PlaylistManager.getActionPrefix());
                        if (songtitle != null && !songtitle.isEmpty()) {
                            autoplayServiceIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.TITLE",
                                    songtitle);
                        }
                        // A nested PendingIntent reloads the saved JSON list, so the playlist can
                        // be restored before playback.
                        Intent playlistLoadIntent = Audio26537_PlaylistManager.createLoadIntent(this, "Audio26537_playlist.json");
                        autoplayServiceIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIds.next(), playlistLoadIntent, 0));
                        autoplayIntent =
                                PendingIntent.getService(this, requestCode,
                                        autoplayServiceIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // intent carries the same uri and the autoplay PendingIntent.
                            if (audioCacheService != null) {

                                audioCacheService.download(item.uri, false, true, autoplayIntent);

                            } else {
                                Intent serviceIntent = new Intent("com.fenvenix.lbrfcse.app035.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class).putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.AUTOPLAY", true).putExtra("com.fenvenix.lbrfcse.app035.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:

                // Cache song only (starts download, no auto-play)

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Downloads without auto-play, directly or through a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null) {

                            audioCacheService.downloadNow(item.uri);

                        } else {
                            Intent serviceIntent = new Intent("com.fenvenix.lbrfcse.app035.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class).putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:

                // Do not cache song

                if (playlist != null) {
                    // Cancelling works only with a bound cache service; without one this choice
                    // does nothing.
                    if (audioCacheService != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            case 14:
            // Both ids play the track just as a plain row click does.
            case 15: {

                // Play

                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16:

                // Pause

                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    // Sent only when the service holds this playlist and the row is its current
                    // track, so pausing another row has no effect.
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:

                // Stop

                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:

                // Refresh song info

                if (audioService == null || playlist == null) {
                    break;
                }
                // Resetting song info zeroes the cached size, and for the service's current track
                // also resets the play position.
                boolean serviceIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                RecyclerView.Adapter adapter = null;
                boolean needNotifyDataSetChanged = false;
                if (serviceIsPlaying && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                    }
                    needNotifyDataSetChanged = true;
                } else if (audioCacheService != null) {
                    // Without a cache service this path changes nothing and skips the redraw.
                    audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                    needNotifyDataSetChanged = true;
                }
                if (needNotifyDataSetChanged) {
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:

                // Delete cached song

                if (playlist != null) {
                    // Without a bound cache service the deletion goes through a DELETE intent;
                    // with one it is called directly.
                    if (audioCacheService == null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            Intent serviceIntent = new Intent("com.fenvenix.lbrfcse.app035.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class).putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    } else {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every matched group reports the event as handled, even when its allow flag blocked the
        // action.
        return true;
    }

    private TextView trackTitleView;
    private SeekBar seekBar;

    private TextView currentTimeView;

    private int toolbarSwatch;

    /**
     * -1 until onCreate fills it with the app's default label id, which the share fallbacks pass
     * to AppLabels.
     */
    int defaultLabelId = -1;

    /**
     * Fixed flags for the share action and the context-menu entries; shareAsAction promotes share
     * to the toolbar.
     */
    private boolean shareAsAction = true;
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play extra and gets the
     * playlist. If the manager is busy the broadcasts deliver it; expandable lists are loaded
     * through the manager; other lists are built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio26537_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once per instance.
        if (defaultLabelId == -1) {
            defaultLabelId = AppLabels.getDefaultLabelId(Audio26537.this);
        }
        boolean retainedTrackInfo = false;

        // Everything restored here was written by onSaveInstanceState.
        if (savedInstanceState != null) {
            retainedTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY, false);
            trackInfoShowing = retainedTrackInfo;
            lastErrorHtml = savedInstanceState.getString(LAST_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved pendingItem means a fetch was running, and it counts as retained track info
            // just like a showing dialog.
            if (pendingItem != null) {
                retainedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            // The restored status text is shown again right away.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATING_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            final String extraAutoPlayTrack = "AutoPlayTrack";
            final String extraFromNotification = "fromNotification";
            // -1 when the extra is absent, so no track auto-plays.
            autoPlayTrack = intent.getIntExtra(extraAutoPlayTrack, -1);
            intent.getBooleanExtra(extraFromNotification, false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made and its
        // broadcast delivers the list.
        if (!Audio26537_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track type and file arrays whether the list must come from the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio26537_track_types, R.array.Audio26537_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;
                if (!trackInfoShowing && !retainedTrackInfo) {
                    // One day. With the track info dialog showing or pending, the maximum age
                    // stays 0.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // With maxAge 0 a saved list of any age is treated as too old; with one day, a
                // list saved within the last day qualifies.
                startPlaylistLoad(maxAge);
            } else {
                // Built right away from the four resource arrays, with the same name and
                // class-name id that expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio26537/playlist_1";
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio26537_track_files,
                        R.array.Audio26537_track_titles,
                        R.array.Audio26537_track_descriptions,
                        R.array.Audio26537_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // Creates the adapter and runs any pending auto-play now that a playlist exists.
                refreshTrackList();
            }
        } else {
            // With saved state, the restored playlistExpandable and needRefresh stay as they were;
            // a fresh launch computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio26537_track_types, R.array.Audio26537_track_files);
                needRefresh = playlistExpandable;
            }
            // Restarts the animation for an expansion still running from before.
            if (Audio26537_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Stored once at creation so onPause can tell a rotation from the screen being left.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Creates the track info and progress dialogs on first showDialog. The info dialog's view is
     * kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and closing either way
     * clears trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO: {

                LayoutInflater li = LayoutInflater.from(Audio26537.this);
                // The inflated view is stored so each later prepare fills the same instance.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Audio26537.this);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg, int which) {

                                // The OK button and cancel both clear the flag, so the dialog is
                                // not restored after recreation.
                                trackInfoShowing = false;

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dlg) {

                                trackInfoShowing = false;

                            }
                        })
                        .create();

            }
            break;

            // Indeterminate progress dialog shown while track info is fetched; preparing it starts
            // the fetch.
            case DIALOG_GETTING_TRACK_INFO: {

                ProgressDialog indeterminateProgressDialog = new ProgressDialog(Audio26537.this);
                indeterminateProgressDialog.setMessage(getString(R.string.getting_track_info));
                indeterminateProgressDialog.setIndeterminate(true);
                indeterminateProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling stops the running fetch and removes the dialog. Without a
                        // task only the default cancel happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                dialog = indeterminateProgressDialog;

            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, promotes share to an always-shown action or removes it, and keeps
     * the refresh entry only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is stored only when the refresh entry is kept, so start and
        // stopRefreshAnimation touch it only then.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A request that came before the menu existed is carried out here.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Playback is stopped when the activity is really destroyed, but not during a
        // configuration change that retains an instance.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        // A running fetch is cancelled so its listener does not act on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Handled items return true and all others go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {

                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            // Each repeat choice needs a playlist and stores the mode without a toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.share: {

                handled = true;

                String shareText = "";
                // With a current track the service's now-playing text is used, skipped when empty
                // or equal to the no-track string, followed by a shareable uri. Without one, the
                // playlist's current item is described.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String itemDescription = audioService.getNowPlayingText();
                    if (itemDescription != null) {
                        if (itemDescription.length() > 0) {
                            if (!itemDescription.equals(getString(R.string.no_track))) {
                                shareText = getString(R.string.listening_to, itemDescription);
                            }
                        }
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + playingItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            shareText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // Falls back to "listening to" with the app label, so the share text is never
                // empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, defaultLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

            }
            break;

            case R.id.refresh: {

                handled = true;
                // The position is saved before expanding, so the rebuilt list scrolls back to the
                // same row.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

            }
            break;

            case R.id.stop: {

                handled = true;

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                }

            }
            break;

        }

        // Handled items return true without calling the superclass.
        boolean result = true;

        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * -1 until onCreate reads the display.
     */
    private int initialRotation = -1;

    /**
     * Stops playback when leaving the screen, except when the display rotation changed. It also
     * saves the list position and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // Example: rotation 0 recorded and 0 now sends the stop command, while after
                    // turning to rotation 1 it is not sent, so a rotation keeps the sound going.
                    if (initialRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveListPosition();

        // Cleared here and set again only by onRetainCustomNonConfigurationInstance, which comes
        // after onPause during a configuration change.
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the stored text into the inflated view. For the progress dialog,
     * starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO: {
                // After the dialog is closed the stale view is not refilled.
                if (trackInfoShowing) {
                    // The view exists only after onCreateDialog has inflated it.
                    if (trackInfoView == null) {
                        return;
                    }
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the no-title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text of each section are shown or hidden together,
                    // depending on whether its field is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    // Same show-or-hide pattern for the album section.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    // Same show-or-hide pattern for the year section.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream section is empty for non-stream or empty metadata, so
                    // fillTrackInfo's empty string hides it.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    // The description is the section most likely to need scrolling, so the saved
                    // offset is restored only here.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after layout; scrolling before the
                                // text is measured would have no room to move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Preparing the progress dialog is what starts the metadata fetch, so each showDialog
            // for it starts one fetch. Live streams are fetched over HTTP only when
            // isNewStreamUrl reports the uri as new; otherwise the info dialog opens with no
            // stream data.
            case DIALOG_GETTING_TRACK_INFO: {
                // Without a pending item there is nothing to fetch, so the progress dialog is just
                // removed.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // Live stream metadata
                        if (isNewStreamUrl(pendingItem.uri)) {
                            // Captured in a final local, because the listener runs later, after
                            // pendingItem has been cleared.
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            TrackInfoTask.Listener trackInfoListener =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(TrackData metadata) {
                                            metadataTask = null;
                                            pendingItem = null;
                                            // The listener clears the task and pending item before
                                            // showing the result.
                                            showTrackInfoAndDialog(item, metadata);
                                        }
                                    };
                            HttpMetadataTask task =
                                    new HttpMetadataTask(trackInfoListener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A stream that is not new skips the network and opens the dialog with
                            // empty metadata.
                            showTrackInfoAndDialog(pendingItem, TrackData.empty());
                        }
                    } else {
                        // Local files and remote items report through a separate callback class
                        // instead of showTrackInfoAndDialog.
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoTask.Listener trackInfoListener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackData metadata) {
                                        metadataTask = null;
                                        pendingItem = null;
                                        new Audio26537_TrackInfoCallback(Audio26537.this, item).onTrackInfo(metadata);
                                    }
                                };
                        if (item.isAsset()) {
                            // If it's an asset, read the metadata from the asset file.
                            AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoListener);
                            // Stored before the file is opened, so a cancel during the fetch can
                            // reach it.
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                AssetFileDescriptor afd = null;
                                // Asset paths are relative to the playlist folder: folder "sounds"
                                // and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder
                                // leaves the uri as it is.
                                String parent = playlist != null ? playlist.folder : null;
                                if (parent != null && !"".equals(parent)) {
                                    path = parent + "/" + path;
                                }
                                // Throws IOException when no such asset exists.
                                afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the fetch state is cleared and the info dialog still
                                // opens, showing the title and description only.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote item metadata
                            RemoteItemTask task = new RemoteItemTask(trackInfoListener);
                            // Remote items pass their uri to the remote fetch task.
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted rather than removed at once, so the dialog being prepared is not
                    // removed from inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Marks the submenu item for the current repeat mode before the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    // OFF and any unknown mode check the off item.
                    case OFF:
                    default:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the answer to the storage prompt. The request code is the pending type, so a grant
     * sets the matching sound for pendingTrackIndex and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_SET_RINGTONE:
                // An empty result array, as from an interrupted request, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // Cleared after every result, including codes handled by the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only manager-built lists are refreshed on return. An expanded status runs the expansion
     * again, and a saved one loads the file with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // Any other status, such as a load or expansion still running, leaves the list alone.
            PlaylistStatus status = Audio26537_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change, so onDestroy does not stop playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate; changing a
     * value makes older saved state unreadable.
     */
    final private static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    final private static String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    final private static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    final private static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    final private static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    final private static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    final private static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    final private static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    final private static String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    final private static String NEED_REFRESH_KEY = "NeedRefreshAction";
    final private static String REFRESH_ANIMATING_KEY = "StartProgressWhenActionReady";
    final private static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    final private static String LAST_7_HTML_KEY = "LastBad7Html";
    final private static String STATUS_TEXT_KEY = "StatusText";

    /**
     * Saves dialog, fetch, refresh and status state for onCreate to restore after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while non-null, so its presence in the bundle tells onCreate a fetch was
        // running.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_7_HTML_KEY, lastErrorHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, trackInfoShowing);
        // The live scroll offset is captured only while the dialog shows; otherwise the saved key
        // is left out and onCreate reads 0.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
                }
            }
        }
        // Saved even when null, and a null string restores as null.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_ANIMATING_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback and cache services if not already bound, and registers the three
     * receivers once each, all undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on each start, so a changed preference applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped while bound or while a bind is pending, so two binds never overlap.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                // The bind intent uses the soundboard start action with player type 1;
                // onServiceConnected then hands over the playlist.
                Intent intent = new Intent("com.fenvenix.lbrfcse.app035.soundboard.action.START", null, this,
                        SoundboardService.class).putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE",
                        1);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service's connection starts the cache sync task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered only when null; onStop unregisters and nulls it, so each start registers
        // exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvenix.lbrfcse.app035.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvenix.lbrfcse.app035.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvenix.lbrfcse.app035.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvenix.lbrfcse.app035.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvenix.lbrfcse.app035.broadcast.ERROR");
            // The default category keeps the filter matching the broadcasts sent for these
            // actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvenix.lbrfcse.app035.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvenix.lbrfcse.app035.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Playlist manager results reach this activity only between onStart and onStop.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvenix.lbrfcse.app035.Audio26537.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Saves the list if the manager is idle, cancels the cache sync, unbinds both services,
     * unregisters receivers, drops cached views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so two writes to the same file cannot
        // overlap.
        if (playlistExpandable) {
            if (!Audio26537_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled before unbinding, so the loops stop early instead of working on an unbound
        // cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even a connection still starting, then clears both flags so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unregistered in the same manager they were registered with.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped views are looked up again after restart; the seek bar stops position updates
        // while null.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so the saved state does not restart the animation.
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch and keeps the previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bodySwatch) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    /**
     * Runs when the user leaves the screen, as by pressing Home. Playback is stopped unless a
     * configuration change is retaining the instance.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    /**
     * Supplies the main audio layout, which holds the recycler and ad views used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created with the activity on the main thread, so its posts run there.
     */
    final private Handler handler = new Handler();

    /**
     * Each run flips the current-time view between visible and invisible; the first run hides it,
     * since blinkVisible starts false.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Refreshes the seek bar and time text from the service's position, then posts itself again
     * after 1000 ms while the service plays. It stops once playback ends, the seek bar is null or
     * the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position; the bar gets -1 and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Without this check the loop would keep polling a paused or stopped service.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
