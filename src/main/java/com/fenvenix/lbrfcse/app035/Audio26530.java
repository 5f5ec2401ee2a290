/*
 * Runs a track-list screen. In onStart it binds to an audio playback service and an audio cache
 * service, and it turns button taps and context-menu choices into start intents for those
 * services. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, requested from a playlist manager service whose LOADED,
 * NOT_LOADED and EXPANDED broadcasts reach PlaylistManagerReceiver, which passes each result to
 * the playback service through syncServicePlaylist and to the list through setupAdapter. Setting a
 * track as ringtone, notification or alarm sound goes through a write-settings step and a
 * storage-permission step, which share pendingPermissionGroup and pendingPermissionItem until the
 * last result arrives. Track details are fetched by background tasks started from onPrepareDialog
 * and shown in a managed dialog. The bindings and local receivers made in onStart are released in
 * onStop, so the two must stay paired.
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

/**
 * The activity is its own click, track-click and context-menu listener: setupAdapter passes this
 * three times to TrackListAdapter, so row taps reach onTrackClick and long presses reach
 * onTrackContextMenu.
 */
public class Audio26530 extends AndromoActivity
    implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextListener {
  /**
   * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. A key must be
   * spelled the same on both sides, or the value silently falls back to null, false or 0 after
   * recreation.
   */
  private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVED_STATE_LAST_BAD7_HTML = "LastBad7Html";
  private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  /**
   * This key stores refreshActionPending, not a progress value: onCreate restores it so that
   * onCreateOptionsMenu can re-expand the refresh action after a rotation.
   */
  private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY =
      "StartProgressWhenActionReady";
  private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
  /**
   * The launching intent may carry a track index under this key. onCreate copies it into
   * autoPlayTrack, with -1 meaning no track.
   */
  private static final String ARG_AUTOPLAY_TRACK = "AutoPlayTrack";
  private static final String ARG_FROM_NOTIFICATION = "fromNotification";
  /**
   * Selected as the active cache file in the cache service connection, before the per-screen cache
   * file is merged into it.
   */
  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
  private static boolean adsEnabled = true;
  /**
   * Static, so one helper serves every instance of this screen; isParentReachable asks it whether
   * the parent screen can be reached.
   */
  private static AndromoActivity.NavigationHelper navigationHelper =
      new AndromoActivity.NavigationHelper();
  /**
   * The list shown on screen. It is null until onCreate builds it or a playlist manager broadcast
   * delivers one, which is why nearly every user of it checks for null first. The service
   * connection may swap it for the service's own instance of the same playlist.
   */
  private Playlist playlist;
  private CacheObserver cacheObserver;
  private View trackInfoView;
  /**
   * Track-info dialog contents. showTrackInfo or the file-info callback fill them, onPrepareDialog
   * reads them, and onSaveInstanceState and onCreate carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Marked volatile because it is read from track-info callbacks as well as the UI thread.
   * isNewStreamUrl compares stream URLs against it, and it is carried through saved state.
   */
  volatile String lastBadHtml;
  /**
   * IDs for the managed dialogs. showDialog creates each dialog once through onCreateDialog and
   * then reuses it, and onPrepareDialog refills it on every show; removeDialog discards it so that
   * the next show builds it again.
   */
  private static final int DIALOG_TRACK_INFO_ID = 2;
  private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
  /**
   * True while the track-info dialog is open. Its OK and cancel handlers clear it. When it is
   * true, onCreate loads the playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * The item whose details are being fetched. onPrepareDialog reads it to choose a task, and it is
   * saved as a Parcelable so that a fetch in progress is started again after recreation.
   * showTrackInfo, the file-info callback, cancellation and onDestroy clear it.
   */
  AudioItem gettingTrackItem;
  private boolean playlistExpandable;
  /**
   * refreshMenuItem exists only while the options menu is built with a refresh entry.
   * refreshActionPending records a showRefreshAction call made before the menu existed, and
   * onCreateOptionsMenu replays it. refreshActionNeeded decides whether the refresh entry stays in
   * the menu.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshActionPending;
  private boolean refreshActionNeeded;
  /**
   * Set by audioServiceConnection from the binder and set to null in onDestroy. Almost every
   * command path checks it for null, because it stays null until the asynchronous bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Switches that gate the context-menu entries and the toolbar share option; they are checked
   * both when the menu is built and when an entry is chosen.
   */
  private boolean showRingtoneAction = true;
  private boolean showNotificationAction = true;
  private boolean showAlarmAction = true;
  private boolean showShareItem = true;
  private boolean showShareOption = true;
  private AudioCacheService audioCacheService;
  private boolean audioCacheBound;
  private CacheSyncTask cacheSyncTask;
  /**
   * Each receiver is non-null only while it is registered, from onStart to onStop. The null checks
   * in onStart keep a second onStart from registering it twice.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  TrackInfoTask trackInfoTask;
  private LocalBroadcastManager broadcastManager;
  /**
   * The repeat mode is stored under this key as the enum constant's name, so renaming a RepeatMode
   * constant would make loadSavedRepeatMode fail on older saved values.
   */
  private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
  /**
   * Set in onRetainCustomNonConfigurationInstance, which the platform calls between onStop and
   * onDestroy when the activity is recreated for a configuration change. onPause resets it earlier
   * in each cycle, so it is true only during such a recreation, when onDestroy leaves playback
   * running.
   */
  private boolean retainingInstance;
  /**
   * Views looked up on first use and dropped in onStop, so the next use looks them up again in the
   * current layout.
   */
  private SeekBar progressSeekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  /**
   * Last text shown in the title view. It is saved and restored so that an error or status message
   * survives rotation.
   */
  private String statusText;
  /**
   * When true, the first chance that has a bound service (setupAdapter or onServiceConnected)
   * starts track 0. Either path sets it back to false.
   */
  private boolean needsRefresh;
  /**
   * A track index from the launch intent, waiting to be played once both the playlist and the
   * service are ready; -1 means nothing is pending.
   */
  private int autoPlayTrack = -1;
  /**
   * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
   * leaving the screen apart from a rotation change.
   */
  private int initialRotation = -1;
  private boolean blinkVisible = false;
  private int toolbarColor;
  int defaultLabelId = -1;
  /**
   * PERMISSION_STATE_UNKNOWN in either field means no ringtone request is pending.
   */
  private int pendingPermissionGroup = PERMISSION_STATE_UNKNOWN;
  /**
   * The group field holds one of the three REQUEST_ codes below. Those codes also serve as
   * context-menu group IDs and as permission request codes. The item field holds the playlist
   * position the entry was chosen for.
   */
  private int pendingPermissionItem = PERMISSION_STATE_UNKNOWN;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to continue
   * the ringtone flow.
   */
  private static final int MANAGE_WRITE_SETTINGS_ACTIVITY_REQUEST_CODE = 50;
  private static final int REQUEST_READ_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int REQUEST_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_READ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
  private static final int PERMISSION_STATE_UNKNOWN = -1;
  /**
   * Read from preferences in onStart. The intents and service fields in this screen always carry
   * DEFAULT_PLAYER_TYPE instead.
   */
  private PlayerType playerType = PlayerType.STREAM;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * One Toast reused by setRepeatMode, so quick repeated taps replace the visible message instead
   * of queueing several toasts.
   */
  private Toast toast = null;
  private static final int DEFAULT_PLAYER_TYPE = 1;
  private int defaultTitleColor = -536870913;
  private int defaultBackgroundColor = -536870913;
  /**
   * serviceStartRequested marks a bindService call that has been made but may not have connected
   * yet. It stops onStart and playTrack from binding twice, and it lets onStop unbind even if the
   * connection never arrived.
   */
  private boolean audioServiceBound = false;
  private boolean serviceStartRequested = false;
  /**
   * Created when the activity is constructed on the main thread, so runnables posted from
   * background task callbacks run on the UI thread, where dialogs may be shown.
   */
  private final Handler handler = new Handler();

  /**
   * On connect it reconciles the activity's playlist with the one the service already holds, then
   * plays any pending track. Example: the service is already playing a copy of this same playlist,
   * so the activity adopts the service's instance and the list highlights the live position
   * instead of restarting it.
   */
  private ServiceConnection audioServiceConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
          // The service hands out a ServiceBinder whose serviceReference wraps the service. get()
          // can yield null, which the check below guards against.
          Audio26530.this.audioService =
              (AudioService) ((ServiceBinder) binder).serviceReference.get();
          Audio26530.this.audioServiceBound = true;
          if (Audio26530.this.playlist != null && Audio26530.this.audioService != null) {
            Playlist servicePlaylist = Audio26530.this.audioService.getPlaylist();
            // If the service holds a non-empty playlist that isSamePlaylist matches, both sides
            // share the service's object. A non-empty but different playlist is left alone, and
            // only an empty or missing one is replaced with the activity's playlist.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
              if (Audio26530.this.playlist.isSamePlaylist(servicePlaylist)) {
                Audio26530.this.playlist = servicePlaylist;
                Audio26530.this.audioService.playerType = DEFAULT_PLAYER_TYPE;
                Audio26530.this.audioService.setAutoResume(false);
                TrackListAdapter adapter =
                    (TrackListAdapter) Audio26530.this.recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
                }
              }
            } else {
              Audio26530.this.audioService.setPlaylist(Audio26530.this.playlist);
              Audio26530.this.audioService.playerType = DEFAULT_PLAYER_TYPE;
              Audio26530.this.audioService.setAutoResume(false);
            }
            // A pending autoPlayTrack wins and returns early, so the needsRefresh branch cannot
            // also start track 0 on the same connect.
            if (Audio26530.this.autoPlayTrack >= 0) {
              Audio26530.this.playTrack(Audio26530.this.autoPlayTrack);
              Audio26530.this.autoPlayTrack = -1;
              Audio26530.this.needsRefresh = false;
              return;
            }
            if (Audio26530.this.needsRefresh) {
              Audio26530.this.playTrack(0);
              Audio26530.this.needsRefresh = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          // The platform calls this only when the service process dies, not on unbindService,
          // which is why onStop clears the flags itself.
          Audio26530.this.audioServiceBound = false;
        }
      };

  /**
   * On connect it selects the shared cache file, merges this screen's cache file into it, and then
   * starts CacheSyncTask to reconcile cache entries with files on disk and with playback state.
   */
  private ServiceConnection cacheServiceConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
          Audio26530.this.audioCacheService =
              (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
          Audio26530.this.audioCacheBound = true;
          Audio26530.this.audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
          Audio26530.this.audioCacheService.mergeCache("Audio26530_cache.dat");
          // CacheSyncTask reads the activity through its activity field, so the field must be set
          // before execute starts the background work.
          Audio26530.this.cacheSyncTask = Audio26530.this.new CacheSyncTask();
          Audio26530.this.cacheSyncTask.activity = Audio26530.this;
          Audio26530.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          Audio26530.this.audioCacheBound = false;
          // Disconnection leaves audioCacheService set, so code that checks that field for null
          // may still reach the old instance after this.
          Audio26530.this.cacheObserver = null;
        }
      };

  /**
   * The Blinker receives a Runnable that alternates the current-time label between shown and
   * hidden.
   */
  private Blinker blinker =
      new Blinker(
          new Runnable() {
            @Override
            public final void run() {

              // The time label switches between VISIBLE and INVISIBLE on each run.
              // INVISIBLE keeps its layout space, so nothing shifts while it blinks.
              if (Audio26530.this.currentTimeView != null) {
                Audio26530.this.currentTimeView.setVisibility(
                    Audio26530.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio26530.this.blinkVisible = !Audio26530.this.blinkVisible;
              }
            }
          });

  /**
   * Polls the service for the playback position, moves the seek bar and current-time label to
   * match, and reschedules itself once a second while the service reports that it is playing.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {

          if (Audio26530.this.audioService != null) {

            if (Audio26530.this.progressSeekBar != null) {
              int seekPosition;

              seekPosition = Audio26530.this.audioService.getPosition();

              // -1 means the service has no position. The bar still receives -1, but the label is
              // reset to 0:00 instead of being formatted.
              if (seekPosition != -1) {
                Audio26530.this.progressSeekBar.setProgress(seekPosition);
                if (Audio26530.this.currentTimeView == null) {
                  Audio26530.this.currentTimeView =
                      Audio26530.this.findViewById(R.id.time_current);
                }
                if (Audio26530.this.currentTimeView != null) {
                  Audio26530.this.currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
              } else {
                Audio26530.this.progressSeekBar.setProgress(seekPosition);
                if (Audio26530.this.currentTimeView == null) {
                  Audio26530.this.currentTimeView =
                      Audio26530.this.findViewById(R.id.time_current);
                }
                if (Audio26530.this.currentTimeView != null) {
                  Audio26530.this.currentTimeView.setText("0:00");
                }
              }

              // The repeat is posted on the seek bar itself, so the loop needs that view to exist.
              // It ends on the first run after playback stops, and anything that restarts playback
              // must post it again.
              if (Audio26530.this.audioService.isPlaying())
                Audio26530.this.progressSeekBar.postDelayed(Audio26530.this.progressUpdater, 1000L);
            }
          }
        }
      };

  /**
   * Builds the share text for a track from its title, artist, album and year, adds the URI when
   * the track reports a shareable one, and wraps the whole in the listening_to string resource.
   */
  private String buildTrackLabel(AudioItem track) {
    String listeningTo = "";
    if (track != null) {
      boolean hasArtist;
      boolean hasAlbum;
      boolean hasYear;
      String trackName = track.title;
      // With no title, the URI stands in as the whole label; the shareable-URI suffix below is not
      // added in that case, so the URI never appears twice.
      if (trackName == null || trackName.length() <= 0) {
        String url = track.uri;
        if (url != null && url.length() > 0) {
          listeningTo = track.uri;
        }
      } else {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        hasArtist = artist != null && artist.length() > 0;
        hasAlbum = album != null && album.length() > 0;
        hasYear = year != null && year.length() > 0;
        // Only the fields that are present appear inside the parentheses, comma-separated.
        // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); title Song with
        // only album B gives Song (B); a title alone gives Song with no parentheses.
        if (hasArtist || hasAlbum || hasYear) {
          listeningTo = trackName + " (";
          if (hasArtist) {
            listeningTo = listeningTo + artist;
            if (hasAlbum) listeningTo = listeningTo + ", " + album;
            if (hasYear) listeningTo = listeningTo + ", " + year;
          } else if (hasAlbum) {
            listeningTo = listeningTo + album;
            if (hasYear) listeningTo = listeningTo + ", " + year;
          } else if (hasYear) listeningTo = listeningTo + year;
          listeningTo = listeningTo + ")";
        } else listeningTo = trackName;
        // A shareable URI is appended after one space. Example: Song (A) becomes Song (A) followed
        // by a space and the URI.
        if (track.hasShareableUri()) {
          if (listeningTo.length() > 0) listeningTo = listeningTo + " ";
          listeningTo = listeningTo + track.uri;
        }
      }
    }
    // Even a null track is wrapped here, so the result is the resource text with an empty insert
    // rather than an empty string.
    listeningTo = getString(R.string.listening_to, listeningTo);
    return listeningTo;
  }

  /**
   * Records the pending group and position, then either sets the ringtone at once when the storage
   * permission is already granted, or asks for it. When it asks, the final step happens in
   * onRequestPermissionsResult, which reads pendingPermissionItem. That is why both asking paths
   * return before the reset at the end of this method.
   */
  private void requestStoragePermissionAndSet(int permissionGroup, int position) {
    String permission;

    pendingPermissionGroup = permissionGroup;
    pendingPermissionItem = position;

    permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
        != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, the request is made only after the
      // user confirms this dialog. Cancel, the back key or a tap outside clears the pending state,
      // so a later grant cannot act on a stale position.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    // This uses the field, not the parameter, because the dialog outlives this
                    // call. The request code is the group, and onRequestPermissionsResult switches
                    // on that code to pick the ringtone type.
                    ActivityCompat.requestPermissions(
                        Audio26530.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionGroup);
                    break;

                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionGroup = PERMISSION_STATE_UNKNOWN;
                    pendingPermissionItem = PERMISSION_STATE_UNKNOWN;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {

                pendingPermissionGroup = PERMISSION_STATE_UNKNOWN;
                pendingPermissionItem = PERMISSION_STATE_UNKNOWN;
              }
            });
        return;
      } else {
        ActivityCompat.requestPermissions(
            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup);
        return;
      }
    } else {
      // The permission is already held, so the chosen type is set immediately and the pending
      // fields are cleared below. Group values other than the three constants do nothing.
      switch (permissionGroup) {
        case REQUEST_READ_WRITE_EXTERNAL_STORAGE_RINGTONE:
          setRingtoneOf(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
          setRingtoneOf(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_READ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
          setRingtoneOf(position, RingtoneManager.TYPE_ALARM);
          break;
      }
    }
    pendingPermissionGroup = PERMISSION_STATE_UNKNOWN;
    pendingPermissionItem = PERMISSION_STATE_UNKNOWN;
  }

  /**
   * Asks the playlist manager service to load this screen's saved JSON playlist, passing the max
   * age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, handled in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent;

    intent =
        new Intent(
            "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.action.LOAD",
            null,
            this,
            Audio26530_PlaylistManager.class);
    intent.putExtra(
        "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME",
        "Audio26530_playlist.json");

    intent.putExtra(
        "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Fills the track-info fields from stream metadata and opens the info dialog. It may be called
   * from a background task callback, so everything after clearing the task fields is posted to the
   * UI-thread handler.
   */
  private void showTrackInfo(final AudioItem item, final TrackData metadata) {
    // The task and item are cleared first, so a state save that happens now no longer records a
    // fetch in progress and recreation does not start it again.
    trackInfoTask = null;
    gettingTrackItem = null;

    if (handler == null) return;

    handler.post(
        new Runnable() {
          @Override
          public final void run() {

            String trackInfoShoutcast;
            String shoutcastTitle;
            String shoutcastListeners;
            String shoutcastMaxListeners;
            String shoutcastPeakListeners;
            String shoutcastBitrate;
            String shoutcastOnlineStatus;
            String newline;

            // The progress dialog is removed rather than dismissed, so the next info request gets
            // a freshly created one.
            Audio26530.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

            // A null result, or the very object TrackData.empty() returns (compared by reference),
            // means no stream data. The dialog then shows only the item's title, and the empty
            // stream block is hidden by onPrepareDialog.
            if (metadata == null || metadata == TrackData.empty()) {
              Audio26530.this.trackInfoTitle = item.title;
              trackInfoShoutcast = "";
            } else {
              newline = System.getProperty("line.separator");

              // The stream's own title goes under the item title after a blank line. Example: item
              // Radio X with stream title Live Set gives Radio X, an empty line, then Live Set. An
              // empty stream title leaves just Radio X.
              shoutcastTitle = metadata.getStreamTitle();
              if (shoutcastTitle.length() > 0)
                shoutcastTitle = item.title + newline + newline + shoutcastTitle;
              else shoutcastTitle = item.title;
              Audio26530.this.trackInfoTitle = shoutcastTitle;

              // Any nonzero status counts as online; only 0 selects the offline text.
              shoutcastOnlineStatus =
                  getString(
                      metadata.status != 0
                          ? R.string.metadata_status_online
                          : R.string.metadata_status_offline);
              shoutcastListeners =
                  getString(
                      R.string.metadata_current_listeners,
                      metadata.currentListeners,
                      metadata.uniqueListeners);
              shoutcastMaxListeners =
                  getString(R.string.metadata_max_listeners, metadata.maxListeners);
              shoutcastPeakListeners =
                  getString(R.string.metadata_peak_listeners, metadata.peakListeners);
              shoutcastBitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
              // Five lines joined by the platform line separator, in this order: status, current
              // and unique listeners, peak listeners, maximum listeners, bitrate.
              trackInfoShoutcast =
                  shoutcastOnlineStatus
                      + newline
                      + shoutcastListeners
                      + newline
                      + shoutcastPeakListeners
                      + newline
                      + shoutcastMaxListeners
                      + newline
                      + shoutcastBitrate;
            }

            Audio26530.this.trackInfoShoutcast = trackInfoShoutcast;

            // Stream metadata has no artist, album or year, so these are blanked to keep values
            // from an earlier file lookup out of this dialog; onPrepareDialog hides the empty
            // sections.
            Audio26530.this.trackInfoArtist = "";
            Audio26530.this.trackInfoAlbum = "";
            Audio26530.this.trackInfoYear = "";

            Audio26530.this.trackInfoDescription = item.description;

            // The new dialog opens scrolled to the top rather than at the position of a previous
            // one.
            Audio26530.this.trackInfoScrollY = 0;

            Audio26530.this.showingTrackInfo = true;
            Audio26530.this.showDialog(DIALOG_TRACK_INFO_ID);

            Audio26530.this.isNewStreamUrl(item.uri);
          }
        });
  }

  /**
   * Applies a repeat mode to the service and the playlist, persists it, and shows an optional
   * toast. The stored value is what currentRepeatMode reads first, so it overrides whatever the
   * playlist or the service hold the next time a mode is needed.
   */
  private void setRepeatMode(Playlist.RepeatMode repMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repMode);
    }
    if (playlist != null) {

      playlist.repeatMode = repMode;
    }
    // This preferences file name must match the one in loadSavedRepeatMode; commit writes
    // synchronously, so a read right after sees the new value.
    SharedPreferences prefs = getSharedPreferences("com.fenvenix.lbrfcse.app035.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefEditor;
      prefEditor = prefs.edit();
      if (prefEditor != null) {
        prefEditor.putString(REPEAT_MODE_PREF_KEY, repMode.name());
        prefEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. The cancel
   * listener covers the back key and taps outside, where no button listener runs.
   */
  private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * True only for a non-null URL that differs from lastBadHtml. onPrepareDialog starts a network
   * metadata fetch only when this is true, and otherwise shows the dialog without stream data.
   */
  private boolean isNewStreamUrl(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /** Returns whether the cached file with the given name exists on storage. */
  private boolean isCachedFileAvailable(String filename) {
    // False when the cache service is not bound or the name is null or empty, so CacheSyncTask
    // treats those cases the same as a missing file.
    return audioCacheService != null
        && filename != null
        && filename.length() > 0
        && new File(audioCacheService.getCachePath(filename)).exists();
  }

  /**
   * Records the pending group and position, then offers to open the system screen where the user
   * grants this app write-settings access. Returning from that screen lands in onActivityResult,
   * which goes on to the storage step.
   */
  private void requestWriteSettings(int permissionGroup, int position) {
    pendingPermissionGroup = permissionGroup;
    pendingPermissionItem = position;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {

            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                {
                  final Intent intent;
                  intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The data URI names this app's package, so the settings screen opens on this
                  // app's entry.
                  intent.setData(Uri.parse("package:com.fenvenix.lbrfcse.app035"));
                  startActivityForResult(intent, MANAGE_WRITE_SETTINGS_ACTIVITY_REQUEST_CODE);
                }
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                {
                  pendingPermissionGroup = PERMISSION_STATE_UNKNOWN;
                  pendingPermissionItem = PERMISSION_STATE_UNKNOWN;
                }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {

            pendingPermissionGroup = PERMISSION_STATE_UNKNOWN;
            pendingPermissionItem = PERMISSION_STATE_UNKNOWN;
          }
        });
  }

  /** Hands the loaded playlist to the audio service, keeping the current track selected. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service holds another instance of this playlist, the current track is carried over
    // into the new list. The old index is kept if it still points at the service's current item.
    // Otherwise the item is looked up in the new list, first by equality and then by URI. Example:
    // old index 3, but the playing item now sits at position 5, so indexOf returns 5 and that
    // becomes current. A service playing an unrelated playlist is left alone.
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.debug();
        // By the time PlaylistManagerReceiver calls this, the activity's playlist already is the
        // new one, so this compares the service's list with the incoming list.
        if (!oldPlaylist.isEqualTo(playlist)) {
          if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int newIndex = oldPlaylist.getCurrentIndex();
          if (newIndex == -1
              || !AudioItem.areSame(
                  oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              newIndex = newPlaylist.indexOf(item);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(item.uri);
              }
            } else newIndex = -1;
          }
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        // The playback position is copied whenever the service had a playlist, including when the
        // two lists were already equal, so the new list carries on where playback stood.
        newPlaylist.playbackPosition = audioService.getPlaybackPosition();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = DEFAULT_PLAYER_TYPE;
    }
  }

  /**
   * Shows a status or title line and stores it in statusText, which onSaveInstanceState keeps
   * across recreation.
   */
  private void showTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Marks the track as current in the playlist, hands the playlist to the service, and sends the
   * service's play action with the index. startService keeps the service running on its own,
   * beyond any binding. Nothing happens when the service is not bound yet or the adapter has no
   * item at that index.
   */
  private void playTrack(int index) {
    Intent service;
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    // The track is looked up through the adapter, so the index must be valid for the list the
    // adapter currently shows.
    AudioItem track = adapter != null ? adapter.getItem(index) : null;
    if (track != null && audioService != null) {
      // The playlist must be set before the play intent is sent, so that the service resolves the
      // index against this list.
      audioService.setPlaylist(playlist);
      audioService.playerType = DEFAULT_PLAYER_TYPE;
      audioService.setAutoResume(false);
      service =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      service.putExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX", index);
      startService(service);
      // Forgets the cached title view so the next showTrackTitle looks it up again.
      trackTitleView = null;
      if (!audioServiceBound) {
        serviceStartRequested = true;
        bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, position valid, track
   * not a live stream, and a phone device when the type is ringtone. Only when all pass does
   * SetRingtoneService receive the item, the playlist folder and the ringtone type; otherwise a
   * toast names the reason.
   */
  private void setRingtoneOf(int position, int ringtoneType) {
    AudioItem item;
    Intent service;

    if (!isExternalStorageMounted()) {
      Toast.makeText(
              this,
              getString(
                  R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG)
          .show();

    } else if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

    } else {

      item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(
                  this,
                  getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                  Toast.LENGTH_LONG)
              .show();

        } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

        } else {
          service = new Intent(this, SetRingtoneService.class);
          service.putExtra("com.fenvenix.lbrfcse.app035.SetRingtoneService.AUDIO_ITEM", item);
          service.putExtra(
              "com.fenvenix.lbrfcse.app035.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          service.putExtra(
              "com.fenvenix.lbrfcse.app035.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(service);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
   * notification or alarm throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    String name;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * Always returns soundboard_event: the fixed word is lower-cased and suffixed.
   */
  private static String eventName() {
    String name;
    name = "Soundboard";
    name = name.toLowerCase();
    name += "_event";
    return name;
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
   * afterwards. An empty MANUAL playlist carrying the current shuffle and repeat modes is
   * registered as the manager's current playlist first. The rebuilt list arrives with the
   * PLAYLIST_EXPANDED broadcast, which also hides the refresh action shown here.
   */
  private void expandPlaylist() {
    Intent intent;
    intent =
        new Intent(
            "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio26530_PlaylistManager.class);
    Playlist.Builder builder;
    builder = new Playlist.Builder(this);
    builder.name = "Audio26530/playlist_2";
    builder.loadMode = Playlist.LoadMode.MANUAL;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = currentRepeatMode();
    // The playlist id is this class's name, so every playlist built by this screen shares one id.
    builder.id = getClass().getName();

    Audio26530_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(
        "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio26530_track_files);

    intent.putExtra(
        "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio26530_track_titles);
    intent.putExtra(
        "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio26530_track_descriptions);
    intent.putExtra(
        "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio26530_track_types);

    intent.putExtra(
        "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME",
        "Audio26530_playlist.json");

    intent.putExtra(
        "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Creates the list adapter on the first call and swaps its playlist on later calls, restores the
   * saved scroll position, and then starts a pending track if the service allows it. The service
   * must be bound for the playback part; otherwise autoPlayTrack stays set and onServiceConnected
   * handles it.
   */
  private void setupAdapter() {
    TrackListAdapter adapter;
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26530));
    } else {
      adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if (playlist != null && audioService != null) {
      boolean samePlaylist;
      if (autoPlayTrack >= 0) {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Playback starts only when the service is stopped, or paused on a different playlist, so
        // a paused session of this same list is not restarted by a reload. autoPlayTrack is
        // cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!needsRefresh) return;
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      needsRefresh = false;
    }
  }

  /**
   * The saved preference comes first. Because loadSavedRepeatMode returns OFF when the key is
   * missing, the playlist and service fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode currentRepeatMode() {
    Playlist.RepeatMode rMode = loadSavedRepeatMode();
    if (rMode == null) {
      if (playlist != null) rMode = playlist.repeatMode;
      else if (audioService != null) rMode = audioService.getRepeatMode();
      else rMode = Playlist.RepeatMode.OFF;
    }
    return rMode;
  }

  /**
   * Returns SEQUENTIAL, the shuffle mode given to every playlist built in onCreate, expandPlaylist
   * and the playlist receivers.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode sMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (sMode == null) {
      if (playlist != null) sMode = playlist.shuffleMode;
      else if (audioService != null) sMode = audioService.getShuffleMode();
      else sMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return sMode;
  }

  /**
   * Reads the repeat mode written by setRepeatMode, defaulting to OFF. RepeatMode.valueOf throws
   * IllegalArgumentException if the stored name matches no constant.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences prefs =
        getSharedPreferences("com.fenvenix.lbrfcse.app035.SoundBoardActivity", Context.MODE_PRIVATE);

    if (prefs != null)
      return Playlist.RepeatMode.valueOf(
          prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name()));
    return null;
  }

  /**
   * Scrolls the list to the index saved by saveListScroll in this activity's own preferences,
   * defaulting to the top.
   */
  private void restoreListScroll() {
    SharedPreferences prefs;
    int listIndex;

    prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the first fully visible row. When no row is fully visible, RecyclerView returns
   * NO_POSITION, and 0 is stored instead. It runs in onPause and before a refresh.
   */
  private void saveListScroll() {
    final SharedPreferences.Editor prefEditor;
    SharedPreferences prefs;
    int listIndex;

    if (layoutManager != null) {
      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
      prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        prefEditor = prefs.edit();
        if (prefEditor != null) {
          prefEditor.putInt("listIndex", listIndex);
          prefEditor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds this screen's playlist, whether or not audio is playing. The prev
   * and next buttons and AudioServiceReceiver use it to decide whether the service or the activity
   * owns the cursor.
   */
  private boolean isThisPlaylistPlaying() {
    return (audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23 the write-settings right is granted at install time, so only newer versions
    // need the runtime check.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
  }

  private boolean isPhoneDevice() {
    TelephonyManager manager;
    manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without
    // telephony, is treated as unable to take a ringtone.
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * When the menu exists, the refresh item's action view is expanded now. Otherwise the request is
   * recorded for onCreateOptionsMenu to replay.
   */
  private void showRefreshAction() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshActionPending = false;
    } else {
      refreshActionPending = true;
    }
  }

  /**
   * Collapses the action view if the menu exists and drops any request still waiting for the menu.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshActionPending = false;
  }

  /**
   * The playlist is registered with the manager before the SAVE intent is sent. The manager's
   * reply arrives as the PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist() {
    Intent saveIntent;

    saveIntent =
        new Intent(
            "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.action.SAVE",
            null,
            this,
            Audio26530_PlaylistManager.class);

    saveIntent.putExtra(
        "com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME",
        "Audio26530_playlist.json");

    Audio26530_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Negative positions are ignored, so a tap that no longer maps to a row does not start playback.
   */
  @Override
  public final void onTrackClick(int position) {

    if (position < 0) return;

    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row. Each entry's group ID names the action and its item ID
   * is the row position, which is how onContextItemSelected knows both. The three REQUEST_ codes
   * double as group IDs, and 4 is share.
   */
  @Override
  public final void onTrackContextMenu(ContextMenu menu, int position) {
    AudioItem track;
    if (playlist == null) return;
    if (!playlist.isValidIndex(position)) return;
    track = playlist.getItem(position);
    if (track != null) menu.setHeaderTitle(track.title);
    else menu.setHeaderTitle(R.string.audio_context_menu_title);
    // The ringtone entry depends on showRingtoneAction as well as on the device being a phone.
    if (showRingtoneAction) {
        // Needs both showRingtoneAction and a phone device; setRingtoneOf repeats the device check
        // in case the entry is selected anyway.
        if (isPhoneDevice())
          menu.add(REQUEST_READ_WRITE_EXTERNAL_STORAGE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (showNotificationAction)
        menu.add(
            REQUEST_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
            position,
            0,
            R.string.audio_context_menu_notification_sound);
    if (showAlarmAction)
        menu.add(
            REQUEST_READ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
            position,
            0,
            R.string.audio_context_menu_alarm_sound);
    // Group 4 is matched by case 4 in onContextItemSelected.
    if (showShareItem) menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // Also called after playback and refresh actions; its return value is discarded there.
    return getString(R.string.Audio26530_activity_title);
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
    // The parent check is delegated to the shared static helper with the material style name.
    return navigationHelper.canReachParent(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * On return from the write-settings screen, the right is checked again with canWriteSettings
   * rather than trusting resultCode. If it is now granted and a request is pending, the flow goes
   * on to the storage step with the saved group and position; otherwise the pending state is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {
      case MANAGE_WRITE_SETTINGS_ACTIVITY_REQUEST_CODE:
        {
          if (canWriteSettings()) {
            if (pendingPermissionGroup != PERMISSION_STATE_UNKNOWN
                && pendingPermissionItem != PERMISSION_STATE_UNKNOWN) {
              requestStoragePermissionAndSet(pendingPermissionGroup, pendingPermissionItem);
            }
          } else {
            pendingPermissionGroup = PERMISSION_STATE_UNKNOWN;
            pendingPermissionItem = PERMISSION_STATE_UNKNOWN;
          }
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the player buttons by view ID. Play, pause and stop send the service's own action
   * intents. Prev and next go to the service only when it holds this playlist; otherwise they just
   * move the local cursor and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
   * to OFF.
   */
  @Override
  public void onClick(View view) {
    int viewId;
    Intent service;
    Playlist.RepeatMode repeatMode;
    RecyclerView.Adapter adapter;
    if (view != null) {
      viewId = view.getId();

      if (viewId == R.id.play) {
        service = null;
        if (audioService != null) {
          // The service gets this screen's playlist before each play, and the intent carries the
          // current index, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = DEFAULT_PLAYER_TYPE;
          service =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          service.putExtra(
              "com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          service.putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
          startService(service);
          eventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(
              new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        if (isThisPlaylistPlaying()) {
          startService(
              new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          // The service is playing another list, so only the highlighted row changes here; nothing
          // starts playing.
          if (playlist != null) {
            playlist.moveToPrevious();
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isThisPlaylistPlaying()) {
          startService(
              new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.moveToNext(Playlist.TriggerType.MANUAL);
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        String message;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) message = getString(R.string.audio_shuffle_is_on);
        else message = getString(R.string.audio_shuffle_is_off);
      } else if (viewId == R.id.indicator_repeat) {
        repeatMode = currentRepeatMode();
        // Example: the saved mode is ONE_TRACK, so the tap stores ALL_TRACKS and toasts the
        // repeating_all_songs text; a third tap returns to OFF.
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Handles context-menu choices, where the group ID selects the action and the item ID is the row
   * position. An item ID of -1 and any unknown group are passed to the superclass. Every handled
   * group returns true even when a null check stopped it from doing anything.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index;
    Intent intent;
    AudioItem track;

    index = item.getItemId();
    if (index == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case REQUEST_READ_WRITE_EXTERNAL_STORAGE_RINGTONE:
        {
          if (showRingtoneAction) {
            // Write-settings access is obtained first, when it is missing, and the storage
            // permission second; requestWriteSettings resumes the chain through onActivityResult.
            if (canWriteSettings())
              requestStoragePermissionAndSet(REQUEST_READ_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
            else requestWriteSettings(REQUEST_READ_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
          }
        }
        break;

      case REQUEST_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
        {
          if (showNotificationAction) {
            if (canWriteSettings())
              requestStoragePermissionAndSet(
                  REQUEST_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
            else requestWriteSettings(REQUEST_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
          }
        }
        break;

      case REQUEST_READ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
        {
          if (showAlarmAction) {
            if (canWriteSettings())
              requestStoragePermissionAndSet(REQUEST_READ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
            else requestWriteSettings(REQUEST_READ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
          }
        }
        break;

      case 4:
        {
          if (showShareItem) {
            if (playlist != null) {
              track = playlist.getItem(index);
              if (track != null) {
                String shareText;
                shareText = buildTrackLabel(track);
                // buildTrackLabel wraps its text in a string resource, so this fallback to the app
                // label runs only if the result comes back empty.
                if (shareText.length() == 0) {
                  shareText =
                      getString(
                          R.string.listening_to,
                          AppLabels.getLabel(this, defaultLabelId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                intent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
        }
        break;

      // This only records the item and shows the progress dialog; onPrepareDialog starts the
      // actual lookup task for it.
      case 6:
        if (playlist != null) {
          track = playlist.getItem(index);
          if (track != null) {
            gettingTrackItem = track;
            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
          }
        }
        break;

      // Downloads the track and plays it afterwards. A PendingIntent for the service's play action
      // is built, carrying the index, playlist id, manager action prefix, title and a nested
      // PendingIntent that reloads the saved playlist. The cache service fires it once the
      // download is done.
      case 11:
        {
          if (playlist != null) {

            track = playlist.getItem(index);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              // Each PendingIntent gets its own request code from PendingIds.next().
              // PendingIntents with the same request code and an equivalent intent are shared by
              // the platform, so reused codes would let one download's extras replace another's.
              int requestCode = PendingIds.next();
              Playlist curPList = playlist;
              String trackName = track.title;
              Intent autoPlayIntent =
                  new Intent(
                      "com.fenvenix.lbrfcse.app035.audio.action.PLAY",
                      null,
                      this,
                      AudioService.class);
              autoPlayIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX", index);
              autoPlayIntent.putExtra(
                  "com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
              if (curPList != null)
                autoPlayIntent.putExtra(
                    "com.fenvenix.lbrfcse.app035.extra.PLAYLIST_ID", curPList.id);
              autoPlayIntent.putExtra(
                  "com.fenvenix.lbrfcse.app035.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio26530_PlaylistManager.getActionPrefix());
              if (trackName != null && !trackName.isEmpty())
                autoPlayIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.TITLE", trackName);
              Intent playlistManagerIntent =
                  Audio26530_PlaylistManager.buildLoadIntent(this, "Audio26530_playlist.json");
              autoPlayIntent.putExtra(
                  "com.fenvenix.lbrfcse.app035.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this,
                      PendingIds.next(), playlistManagerIntent, 0));
              PendingIntent playIntent =
                  PendingIntent.getService(
                      this, requestCode, autoPlayIntent, 0);
              if (playIntent != null) {

                // With the cache service bound the call is direct; otherwise a DOWNLOAD intent
                // with the same autoplay PendingIntent starts the service, so the request works
                // before binding completes.
                if (audioCacheService != null) {
                  audioCacheService.download(track.uri, false, true, playIntent);
                } else {
                  final Intent cacheIntent;
                  cacheIntent =
                      new Intent(
                          "com.fenvenix.lbrfcse.app035.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class);
                  cacheIntent.putExtra(
                      "com.fenvenix.lbrfcse.app035.extra.FROM_URI", track.uri);
                  cacheIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.AUTOPLAY", true);
                  cacheIntent.putExtra(
                      "com.fenvenix.lbrfcse.app035.extra.AUTOPLAY_INTENT", playIntent);

                  startService(cacheIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

      // Same download path as above but without autoplay; live streams and tracks that are not
      // downloadable are skipped.
      case 12:
        {
          if (playlist != null) {
            track = playlist.getItem(index);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadNow(track.uri);
              } else {
                Intent cacheIntent;
                cacheIntent =
                    new Intent(
                        "com.fenvenix.lbrfcse.app035.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                cacheIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.AUTOPLAY", false);

                startService(cacheIntent);
              }
            }
          }
        }
        break;

      case 13:
        {
          // Cancelling needs a bound cache service; there is no intent fallback as with download
          // and delete.
          if (playlist != null && audioCacheService != null) {
            track = playlist.getItem(index);
            if (track != null) {
              audioCacheService.cancelDownload(track.uri);
            }
          }
        }
        break;

      case 14:
      case 15:
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop, groups 16 and 17, act only when the chosen row is the service's current
      // track in this same playlist, so a long press on another row cannot pause something else.
      case 16:
        {
          if (audioService != null && playlist != null) {
            if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
              audioService.playerType = DEFAULT_PLAYER_TYPE;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

      case 17:
        {
          if (audioService != null && playlist != null) {
            if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
              audioService.playerType = DEFAULT_PLAYER_TYPE;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

      // Reset. For the row that is playing now, the service position is reset and the cached size
      // is zeroed; for any other row only the cached size is zeroed, and only when the cache
      // service is bound. The list is redrawn only when something changed.
      case 18:
        {
          boolean refreshTrackList;
          refreshTrackList = false;
          if (audioService != null && playlist != null) {
            if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
              audioService.playerType = DEFAULT_PLAYER_TYPE;
              audioService.setAutoResume(false);
              audioService.resetPosition();
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(index), 0);
              }
              refreshTrackList = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(index), 0);
                refreshTrackList = true;
              }
            }
            if (refreshTrackList) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

      // Deletes the cached copy, directly when the cache service is bound and through a DELETE
      // intent otherwise.
      case 19:
        {
          if (playlist != null) {
            track = playlist.getItem(index);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(track.uri);
              } else {
                intent =
                    new Intent(
                        "com.fenvenix.lbrfcse.app035.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", track.uri);

                startService(intent);
              }
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Restores saved state, then decides where the playlist comes from. When the manager is idle, an
   * expandable playlist is loaded from its saved JSON and anything else is built at once from
   * resource arrays. When the manager is busy, the screen waits for its broadcast and shows the
   * refresh action if an expansion is running. The list views must exist before showTrackTitle and
   * setupAdapter run.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean retainedTrackInfo;
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio26530_activity_title);

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultLabelId == -1) {
      defaultLabelId = AppLabels.getDefaultLabelId(this);
    }
    if (savedInstanceState != null) {
      retainedTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
      showingTrackInfo = retainedTrackInfo;
      lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD7_HTML);
      gettingTrackItem =
          savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
      // A fetch in progress counts as retained track info even if the dialog was not yet open, so
      // the playlist load below uses a max age of 0.
      if (gettingTrackItem != null) {
        retainedTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription =
          savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
      if (statusText != null) {
        showTrackTitle(statusText);
      }
      refreshActionPending =
          savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
      refreshActionNeeded =
          savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
      playlistExpandable =
          savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
    } else {
      retainedTrackInfo = false;
    }
    Intent intent;
    intent = getIntent();
    if (intent != null) {
      // -1 means the intent did not name a track to play.
      autoPlayTrack = intent.getIntExtra(ARG_AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra(ARG_FROM_NOTIFICATION, false);
    }
    needsRefresh = false;
    if (!Audio26530_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
              Playlist.isExpandable(this, R.array.Audio26530_track_types, R.array.Audio26530_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;

        // The max age is one day (24 hours). A max age of 0 is passed while track info
        // is shown or being fetched.
        loadPlaylist(showingTrackInfo || retainedTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
      } else {
        Playlist.Builder builder;
        builder = new Playlist.Builder(this);
        builder.name = "Audio26530/playlist_2";
        builder =
            builder.addTracks(
                this, R.array.Audio26530_track_files, R.array.Audio26530_track_titles,
                R.array.Audio26530_track_descriptions, R.array.Audio26530_track_types);

        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        setupAdapter();
      }
    } else {
      // With saved state the restored expandable flags are kept; only a fresh start recomputes
      // them.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio26530_track_types, R.array.Audio26530_track_files);
        refreshActionNeeded = playlistExpandable;
      }
      if (Audio26530_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

    // Recorded once per activity instance; a recreated activity records the rotation it starts in.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) initialRotation = display.getRotation();
  }

  /**
   * Builds the two managed dialogs; their contents are set in onPrepareDialog, not here. The
   * inflated info view is kept in trackInfoView, so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll position.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO_ID:
        {
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          dialog =
              new android.support.v7.app.AlertDialog.Builder(this)
                  .setView(trackInfoView)
                  .setPositiveButton(
                      android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                          // Clearing the flag keeps the dialog from being reopened after
                          // recreation.
                          showingTrackInfo = false;
                        }
                      })
                  .setOnCancelListener(
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {

                          showingTrackInfo = false;
                        }
                      })
                  .create();
        }
        break;

      case DIALOG_GETTING_TRACK_INFO_ID:
        {
          final ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {

                  // Cancelling the progress dialog also cancels the lookup and removes the dialog,
                  // so its callback finds no task to finish and the next request creates a new
                  // dialog.
                  if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    gettingTrackItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                  }
                }
              });
        }
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu, pins or removes the share entry, and keeps the refresh entry only
   * when refreshActionNeeded is set, replaying a showRefreshAction request made before the menu
   * existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater;
    MenuItem shareItem;
    menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (showShareOption) {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshActionPending) {
        showRefreshAction();
      }
    } else {
      // Setting refreshMenuItem to null makes later showRefreshAction calls record a pending
      // request instead of touching a removed item.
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

  /**
   * Stops playback when the activity is finishing for good. During a configuration change
   * retainingInstance is true and playback carries on into the new instance. Any lookup task is
   * cancelled, and the service reference is dropped without unbinding, which onStop already did.
   */
  @Override
  public void onDestroy() {
    if (audioService != null
        && !retainingInstance) {
        if (audioService.isPlaying()) {
      startService(
          new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        }
    }
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles toolbar items; anything left unhandled goes to the superclass. The repeat items need a
   * playlist and persist the mode without a toast.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This item always reports that there is no current track.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        {

          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
          }
        }
        break;

      case R.id.repeat_mode_single:
        {

          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
          }
        }
        break;

      case R.id.repeat_mode_off:
        {

          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
          }
        }
        break;

      case R.id.shuffle_mode_on:
        {

          Playlist.ShuffleMode shuffleMode;
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        }
        break;

      case R.id.shuffle_mode_off:
        {

          Playlist.ShuffleMode shuffleMode;
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        break;

      case R.id.refresh:
        {
          saveListScroll();
          expandPlaylist();
          eventName();
          getActivityTitleForAnalytics();
          handled = true;
        }
        break;

      // Share prefers the service's now-playing text, skipping the no_track placeholder, plus the
      // current item's shareable URI. Without a current track in the service, it falls back to the
      // playlist's current item, and as a last resort to the app label. Example: now-playing text
      // Song A and a shareable URI give the listening_to text for Song A, a space, then the URI.
      case R.id.share:
        {
          String shareText;

          shareText = "";
          if (audioService != null
              && audioService.hasCurrentTrack()) {
            String trackTitle;
            trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null
                && trackTitle.length() > 0
                && !trackTitle.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, trackTitle);
            }
            AudioItem currentItem;
            currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              if (currentItem.hasShareableUri()) {
                if (shareText.length() > 0) shareText = shareText + " ";
                shareText = shareText + currentItem.uri;
              }
            }
          } else {
            if (playlist != null
                && playlist.getCurrentIndex() != -1) {
              shareText = buildTrackLabel(playlist.getCurrentItem());
            }
          }
          if (shareText.length() == 0) {
            shareText =
                getString(
                    R.string.listening_to,
                    AppLabels.getLabel(this, defaultLabelId));
          }
          Intent menuShareIntent;
          menuShareIntent = new Intent(Intent.ACTION_SEND);
          menuShareIntent.setType("text/plain");
          menuShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(menuShareIntent);
          handled = true;
        }
        break;

      case R.id.stop:
        {
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          handled = true;
        }
        break;
    }
    if (!handled) handled = super.onOptionsItemSelected(item);
    return handled;
  }

  /**
   * Stops playback when the screen is left while playing, unless the display rotation differs from
   * the one recorded in onCreate. Example: created at rotation 0 and rotated to 90, so the
   * rotations differ and playback continues into the recreated screen. The scroll position is
   * saved, and retainingInstance is reset for the next cycle.
   */
  @Override
  public void onPause() {
    Display display;

    super.onPause();
    if (audioService != null) {
      if (audioService.isPlaying()) {
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
          if (initialRotation == display.getRotation()) {
            startService(
                new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
      }
    }
    saveListScroll();
    retainingInstance = false;
  }

  /**
   * For the info dialog, each section (artist, album, year, stream, description) shows its
   * heading, divider and text only when its value is non-empty, and is GONE otherwise. For the
   * progress dialog, this is where the lookup task for gettingTrackItem starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    TextView titleTextView;
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO_ID:
        {
          if (showingTrackInfo) {
            if (trackInfoView != null) {
              titleTextView = trackInfoView.findViewById(R.id.title_text);
              if (titleTextView != null) {
                titleTextView.setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
              }
              View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);

              View artistLineView = trackInfoView.findViewById(R.id.artist_line);

              TextView artistTextView;
              artistTextView = trackInfoView.findViewById(R.id.artist_text);
              if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
                }
              } else {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                if (artistTextView != null) artistTextView.setVisibility(View.GONE);
              }
              View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);

              View albumLineView = trackInfoView.findViewById(R.id.album_line);

              TextView albumTextView;
              albumTextView = trackInfoView.findViewById(R.id.album_text);
              if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
                }
              } else {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                if (albumTextView != null) albumTextView.setVisibility(View.GONE);
              }
              View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);

              View yearLineView = trackInfoView.findViewById(R.id.year_line);

              TextView yearTextView;
              yearTextView = trackInfoView.findViewById(R.id.year_text);
              if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
                }
              } else {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                if (yearTextView != null) yearTextView.setVisibility(View.GONE);
              }
              View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);

              View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

              TextView shoutcastTextView;
              shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
              if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
                }
              } else {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
              }
              View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
              View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
              TextView descriptionTextView;
              descriptionTextView = trackInfoView.findViewById(R.id.description_text);
              if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView;
                  scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                    // The scroll is posted so it runs after the dialog lays out its content;
                    // scrolling before layout would have no height to move within.
                    scrollView.post(
                        new Runnable() {
                          @Override
                          public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                          }
                        });
                  }
                }
              } else {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO_ID:
        {

          // The item is captured in a final local, so the callbacks still refer to it after the
          // field is cleared.
          final AudioItem item = gettingTrackItem;
          if (item != null) {
            // Live streams get network metadata, but only for a URL that passes isNewStreamUrl;
            // any other URL gets the dialog at once with empty data.
            if (item.type.isLiveStream()) {
              if (isNewStreamUrl(item.uri)) {
                gettingTrackItem = item;
                TrackInfoTask.Listener httpMetadataTaskCallback;
                httpMetadataTaskCallback =
                    new TrackInfoTask.Listener() {
                      @Override
                      public final void onTrackInfo(TrackData result) {
                        showTrackInfo(item, result);
                      }
                    };
                HttpMetadataTask httpMetadataTask =
                    new HttpMetadataTask(httpMetadataTaskCallback);
                trackInfoTask = httpMetadataTask;
                // HttpMetadataTask reports through the listener to showTrackInfo, which handles
                // thread switching and clearing the task.
                httpMetadataTask.execute(new String[] {item.uri});
              } else {
                showTrackInfo(item, TrackData.empty());
              }
            } else {
              gettingTrackItem = item;
              TrackInfoTask.Listener trackInfoTaskCallback;
              trackInfoTaskCallback =
                  new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(TrackData result) {

                      // The callback can run off the UI thread, so the fields are set here but the
                      // dialogs are switched inside a posted runnable. A null result only removes
                      // the progress dialog.
                      if (result != null) {
                        // A file without a title tag keeps the track's own title.
                        trackInfoTitle = result.getStreamTitle().length() > 0
                                ? result.getStreamTitle() : item.title;
                        // Artist, album and year come from the file's own tags; the description
                        // still comes from the playlist item.
                        trackInfoArtist = result.artist;
                        trackInfoAlbum = result.album;
                        trackInfoYear = result.year;
                        trackInfoDescription = item.description;
                        // A file has no stream block, and a new dialog opens scrolled to the top.
                        trackInfoShoutcast = "";
                        trackInfoScrollY = 0;
                        if (handler != null) {
                          handler.post(new Runnable() {
                            @Override
                            public final void run() {

                              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                              showingTrackInfo = true;
                              showDialog(DIALOG_TRACK_INFO_ID);
                            }
                          });
                        }
                      } else {
                        if (handler != null) {
                          handler.post(new Runnable() {
                                         @Override
                                         public final void run() {

                                           removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                         }
                                       });
                                         }
                      }
                      trackInfoTask = null;
                      gettingTrackItem = null;
                    }
                  };
              // Bundled asset tracks are read through an AssetFileDescriptor; all other tracks are
              // read by URI with RemoteItemTask.
              if (item.isAsset()) {
                AssetTrackInfoTask assetTrackInfoTask;
                assetTrackInfoTask = new AssetTrackInfoTask(trackInfoTaskCallback);
                trackInfoTask = assetTrackInfoTask;
                try {
                  String filename;
                  filename = item.uri;
                  // The playlist folder is prefixed when set. Example: folder sounds with URI
                  // a.mp3 opens sounds/a.mp3.
                  if (playlist != null && playlist.folder != null
                      && !"".equals(playlist.folder)) {
                    filename = playlist.folder + "/" + filename;
                  }
                  // openFd throws IOException when the asset is missing or stored compressed. The
                  // catch clears the task and removes the progress dialog, so the user is not left
                  // waiting.
                  assetTrackInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                } catch (IOException exception) {
                  exception.printStackTrace();
                  trackInfoTask = null;
                  gettingTrackItem = null;
                  if (handler != null) {
                    handler.post(
                        new Runnable() {
                          @Override
                          public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                          }
                        });
                  }
                }
              } else {
                RemoteItemTask remoteItemTask;
                remoteItemTask = new RemoteItemTask(trackInfoTaskCallback);
                trackInfoTask = remoteItemTask;
                remoteItemTask.execute(new String[] {item.uri});
              }
            }
          } else {
            // No item was pending, as after a restore without a fetch, so the progress dialog is
            // simply removed.
            if (handler != null) {
              handler.post(
                  new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                  });
            }
          }
        }
        break;
    }
  }

  /**
   * Checks the repeat submenu entry that matches currentRepeatMode; OFF is the default, and any
   * mode not listed falls back to it.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    int itemResId;
    SubMenu subMenu;
    MenuItem item;
    MenuItem repeatModeItem;
    repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        itemResId = R.id.repeat_mode_off;
        switch (currentRepeatMode()) {
          case ONE_TRACK:
            itemResId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemResId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        item = subMenu.findItem(itemResId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the group set in requestStoragePermissionAndSet, and it picks the ringtone
   * type. Only the first result is checked because a single permission was asked for. An empty
   * grantResults array, as when the request is interrupted, does nothing. The pending fields are
   * cleared on every path, including unknown codes.
   */
  @Override
  public void onRequestPermissionsResult(
     int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_READ_WRITE_EXTERNAL_STORAGE_RINGTONE:
        {
          if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setRingtoneOf(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
          }
        }
        break;

      case REQUEST_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
        {
          if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setRingtoneOf(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
          }
        }
        break;

      case REQUEST_READ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
        {
          if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setRingtoneOf(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
          }
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionGroup = PERMISSION_STATE_UNKNOWN;
    pendingPermissionItem = PERMISSION_STATE_UNKNOWN;
  }

  /**
   * When coming back to a stopped screen with an expandable playlist, the manager's stored status
   * decides the next step: EXPANDED runs the expansion again, SAVED reloads with a one-day max
   * age, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status;
      status =
         Audio26530_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Called only when the activity is being recreated for a configuration change; the flag tells
   * onDestroy to leave playback running.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the track-info and menu state read back in onCreate. The dialog's scroll offset is
   * captured only while the info dialog is showing; otherwise no offset is written and onCreate
   * falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gettingTrackItem != null) {
      outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, gettingTrackItem);
    }
    outState.putString(SAVED_STATE_LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        final View scrollView;
        scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, refreshActionPending);
    outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, refreshActionNeeded);
    outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
  }

  /**
   * Binds to the playback service through its START action and to the cache service, and registers
   * the three local receivers. The flag and null checks make each step idempotent, so onStart
   * after onRestart does not bind or register twice. The bound services arrive asynchronously in
   * the two ServiceConnection callbacks.
   */
  @Override
  public void onStart() {
    Intent i;
    IntentFilter filter;
    IntentFilter ringtoneFilter;
    IntentFilter playlistFilter;
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      // The bind intent carries the default player type. The playback connection casts the
      // returned binder's reference to AudioService.
      i = new Intent("com.fenvenix.lbrfcse.app035.soundboard.action.START", null, this, SoundboardService.class);
      i.putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
      bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (!audioCacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    // Local broadcasts stay in this process and need no manifest entry; this receiver follows
    // playback state, position, track and error events.
    if (audioServiceReceiver == null) {
      filter = new IntentFilter("com.fenvenix.lbrfcse.app035.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvenix.lbrfcse.app035.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvenix.lbrfcse.app035.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvenix.lbrfcse.app035.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvenix.lbrfcse.app035.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Registered for the ringtone service's success and error broadcasts.
    if (setRingtoneReceiver == null) {
      ringtoneFilter =
          new IntentFilter("com.fenvenix.lbrfcse.app035.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.fenvenix.lbrfcse.app035.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    // Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts.
    if (playlistManagerReceiver == null) {
      playlistFilter =
              new IntentFilter(
                  "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(
          "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
      }
    }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
   * the cache sync task. It then releases everything onStart set up: unbindService is called for a
   * bind that has not connected yet too, and the flags are reset here because
   * onServiceDisconnected does not run on unbind. Cached views are dropped and the refresh action
   * is collapsed.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio26530_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound || serviceStartRequested) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      serviceStartRequested = false;
    }
    if (audioCacheBound) {
      unbindService(cacheServiceConnection);
      audioCacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    progressSeekBar = null;
    hideRefreshAction();
    }

  @Override
  protected void onToolbarSwatchReady(int titleColor, int bgColor) {
    // A title color of -1 leaves the stored toolbar color unchanged.
    if (titleColor != -1) toolbarColor = titleColor;
  }

  /**
   * The platform calls this when the user leaves by choice, for example with the Home key.
   * Playback is stopped then, unless the activity is being recreated.
   */
  @Override
  protected void onUserLeaveHint() {
    if (audioService != null) {
      if (!retainingInstance) {
        if (audioService.isPlaying()) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

    /**
     * Background pass over the playlist that reconciles each cache entry with the file on disk and
     * with live playback state, returning whether anything changed. It is a raw AsyncTask, so the
     * Boolean travels as Object and onPostExecute casts it back. It reads activity fields from the
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask
  {
    Audio26530 activity;

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Boolean doInBackground(Object... params) {
      boolean resultChanged;

      resultChanged = false;

      // Both the playlist and the bound cache service are needed; without either, the task reports
      // no change.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        final boolean wifi, mobile;
        wifi = NetworkState.isWifiConnected();
        mobile = NetworkState.isMobileConnected();
        boolean playlistPlaying, currentTrack;
        int playlistLength;
        String uri;
        AudioItem item;
        AudioItem playlistItem;
        CacheItem.CacheState cacheState;
        // With the playback service known, the pass also rewrites play states. Without it, only
        // the file checks in the else branch run.
        if (activity.audioService != null) {
          playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // currentTrack can be true only when the service holds this playlist; otherwise the
          // empty item is compared against each row.
          if (playlistPlaying) item = activity.audioService.getCurrentItem();
          else item = AudioItem.empty();
          playlistLength = activity.playlist.size();
            int position;
          for (position = 0; position < playlistLength; position++) {
            // The cancel(true) in onStop is seen here between rows, so a long playlist stops early
            // instead of running to the end.
            if (isCancelled()) break;

            playlistItem = activity.playlist.getItem(position);
            if (playlistItem != null) {
              uri = playlistItem.uri;
              currentTrack = playlistPlaying && playlistItem.isSameAs(item);
              if (activity.audioCacheService.hasItem(uri)) {
                boolean fileExists;

                CacheItem cacheItem;
                cacheItem = activity.audioCacheService.getItem(uri);
                // An entry marked cached whose file check fails is marked uncached. A DOWNLOADED
                // entry not yet marked cached becomes cached if its file passes the check, or is
                // reset to NONE if it does not. The check combines the Wi-Fi state with
                // isCachedFileAvailable.
                if (cacheItem.cached) {
                  fileExists =
                      wifi && activity.isCachedFileAvailable(cacheItem.filename);
                  if (!fileExists) {
                    activity.audioCacheService.setItemCached(uri, false);
                    resultChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  fileExists =
                      wifi && activity.isCachedFileAvailable(cacheItem.filename);
                  if (fileExists) {
                    activity.audioCacheService.setItemCached(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  resultChanged = true;
                }

                cacheState = cacheItem.state;

                // On a mobile connection, QUEUED entries are queued again if they are still cacheable and
                // not live streams.
                if (mobile
                    && (cacheState == CacheItem.CacheState.QUEUED)) {
                    // Only downloadable tracks that are not live streams are started again.
                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                  activity.audioCacheService.downloadNow(playlistItem.uri);
                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                    || (cacheState == CacheItem.CacheState.STREAMING)) {
                  // A PLAYING or STREAMING mark left on a row that is not the service's current
                  // track is reset to STOPPED, so only one row shows as active.
                  if (!playlistPlaying || !currentTrack) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    resultChanged = true;
                  }
                }
              }

              // The current track's state is taken from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and unchanged when stopped.
              if (playlistPlaying && currentTrack) {
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService.setItemStatus(
                      uri,
                      activity.audioService.isStreaming()
                          ? CacheItem.CacheState.STREAMING
                          : CacheItem.CacheState.PLAYING);
                  resultChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  resultChanged = true;
                }
              }
            }
          }
        } else {
            boolean fileExists;
            CacheItem cacheItem;
            AudioItem audioItem;
          playlistLength = activity.playlist.size();
            int playlistIndex;
          for (playlistIndex = 0; playlistIndex < playlistLength; playlistIndex++) {
            if (isCancelled()) break;

            audioItem = activity.playlist.getItem(playlistIndex);
            if (audioItem != null) {
              uri = audioItem.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  fileExists =
                      wifi && activity.isCachedFileAvailable(cacheItem.filename);
                  // A file that passes the check leaves the entry as it is and skips setting
                  // resultChanged; the continue in the else below likewise skips entries that are
                  // neither cached nor DOWNLOADED.
                  if (fileExists) continue;
                  activity.audioCacheService.setItemCached(uri, false);
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  fileExists =
                      wifi && activity.isCachedFileAvailable(cacheItem.filename);
                  if (fileExists) {
                    activity.audioCacheService.setItemCached(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                else continue;
                resultChanged = true;
                }
              }
            }
        }
      }
      return Boolean.valueOf(resultChanged);
    }

    /**
     * Redraws the list only when the pass changed something and was not cancelled, and only if the
     * activity still has its RecyclerView.
     */
    @Override
    protected void onPostExecute(Object result)
    {
        Boolean changed;
        changed = (Boolean) result;

        if (!isCancelled()) {
          if (changed) {
            if (activity.recyclerView != null) {
              RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
          }
          }
        }
      }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action;
      action = intent.getAction();
      if (!"com.fenvenix.lbrfcse.app035.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fenvenix.lbrfcse.app035.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

    /**
     * Handles playback broadcasts only while the service holds this screen's playlist. A state
     * change redraws every row, a position change moves the seek bar and time label, and an error
     * broadcast shows its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action;
      action = intent.getAction();
      if(!isThisPlaylistPlaying()) return;
      if ("com.fenvenix.lbrfcse.app035.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.STATE");
        intent.getIntExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }
      if ("com.fenvenix.lbrfcse.app035.broadcast.POSITION_CHANGED".equals(action))
      {
        if (progressSeekBar != null) {
          int seekPosition =
              intent.getIntExtra(
                  "com.fenvenix.lbrfcse.app035.extra.SEEK_POSITION", 0);

          // The same position update as progressUpdater, but pushed by the service instead of
          // polled.
          progressSeekBar.setProgress(seekPosition);
          if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
          if (currentTimeView != null)
            currentTimeView.setText(TimeFormatter.format(seekPosition));
        }
        return;
      }
      if ("com.fenvenix.lbrfcse.app035.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) return;
      if (!"com.fenvenix.lbrfcse.app035.broadcast.TRACK_CHANGED".equals(action)
          && "com.fenvenix.lbrfcse.app035.broadcast.ERROR".equals(action))
      {
        String message =
            intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.ERROR_MESSAGE");
        if (message != null) showTrackTitle(message);
      }
    }
  }

    /**
     * On PLAYLIST_LOADED and PLAYLIST_EXPANDED the delivered playlist is adopted with the current
     * repeat and shuffle modes, synced to the service and shown. isCurrent is computed before the
     * playlist field is replaced, because it compares the service's list with the old one.
     * NOT_LOADED falls back to expanding from resources, and an ERROR broadcast with status
     * ERROR_EXPANDING hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean isCurrent;
      String action;

      action = intent.getAction();
      if ("com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
          action))
      {
        // isCurrent is true only with a bound service that has no playlist or holds this same one;
        // a service playing something else keeps its list.
        isCurrent = audioService != null;
        if (isCurrent) {
          Playlist servicePlaylist;

          servicePlaylist = audioService.getPlaylist();
          isCurrent =
              (servicePlaylist == null)
                  || servicePlaylist.isSamePlaylist(playlist);
        }
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Playlist newPlaylist;
        repeatMode = currentRepeatMode();
        shuffleMode = currentShuffleMode();
        newPlaylist =
            Audio26530_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          // A loaded playlist is saved straight away. The expanded path below does not save again
          // because expandPlaylist already asked the manager to save after expanding.
          savePlaylist();
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = DEFAULT_PLAYER_TYPE;
          }
        }
        return;
      }
      if ("com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays; the
        // PLAYLIST_EXPANDED broadcast then delivers it.
        expandPlaylist();
        return;
      }
      if ("com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        isCurrent = audioService != null;
        if (isCurrent) {
          Playlist servicePlaylist;
          servicePlaylist = audioService.getPlaylist();
          isCurrent =
              (servicePlaylist == null)
                  || servicePlaylist.isSamePlaylist(playlist);
        }
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Playlist newPlaylist;
        repeatMode = currentRepeatMode();
        shuffleMode = currentShuffleMode();
        newPlaylist =
            Audio26530_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = DEFAULT_PLAYER_TYPE;
          }
        }
        // Expansion is done, so the refresh action shown by expandPlaylist is collapsed.
        hideRefreshAction();
        return;
      }
      if (!"com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.fenvenix.lbrfcse.app035.Audio26530.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status;
        status = intent.getStringExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.STATUS");
        if (status != null) {
          // PlaylistStatus.valueOf throws IllegalArgumentException if the status extra names no
          // constant; only ERROR_EXPANDING changes anything here.
          switch (PlaylistStatus.valueOf(status))
          {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
}
