/*
 * Runs a soundboard screen: a RecyclerView of tracks that plays through a bound playback service,
 * with per-track context actions to set a track as ringtone, notification or alarm sound, share
 * it, download or delete its cached copy, and show its metadata. The playlist is either built
 * directly from resource arrays or, when expandable, loaded or expanded by a separate playlist
 * manager service, which hands the result back through a static shared playlist and a local
 * broadcast handled by PlaylistManagerReceiver. onStart binds the playback and cache services and
 * registers three local receivers, and onStop undoes each of these, so the two must stay paired.
 * When the cache service connects, CacheSyncTask reconciles each item's cache state in the
 * background and then redraws the list. Ringtone actions pass a write-settings check and a storage
 * permission check, and pendingRequestCode and pendingTrackIndex carry the chosen action across
 * the dialogs and callbacks in between.
 */
package com.fenvenix.lbrfcse.app035;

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
import android.support.v4.content.ContextCompat;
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

//Soundboard Activity

public class Audio26535 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener
{

    private static boolean appReady=true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper=new AndromoActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It is built in onCreate for a fixed playlist, replaced wholesale
     * when the manager reports a loaded or expanded playlist, and replaced by the service's own
     * copy when the connected service already holds the same playlist. It is null until one of
     * these happens, and most methods check for that.
     */
    private Playlist playlist;

    /**
     * Playback service, taken from the binder in onServiceConnected and set to null in onDestroy.
     * It stays null until the asynchronous bind completes, so every caller tests it first.
     */
    private AudioService service;
    private int lastPosition=-536870913;
    private int lastProgress=-536870913;

    /**
     * True while the track info dialog is open. It is saved across recreation, and a recreated
     * screen with it set reloads an expandable playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false. Saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Whether the track arrays describe a playlist that the manager must expand. It decides
     * between building the playlist in onCreate and loading it, and whether onStop saves the
     * playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track (index 0) starts once both the playlist and the service are
     * available, in refreshList or on service connection, and it is then cleared so the request
     * fires once.
     */
    private boolean pendingAutoPlay;
    private CacheObserver cacheObserver;
    /**
     * Request code and track index of a ringtone, notification or alarm action that waits for a
     * permission decision; -1 means nothing is pending. They carry the action across the
     * explanation dialog, the system write-settings screen and onRequestPermissionsResult, and
     * each of those paths resets both to -1 when it ends.
     */
    private int pendingRequestCode=-1;
    private int pendingTrackIndex=-1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. During a configuration
     * change onPause runs first and the retain call then sets the flag, so onDestroy sees true and
     * leaves playback running; on a real exit it stays false and onDestroy stops the player.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu expands the item when this is set. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True from cache service connection until onStop unbinds it; onStart binds the cache service
     * only while this is false.
     */
    private boolean cacheBound=false;
    private AudioCacheService cacheService;

    //Customization
    private int toolbarColor;
    /**
     * -1 means not looked up yet, and onCreate then fetches the default label id; that label fills
     * the share text when no track description is available.
     */
    int defaultLabelId=-1;
    /**
     * Feature switches, all on here. The first three decide which sound-setting entries the track
     * context menu offers, and whether a chosen entry acts at all.
     */
    private boolean ringtoneEnabled=true;
    private boolean notificationEnabled=true;
    private boolean alarmEnabled=true;
    /**
     * shareEnabled governs the per-track share entry in the context menu, while shareMenuEnabled
     * governs the share item in the options menu.
     */
    private boolean shareEnabled =true;
    private boolean shareMenuEnabled =true;

    //Local broadcast receivers
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    //Request codes for permissions
    private static final int RINGTONE_PERMISSIONS_REQUEST=1;
    /**
     * These codes double as switch keys: checkRingtonePermission and onRequestPermissionsResult
     * map 1, 2 and 3 to the ringtone, notification and alarm types of RingtoneManager. They are
     * also stored in pendingRequestCode, where -1 means none, so none of them may be -1.
     */
    private static final int NOTIFICATION_PERMISSIONS_REQUEST=2;
    private static final int ALARM_PERMISSIONS_REQUEST=3;

    //Request code for the write settings screen
    private static final int WRITE_SETTINGS_REQUEST=50;

    //Dialog ids
    static final int DIALOG_TRACK_INFO=2;
    /**
     * IDs of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    static final int DIALOG_GETTING_TRACK_INFO=3;

    //Progress indicator
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * onStop sets seekBar to null, and the progress updater and position broadcasts skip their
     * work while it is null; currentTimeView is looked up lazily by those same paths.
     */
    private SeekBar seekBar;

    //Bundle keys
    private static final String BUNDLE_SHOWING_TRACK_INFO="ShowingTrackInfo";
    /**
     * Keys under which onSaveInstanceState stores state and onCreate reads it back; renaming one
     * makes that value come back as null, false or 0 after recreation.
     */
    private static final String BUNDLE_LAST_BAD7_HTML="LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO="GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE="TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM="TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST="TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR="TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST="TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION="TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y="TrackInfoScrollY";
    private static final String BUNDLE_NEED_REFRESH="NeedRefreshAction";
    private static final String BUNDLE_PROGRESS_WHEN_READY="StartProgressWhenActionReady";
    private static final String BUNDLE_IS_EXPANDABLE="PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT="StatusText";

    //Status text for display purposes
    private String statusText;

    //Track info dialog data
    private View trackInfoView;
    /**
     * Text of the track info dialog, filled by fillTrackInfo, drawn by onPrepareDialog and saved
     * in the bundle, so an open dialog shows the same data after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description; read from the live view when saving,
     * applied after layout in onPrepareDialog, and reset to 0 for each newly shown dialog.
     */
    int trackInfoScrollY;

    //Item and task of the pending track info request
    AudioItem pendingItem;
    /**
     * pendingItem is the item whose info is being fetched and is saved across recreation; infoTask
     * is the background fetch for it, cancelled when the progress dialog is cancelled or the
     * screen is destroyed. showTrackInfo clears both once a result arrives.
     */
    TrackInfoTask infoTask;

    //Where to save preferences
    private static final String PREF_FILE="com.fenvenix.lbrfcse.app035.SoundBoardActivity";


    //Toasts
    private Toast toast=null;

    //Refresh menu item
    private MenuItem refreshMenuItem;

    //Last stream URL that gave no track info
    volatile String lastBadHtml;

    /**
     * Delegates to the shared navigation helper, passing this activity and the string unchanged.
     */
    protected boolean isParentReachable(){return navigationHelper.canReachParent(this,"material");}

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * runnables posted to it run there.
     */
    private final Handler handler=new Handler();
    /**
     * Rotation recorded in onCreate; onPause compares it with the current rotation to tell a
     * rotation apart from leaving the screen. Stays -1 if no display was available.
     */
    private int displayRotation=-1;

    //Track to autoplay
    private int autoPlayTrack=-1;

    //Type of player
    private PlayerType playerType=PlayerType.STREAM;

    //Local broadcast receiver for listening to the playlist manager
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Used to register and unregister the three receivers in onStart and onStop; onCreate sets it,
     * and onCreate runs before onStart.
     */
    LocalBroadcastManager broadcastManager;

    //Methods
    protected boolean isToolbarEnabled(){return true;}
    protected boolean getHandleCustomWindowColor(){return false;}
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio26535_activity_title);
    }
    protected String getActivityTypeForAnalytics(){return "Soundboard";}
    protected boolean isDetailActivity(){return false;}
    protected void setContentView(){setContentView(R.layout.audio_main);}
    /**
     * Class names of the possible parent screens, taken from a string array resource.
     */
    public String[] getParentClassNamesArray (){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the list, restores saved state, then obtains the playlist in one of three ways: load
     * it through the manager when expandable, build it from resource arrays when not, or, when the
     * manager is already busy loading or expanding, wait for its broadcast. Binding to the
     * playback service happens later, in onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Obtained here because onStart, which follows onCreate, registers the receivers with it.
        broadcastManager=LocalBroadcastManager.getInstance(this);

        //Set activity title to Soundboard
        setToolbarTitle(R.string.Audio26535_activity_title);

        //Set up the recycler view,
        //but don't create an adapter until later
        recyclerView=findViewById(R.id.recycler);
        // The rows never change the list's own size, so RecyclerView can skip re-measuring itself
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Set the default label
        if(defaultLabelId==-1){defaultLabelId=AppLabels.getDefaultLabelId(this);}

        //Restore instance state
        boolean reloadMetadata=false;
        // Restored only on recreation; a fresh start keeps the field defaults.
        if(savedInstanceState!=null){
            showingTrackInfo=savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml=savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingItem=savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A saved pendingItem means an info request was running when the screen was torn down,
            // so the metadata has to be fetched again.
            if(pendingItem!=null){
                reloadMetadata=true;
            }
            trackInfoTitle=savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum=savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist=savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear=savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast=savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription=savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            // The scroll offset is saved only while the dialog is open, so the default 0 applies
            // otherwise.
            trackInfoScrollY=savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y,0);
            statusText=savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Puts back the last status or error message that was shown in the title view.
            if(statusText!=null){
                setTrackTitle(statusText);
            }
            progressWhenReady=savedInstanceState.getBoolean(BUNDLE_PROGRESS_WHEN_READY);
            needRefresh=savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable=savedInstanceState.getBoolean(BUNDLE_IS_EXPANDABLE);
        }

        //If the intent specified to autoplay, remember which track to autoplay
        Intent intent=getIntent();
        if(intent!=null){
            // -1 means no track was requested; refreshList or onServiceConnected later plays any
            // index of 0 or more and resets this to -1.
            autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }

        pendingAutoPlay=false;

        //If the playlist manager is not loading or expanding the playlist,
        if(!Audio26535_PlaylistManager.isLoadingOrExpanding(this)) {

            //If the playlist is expandable, load it
            playlistExpandable=Playlist.isExpandable(this,
                    R.array.Audio26535_track_types,
                    R.array.Audio26535_track_files);
            if(playlistExpandable) {
                needRefresh=true;
                // The max age is one day. After recreation with the info dialog
                // open, or with an info request pending, a max age of 0 is sent instead.
                long maxAge=(showingTrackInfo || reloadMetadata)?0L:DateUtils.DAY_IN_MILLIS;
                // loadPlaylist only starts the manager; the playlist arrives later through
                // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED leads to expandPlaylist. With neither
                // condition above, maxAge is 86,400,000 ms.
                loadPlaylist(maxAge);
            }

            //Otherwise (the playlist is not expandable),
            else {

                //Build the playlist
                Playlist.Builder builder=new Playlist.Builder(this);
                // expandPlaylist gives its builder this same name and the same class-name id, so
                // both paths describe the playlist alike.
                builder.name="Audio26535/playlist_0";
                Playlist.Builder trackBuilder=builder.addTracks(this,
                        R.array.Audio26535_track_files,
                        R.array.Audio26535_track_titles,
                        R.array.Audio26535_track_descriptions,
                        R.array.Audio26535_track_types
                );
                // Modes come from getShuffleMode and the saved repeat mode, so a newly built
                // playlist starts with the user's last repeat choice.
                trackBuilder.loadMode=Playlist.LoadMode.MANUAL;
                trackBuilder.shuffleMode=getShuffleMode();
                trackBuilder.repeatMode=getRepeatMode();
                trackBuilder.id=getClass().getName();
                // With the playlist ready at once, the following refreshList attaches the adapter;
                // any autoplay inside it waits if the service is not bound yet.
                playlist=trackBuilder.build();

                //Refresh the list
                refreshList();
            }
        }

        //Otherwise (the playlist is being loaded or expanded),
        else{

            // On a fresh start expandability is computed here; after recreation the saved
            // playlistExpandable and needRefresh values are kept instead.
            if(savedInstanceState==null) {
                playlistExpandable=Playlist.isExpandable(this,
                        R.array.Audio26535_track_types,
                        R.array.Audio26535_track_files);
                needRefresh=playlistExpandable;
            }

            //If playlist expansion is in progress,
            if(Audio26535_PlaylistManager.isExpanding(this)) {
                // Shows the refresh spinner while expansion runs; if the menu is not built yet,
                // showRefreshAction records the request for onCreateOptionsMenu.
                showRefreshAction();
            }
        }

        //Specify that the music stream is to be used for the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Initialize the ad
        AdManager.loadAd(this,findViewById(R.id.contentAdLayout));

        //Record the current rotation
        Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null){displayRotation=display.getRotation();}
    }

    /**
     * Asks the manager service to load the saved playlist file if it is younger than maxAge
     * milliseconds. The answer comes as a local broadcast: PLAYLIST_LOADED, whose playlist is read
     * through getSharedPlaylist, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long maxAge){
        Intent intent=new Intent(
                "com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.action.LOAD",
                null,
                this,
                Audio26535_PlaylistManager.class);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME","Audio26535_playlist.json");
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself travels through the manager's
     * static shared slot, which is set before the service is started.
     */
    private void savePlaylist(){
        Intent intent=new Intent(
                "com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.action.SAVE",
                null,
                this,
                Audio26535_PlaylistManager.class);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME","Audio26535_playlist.json");
        Audio26535_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A builder without tracks sets the
     * name, modes and id and goes into the shared slot, while the intent carries the resource ids
     * of the files, titles, descriptions and types arrays plus a flag to save afterwards. The
     * refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist(){
        Intent intent=new Intent("com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio26535_PlaylistManager.class
        );

        Playlist.Builder builder=new Playlist.Builder(this);
        builder.name="Audio26535/playlist_0";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        //set the playback modes
        builder.shuffleMode=getShuffleMode();
        builder.repeatMode=getRepeatMode();
        builder.id=Audio26535.this.getClass().getName();
        Audio26535_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILES_RES_ID",R.array.Audio26535_track_files);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio26535_track_titles);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio26535_track_descriptions);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio26535_track_types);
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.FILENAME","Audio26535_playlist.json");
        intent.putExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * True only when the bound service's playlist is this screen's playlist; the prev and next
     * buttons and AudioServiceReceiver use it to tell whether the service plays what the list
     * shows.
     */
    private boolean isPlaylistPlaying(){
        return service!=null&&playlist!=null&&playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Attaches the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved position. When both the playlist and the service exist it also runs any pending
     * autoplay; otherwise autoplay is left for onServiceConnected.
     */
    private void refreshList(){

        // onCreate assigns the view before the first call; the guard covers any call that arrives
        // without it.
        if(recyclerView==null){return;}

        //Set up the adapter
        if(recyclerView.getAdapter()==null){
            TrackListAdapter adapter=new TrackListAdapter(
                    this,
                    this,//ClickListener
                    this,//ContextListener
                    playlist,
                    R.layout.audio_list_row_audio26535
            );
            recyclerView.setAdapter(adapter);
        }
        else{
            TrackListAdapter adapter=(TrackListAdapter) recyclerView.getAdapter();
            if(adapter!=null){adapter.setPlaylist(playlist);}
        }

        restoreListPosition();

        //If the service and playlist are not null,
        if(playlist!=null&&service!=null){

            //If a specific track is to be autoplayed,
            if(autoPlayTrack>=0){

                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; a service paused on this same playlist keeps its paused track. In
                // every case autoPlayTrack is reset, so the request is honoured at most once.
                boolean samePlaylist=playlist.isSamePlaylist(service.getPlaylist());

                //Autoplay the track specified in the intent
                if(service.isStopped()||(service.isPaused()&&!samePlaylist)){
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack=-1;
            }

            else {

                if (pendingAutoPlay){

                    boolean samePlaylist=playlist.isSamePlaylist(service.getPlaylist());

                    //Autoplay the first track
                    if (service.isStopped()||(service.isPaused()&&!samePlaylist)){
                        playTrack(0);
                    }
                }
            }

            // Cleared only in this branch, so a pending autoplay survives until a service is
            // available.
            pendingAutoPlay=false;
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0.
     */
    private void saveListPosition(){
        if(layoutManager!=null){
            int listIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex==-1){listIndex=0;}
            SharedPreferences sharedPreferences=getPreferences(MODE_PRIVATE);
            if(sharedPreferences!=null){
                SharedPreferences.Editor editor=sharedPreferences.edit();
                if(editor!=null){
                    editor.putInt("listIndex",listIndex);
                    // commit writes synchronously, so the index is stored before this returns; it
                    // runs from onPause and from the refresh action.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top (0) when none was saved.
     */
    private void restoreListPosition(){
        SharedPreferences sharedPreferences=getPreferences(MODE_PRIVATE);
        if(sharedPreferences!=null) {
            int listIndex=sharedPreferences.getInt("listIndex",0);
            if(layoutManager!=null){
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist and saves its enum name in
     * PREF_FILE under REPEAT_MODE, where loadRepeatMode reads it back. A null or empty toastText,
     * as the options menu items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,String toastText){
        if(service!=null){service.setRepeatMode(repeatMode);}
        if(playlist!=null){playlist.repeatMode=repeatMode;}
        SharedPreferences sharedPreferences=getSharedPreferences(PREF_FILE,MODE_PRIVATE);
        if(sharedPreferences!=null){
            SharedPreferences.Editor editor=sharedPreferences.edit();
            if(editor!=null){
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }

        //Tell the user about the currently selected repeat mode
        if(toastText!=null&&toastText.length()>0){
            if(toastText!=null&&toastText.length()>0){
                // One Toast is created and then reused, so a new message replaces the text of the
                // current one rather than queueing a second toast.
                if(toast==null){toast=Toast.makeText(Audio26535.this,"",Toast.LENGTH_SHORT);}
                if(toast!=null){
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shuffle is not saved anywhere; this returns SEQUENTIAL, which the playlist builders and
     * PlaylistManagerReceiver copy into each playlist.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode==null){
            if(playlist!=null){shuffleMode=playlist.shuffleMode;}
            else if(service !=null){shuffleMode=service.getShuffleMode();}
            else {shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;}
        }
        return shuffleMode;
    }

    /**
     * The saved repeat mode wins. The playlist's or the service's mode is consulted only when
     * loadRepeatMode returns null, which happens when the preferences object is null, and OFF is
     * the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode repeatMode=loadRepeatMode();
        if(repeatMode==null){
            if (playlist!=null){repeatMode=playlist.repeatMode;}
            else if (service!=null){repeatMode=service.getRepeatMode();}
            else{repeatMode=Playlist.RepeatMode.OFF;}
        }
        return repeatMode;
    }

    /**
     * A missing key yields OFF's name, so the result is OFF until setRepeatMode stores another
     * mode. valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
     * constant name; setRepeatMode stores name(), which always matches.
     */
    private Playlist.RepeatMode loadRepeatMode(){
        Playlist.RepeatMode repeatMode=null;
        SharedPreferences sharedPreferences=getSharedPreferences(PREF_FILE,MODE_PRIVATE);
        if(sharedPreferences!=null){
            String value=sharedPreferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            repeatMode=Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (1 ringtone,
     * 2 notification, 3 alarm, 4 share) and its item id carries the row position, which
     * onContextItemSelected reads back as the track index. An invalid position leaves the menu
     * empty.
     */
    @Override public void onTrackContextMenu(ContextMenu menu, int position){
        if(playlist!=null&&playlist.isValidIndex(position)){
            AudioItem audioItem=playlist.getItem(position);
            if (audioItem!=null){menu.setHeaderTitle(audioItem.title);}
            else {menu.setHeaderTitle(R.string.audio_context_menu_title);}
            // The ringtone entry needs telephony; a device without it is offered only
            // notification, alarm and share.
            if (ringtoneEnabled && hasTelephony()){
                menu.add(1,position,0,R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled){
                menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled){
                menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled){
                menu.add(4,position,0,R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Marks trackId current in the local playlist, looks the item up through the adapter, hands
     * the playlist to the service and starts it with a play intent naming the track index; nothing
     * is sent if the adapter, the item or the service is missing. trackTitleView is then cleared
     * so the next setTrackTitle looks the view up again. Since service is non-null here,
     * serviceBound is false only after onServiceDisconnected, and the bind made then sets
     * serviceStarted so onStop unbinds it.
     */
    private void playTrack(int trackId) {

        if(playlist!=null) {
            playlist.setCurrentIndex(trackId);
        }
        // Relies on recyclerView being set; getAdapter returns null before refreshList attaches
        // one, which leaves audioItem null and skips playback.
        TrackListAdapter adapter=(TrackListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem=adapter!=null?adapter.getItem(trackId):null;

        //If the audio item and the service are non-null,
        if(audioItem!=null&&service!=null){

            //Set up the playlist
            service.setPlaylist(playlist);
            service.playerType=1;
            service.setAutoResume(false);

            //Send the play intent
            Intent intent=new Intent(
                    service.getPlayAction(),
                    null,
                    this,
                    service.getClass()
            );
            intent.putExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX",trackId);

            //Start the service
            startService(intent);

            //Remove the existing track title view
            trackTitleView=null;

            //If the service is not bound,
            if(!serviceBound){

                //Set the flag that the service is starting
                serviceStarted=true;

                //Bind to the service
                bindService(intent,serviceConnection,BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device reporting
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony(){
        TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager==null)||(telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 (M) the system-settings write permission is granted at install, so only newer
     * releases need the runtime check.
     */
    private boolean canWriteSettings(){
        return
            (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) ||
            Settings.System.canWrite(this);
    }

    /**
     * External storage must be mounted for setAsRingtone to go ahead.
     */
    private static boolean isStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Makes sure the storage write permission is held, then performs the sound-setting action
     * named by requestCode for trackId. The pending fields are set first because the rationale
     * dialog and the system permission prompt both answer later, through the dialog listener or
     * onRequestPermissionsResult.
     */
    private void checkRingtonePermission(int requestCode,int trackId){
        pendingRequestCode=requestCode;
        pendingTrackIndex=trackId;
        if(ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED){
            //Explain why the permission is needed before asking for it
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,"android.permission.WRITE_EXTERNAL_STORAGE")){
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            // Both dialog buttons share this listener, so which tells them apart;
                            // any answer other than OK drops the pending action.
                            @Override public final void onClick(DialogInterface dialog,int which){
                                if(which==DialogInterface.BUTTON_POSITIVE){
                                    // pendingRequestCode is read when the button is pressed, and
                                    // at that point it still holds the code stored above unless
                                    // another action has replaced it.
                                    ActivityCompat.requestPermissions(
                                            Audio26535.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode
                                    );
                                }
                                else{
                                    pendingRequestCode=-1;
                                    pendingTrackIndex=-1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            @Override public final void onCancel(DialogInterface dialog){
                                pendingRequestCode=-1;
                                pendingTrackIndex=-1;
                            }
                        }
                );
                // Returns without acting; the action continues only if the permission result comes
                // back granted.
                return;
            }
            // No explanation is needed, so the system prompt is shown directly;
            // onRequestPermissionsResult receives the answer under this same request code.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode
            );
            return;
        }
        // The permission is already held, so the action runs now. An unknown code does nothing but
        // still clears the pending action.
        switch(requestCode){
            case RINGTONE_PERMISSIONS_REQUEST:
                setAsRingtone(trackId,RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSIONS_REQUEST:
                setAsRingtone(trackId,RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSIONS_REQUEST:
                setAsRingtone(trackId,RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode=-1;
        pendingTrackIndex=-1;
    }

    /**
     * Used when system settings cannot be written: remembers the action, explains, and on OK opens
     * the system screen where the user grants this app write access. onActivityResult then
     * continues with the storage check or drops the action.
     */
    private void requestWriteSettings(int requestCode,int trackId){
        pendingRequestCode=requestCode;
        pendingTrackIndex=trackId;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    @Override public final void onClick(DialogInterface dialog,int which){
                        if(which==DialogInterface.BUTTON_POSITIVE){
                            Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.fenvenix.lbrfcse.app035"));
                            startActivityForResult(intent,WRITE_SETTINGS_REQUEST);
                        }
                        else{
                            pendingRequestCode=-1;
                            pendingTrackIndex=-1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener(){
                    @Override public final void onCancel(DialogInterface dialog){
                        pendingRequestCode=-1;
                        pendingTrackIndex=-1;
                    }
                }
        );
    }

    /**
     * Shows a message with OK and Cancel, both wired to clickListener; dismissing it with back or
     * an outside tap calls cancelListener instead.
     */
    private void showPermissionDialog(String message,DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener){
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,clickListener).setNegativeButton(android.R.string.cancel,clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Validates before handing the job to SetRingtoneService: storage must be mounted, a playlist
     * present, trackId valid, the item not a live stream, and a phone ringtone needs telephony.
     * Each failure shows a long toast naming the problem, and the service reports its own outcome
     * through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int trackId,int ringtoneType){
        if(isStorageMounted()){
            if(playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackId)) {
                    audioItem = playlist.getItem(trackId);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams are refused with a toast naming the sound type, for example the
                    // alarm sound.
                    if(audioItem.type.isLiveStream()){
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        //If the ringtone type is phone and the device doesn't have telephony,
                        //display a Toast notifying the user that
                        //no ringtone can be set
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        else {
                            //Start a service to set the item as the sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvenix.lbrfcse.app035.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fenvenix.lbrfcse.app035.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvenix.lbrfcse.app035.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    //Display a Toast notifying the user that
                    //the audio item could not be obtained
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                //Display a Toast notifying the user that no playlist is available
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            //Display a Toast notifying the user that
            //the sound can't be set without external storage
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any type other than these
     * three throws IllegalArgumentException, and the callers here pass only these three.
     */
    private String ringtoneTypeName(int ringtoneType){
         int resourceId;
        switch (ringtoneType){
            case RingtoneManager.TYPE_RINGTONE:
                resourceId=R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId=R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId=R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString(resourceId);
    }

    //Builds the "listening to" text for an item
    private String describeItem(AudioItem item){
        //Display artist, album, and year as available.
        String itemTitle="";
        // A null item leaves itemTitle empty, so only the format string's own text remains. With a
        // title, any available artist, album and year are added in parentheses joined by ", "; for
        // example title T, artist A, no album and year Y give "T (A, Y)".
        if(item!=null){
            itemTitle=item.title;
            if(itemTitle!=null&&itemTitle.length()>0){
                //Get strings
                String artist=item.artist;
                String album=item.album;
                String year=item.year;
                //Determine which strings are non-empty
                boolean artistNonEmpty=(artist!=null&&artist.length()>0);
                boolean albumNonEmpty=(album!=null&&album.length()>0);
                boolean yearNonEmpty=(year!=null&&year.length()>0);
                //If any of the strings are non-empty
                if(artistNonEmpty||albumNonEmpty||yearNonEmpty){
                    //Add an open paren
                    itemTitle+=" (";
                    //If the artist is available, add the artist;
                    if(artistNonEmpty){
                        itemTitle+=artist;
                        //If the album title is available, append it
                        if(albumNonEmpty){
                            itemTitle+=", "+album;
                        }
                        //If the year is available, append it.
                        if(yearNonEmpty){itemTitle+=", "+year;}
                    }
                    //Otherwise (the artist is unavailable)
                    else{
                        //If the album is available
                        if(albumNonEmpty){
                            itemTitle+=album;
                            //If the year is available
                            if(yearNonEmpty){
                                //Add a comma and then the year
                                itemTitle+=", "+year;
                            }
                        }
                        //Otherwise (the album is unavailable)
                        else{
                            //Add the year
                            if(yearNonEmpty){itemTitle+=year;}
                        }
                    }
                    //Add a close paren
                    itemTitle+=")";
                }
                // A shareable URI goes after the description, separated by a space.
                if(item.hasShareableUri()){
                    if(itemTitle.length()>0){itemTitle+=" ";}
                    itemTitle+=item.uri;
                }
            }
            else {
                // Without a title the URI stands in for it, and a null or empty URI becomes an
                // empty string.
                itemTitle=item.uri;
                if(itemTitle==null||itemTitle.length()<=0){
                    itemTitle="";
                }
                else {
                    itemTitle=item.uri;
                }
            }
        }
        //Combine the strings with the format
        return getString(R.string.listening_to,itemTitle);
    }

    //Fills the track info dialog data for an item
    private void fillTrackInfo(AudioItem item,TrackData trackData){
        String infoText;
        // An identity comparison: the shared TrackData.empty() instance, like null, means no
        // metadata, and the dialog then shows only the item's title and description.
        if(trackData!=null&&trackData!=TrackData.empty()){
            String lineSeparator=System.getProperty("line.separator");
            // When the stream reports a title it is placed under the item title after one blank
            // line, for example "Station", an empty line, then the stream title.
            trackInfoTitle=trackData.getStreamTitle().length()>0
                    ?item.title+lineSeparator+lineSeparator+trackData.getStreamTitle()
                    :item.title;
            // Five lines: online or offline status (any non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // by its own string resource.
            infoText=new StringBuilder()
                    .append(getString(trackData.status!=0
                            ?R.string.metadata_status_online
                            :R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackData.currentListeners),
                            Integer.valueOf(trackData.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackData.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackData.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackData.bitrate))).toString();
        }
        else {
            trackInfoTitle=item.title;
            infoText="";
        }
        trackInfoShoutcast=infoText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows.
        trackInfoArtist="";
        trackInfoAlbum="";
        trackInfoYear="";
        trackInfoDescription=item.description;
    }

    //Shows the track info dialog for an item
    void showTrackInfo(final AudioItem item,final TrackData trackData){
        // Called with the fetched data, either from a task's listener or directly from
        // onPrepareDialog. Clearing infoTask and pendingItem first keeps onSaveInstanceState from
        // saving a finished request. The dialog work is posted, so it runs on the handler's thread
        // after the current callback returns rather than inside onPrepareDialog.
        infoTask=null;
        pendingItem=null;
        if(handler!=null){
            handler.post(new Runnable(){
                @Override public final void run(){
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it anew for the next request.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item,trackData);
                    // A newly shown dialog opens at the top of its description.
                    trackInfoScrollY=0;
                    showingTrackInfo=true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the last one that returned no metadata, so a stream that
     * failed is not queried again on the next request.
     */
    private boolean isNewStreamUrl(String url){
        return url!=null&&!url.equals(lastBadHtml);
    }

    //Stops the periodic progress update
    void cancelProgressTimer(){
        // Removing the pending callbacks ends the self-rescheduling progressUpdater loop.
        if(seekBar!=null){seekBar.removeCallbacks(progressUpdater);}
    }

    //Starts the periodic progress update
    void startProgressTimer(){
        // Posting to the seek bar runs progressUpdater on the UI thread, and it then reposts
        // itself each second while playing.
        if(seekBar!=null){seekBar.post(progressUpdater);}
    }

    //Prepares the track info data for a newly shown dialog, which opens at the top
    void updateTrackInfoStrings(){
        trackInfoScrollY=0;
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file at the cache path the
     * service derives from that path.
     */
    private boolean cachedFileExists(String path){
        return cacheService!=null&&path!=null&&path.length()>0
                &&new File(cacheService.getCachePath(path)).exists();
    }

    //Hands a newly loaded playlist to the service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist){
        // Before handing newPlaylist to the service, keeps the service on the same track. If the
        // service's playlist differs in content from the current one and is not the same playlist
        // as newPlaylist, the method returns without touching the service. Otherwise the current
        // item is found in newPlaylist by identity, then by URI; for example an item at index 3
        // that moved to index 4 after a reload is found at 4 and made current.
        if(service!=null&&newPlaylist!=null){
            Playlist servicePlaylist=service.getPlaylist();
            if(servicePlaylist!=null){
                Playlist.debug();
                if(!servicePlaylist.isEqualTo(playlist)){
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)){
                        return;
                    }
                    int index=servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the item at that index is the item
                    // the service reports as current; otherwise it is recomputed.
                    if(index==-1||!AudioItem.areSame(servicePlaylist.getItem(index),service.getCurrentItem())){
                        AudioItem currentItem=service.getCurrentItem();
                        if(currentItem!=null){
                            index=newPlaylist.indexOf(currentItem);
                            if(index==-1){
                                index=newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index=-1;
                        }
                    }
                    // An index that is still -1, or out of range, leaves newPlaylist's current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is copied even when the index was not realigned.
                newPlaylist.playbackPosition=service.getPlaybackPosition();
            }
            // A null service playlist skips the checks above, and the new playlist is handed over
            // directly.
            service.setPlaylist(newPlaylist);
            service.playerType=1;
        }
    }

    /**
     * Binds the playback service, binds the cache service and registers the local receivers. Each
     * step is guarded by a flag or a null field, so a repeated call neither binds nor registers
     * twice; onStop reverses every step.
     */
    @Override protected void onStart(){
        super.onStart();

        //Set the player type
        playerType=PodcastPreferences.getPlayerType(this);

        //If the service is not bound and we don't have a connection being established,
        //create a connection
        if(!serviceBound&&!serviceStarted){
            // Set before the asynchronous bind, so until onServiceConnected sets serviceBound the
            // pending bind is not repeated.
            serviceStarted=true;
            Intent intent=new Intent(
                    "com.fenvenix.lbrfcse.app035.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class
            );
            // Player type 1 is the same value this screen stores into service.playerType
            // elsewhere.
            intent.putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE",1);
            bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
        }

        //If the cache service is not bound, bind it
        if(!cacheBound){
            bindService(new Intent(this,AudioCacheService.class),cacheConnection,Context.BIND_AUTO_CREATE);
        }

        //If we haven't already done so, initialize the local broadcast receiver
        if(serviceReceiver==null){
            // Status broadcasts from the playback service, handled by AudioServiceReceiver.
            IntentFilter serviceFilter=new IntentFilter("com.fenvenix.lbrfcse.app035.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.fenvenix.lbrfcse.app035.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.fenvenix.lbrfcse.app035.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.fenvenix.lbrfcse.app035.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.fenvenix.lbrfcse.app035.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver=new AudioServiceReceiver();
            if(serviceReceiver!=null){broadcastManager.registerReceiver(serviceReceiver,serviceFilter);}
        }

        //If we haven't already done so, initialize the local broadcast receiver
        if(ringtoneReceiver==null){
            // Result broadcasts from SetRingtoneService.
            IntentFilter ringtoneFilter=new IntentFilter("com.fenvenix.lbrfcse.app035.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvenix.lbrfcse.app035.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver=new SetRingtoneReceiver();
            if(ringtoneReceiver!=null){broadcastManager.registerReceiver(ringtoneReceiver,ringtoneFilter);}
        }

        //If we haven't already done so, initialize the local broadcast receiver
        if(playlistReceiver==null){
            //Set up a broadcast receiver to listen to the playlist manager
            IntentFilter expansionFilter=new IntentFilter(
                    "com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            // Replies from the playlist manager for load, save, expand and errors, handled by
            // PlaylistManagerReceiver.
            expansionFilter.addAction("com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expansionFilter.addAction("com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expansionFilter.addAction("com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expansionFilter.addAction("com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.ERROR");
            expansionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver=new PlaylistManagerReceiver();
            if(playlistReceiver!=null){broadcastManager.registerReceiver(playlistReceiver,expansionFilter);}
        }
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services, unregisters all three receivers
     * and drops view references. A playback bind that is still pending (serviceStarted) is unbound
     * as well, because bindService registered the connection as soon as it was called.
     */
    @Override protected void onStop(){
        super.onStop();

        //Save the playlist
        if (playlistExpandable && !Audio26535_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylist();
        }

        //If we have a cache synchronization task running,
        //cancel the task.
        if(cacheTask!=null) {
            // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, and the
            // loops in doInBackground stop at their next isCancelled check.
            cacheTask.cancel(true);
            cacheTask=null;
        }

        //If the service is bound or its bind is still pending,
        if(serviceBound||serviceStarted){

            //Unbind the service
            unbindService(serviceConnection);

            //Update the serviceBound variable
            serviceBound=false;

            //Update the serviceStarted variable
            serviceStarted=false;
        }

        //If the cache service is currently bound, unbind it
        if(cacheBound){
            unbindService(cacheConnection);
            cacheBound=false;
        }

        //If we haven't removed the local broadcast receiver,
        //do so
        if(serviceReceiver!=null){
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver=null;
        }

        //If we haven't removed the local broadcast receiver,
        //do so
        if(ringtoneReceiver!=null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }

        //If we haven't removed the local broadcast receiver,
        //do so
        if(playlistReceiver!=null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }

        //Remove references to views we don't need anymore
        trackTitleView=null;
        seekBar=null;

        // Collapses the refresh spinner and clears progressWhenReady.
        hideRefreshAction();
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
     */
    @Override public void onTrackClick(int positionInList){
        if(positionInList<0){return;}
        playTrack(positionInList);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "soundboard_event".
     */
    private static String analyticsEventName(){
        return "Soundboard".toLowerCase()+"_event";
    }

    @Override public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Returning from the system write-settings screen: if the grant is now in place and an action
     * is pending, it continues with the storage permission check; otherwise the pending action is
     * dropped. Every request code, this one included, also reaches the superclass.
     */
    @Override public void onActivityResult(int requestCode,int resultCode,Intent data){
        if(requestCode==WRITE_SETTINGS_REQUEST){
            if(canWriteSettings()){
                if(pendingRequestCode!=-1&&pendingTrackIndex!=-1){
                    checkRingtonePermission(pendingRequestCode,pendingTrackIndex);
                }
            }
            else{
                pendingRequestCode=-1;
                pendingTrackIndex=-1;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * The result carries no track, so the track comes from pendingTrackIndex, stored before the
     * prompt. A denied or interrupted request does nothing, and the pending action is cleared for
     * every request code.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        switch(requestCode){
            case RINGTONE_PERMISSIONS_REQUEST:
                // grantResults is empty when the request was interrupted.
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSIONS_REQUEST:
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSIONS_REQUEST:
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
        pendingRequestCode=-1;
        pendingTrackIndex=-1;
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents and need a
     * bound service; prev and next drive the service when it plays this playlist, and otherwise
     * only move the list's selection.
     */
    @Override public void onClick(View v){

        if(v==null){return;}

        final int id=v.getId();

        // The service gets this playlist first, so play starts from the list's current index, or
        // from index 0 when there is no playlist.
        if(id==R.id.play){
            //If the service is not null, start playback
            if(service!=null){

                //Update the playlist
                service.setPlaylist(playlist);
                service.playerType=1;

                //Send the play intent
                Intent intent=new Intent(
                        service.getPlayAction(),
                        null,
                        this,
                        service.getClass()
                );
                int trackIndex;
                if(playlist!=null){trackIndex=playlist.getCurrentIndex();}
                else{trackIndex=0;}
                intent.putExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX",trackIndex);
                intent.putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE",1);

                //Start the intent
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if(id==R.id.pause){
            //If the service is not null, pause playback
            if(service!=null){
                Intent intent=new Intent(
                        service.getPauseAction(),
                        null,
                        this,
                        service.getClass()
                );
                startService(intent);
            }
        }

        else if(id==R.id.stop){
            //If the service is not null, stop playback
            if(service!=null){
                Intent intent=new Intent(
                        service.getStopAction(),
                        null,
                        this,
                        service.getClass()
                );
                startService(intent);
            }
        }

        else if(id==R.id.prev){
            //If a playback is occurring,
            //send a skip to previous item intent
            if(isPlaylistPlaying()){
                Intent intent=new Intent(
                        service.getPreviousAction(),
                        null,
                        this,
                        service.getClass()
                );
                startService(intent);
            }

            //Otherwise (there's no playback),
            //move to the previous item in the playlist,
            //and refresh the rv to show the selection
            else{
                // moveToPrevious changes only the local selection; notifyDataSetChanged then
                // redraws every row so the new current row is shown.
                if(playlist!=null){
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null){adapter.notifyDataSetChanged();}
                }
                else{
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }

        else if(id==R.id.next){
            //If a playback is occurring,
            //send a skip to next item intent
            if(isPlaylistPlaying()){
                Intent intent=new Intent(
                        service.getNextAction(),
                        null,
                        this,
                        service.getClass()
                );
                startService(intent);
            }

            //Otherwise (there's no playback),
            //move to the next item in the playlist,
            //and refresh the rv to show the selection
            else{
                if(playlist!=null){
                    playlist.moveToNext(Playlist.TriggerType.MANUAL);
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null){adapter.notifyDataSetChanged();}
                }
                else{
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }

        else if(id==R.id.indicator_shuffle){
            String toastText;
            Playlist.ShuffleMode shuffleMode=getShuffleMode( );
            Playlist.ShuffleMode nextShuffle;
            //If shuffle is sequential
            if(shuffleMode==Playlist.ShuffleMode.SEQUENTIAL){
                nextShuffle=Playlist.ShuffleMode.SHUFFLE;
                toastText=getString(R.string.audio_shuffle_is_on);
            }

            //Otherwise (shuffle is not sequential)
            else{
                nextShuffle=Playlist.ShuffleMode.SEQUENTIAL;
                toastText=getString(R.string.audio_shuffle_is_off);
            }
        }

        else if(id==R.id.indicator_repeat){
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new mode
            // and toasting it.
            Playlist.RepeatMode repeatMode=getRepeatMode( );
            switch(repeatMode){
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Options menu actions; anything not handled here, or a repeat item chosen without a playlist,
     * falls through to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item){

        boolean consumed=false;

        switch(item.getItemId()){

            //Update playlist on refresh
            case R.id.refresh:{

                //Refresh the playlist
                saveListPosition();
                // The list position was saved just before, so restoreListPosition returns the list
                // there when refreshList receives the rebuilt playlist.
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed=true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed=true;
                break;

            //Share what the player is playing
            case R.id.share:{
                // Share text comes from the service when it has a current track: its now-playing
                // text unless that equals the "no track" string, plus a shareable URI. Without
                // that, describeItem on the playlist's current item is used, and empty text falls
                // back to the default label.
                String itemTitle="";
                //If we have an active service, determine what the service is playing
                if(service !=null&&service.hasCurrentTrack()){
                    //Get the track's title
                    String trackTitle=service.getNowPlayingText();
                    if(trackTitle!=null&&trackTitle.length()>0){
                        String noTrackString=getString(R.string.no_track);
                        if(!trackTitle.equals(noTrackString)){
                            itemTitle=getString(R.string.listening_to,trackTitle);
                        }
                    }
                    //Append the item's URL if it is to be shared
                    AudioItem currentItem=service.getCurrentItem();
                    if(currentItem!=null){
                        if(currentItem.hasShareableUri()){
                            if(itemTitle.length()>0){itemTitle+=" ";}
                            itemTitle+=currentItem.uri;
                        }
                    }
                }

                //Otherwise (we don't have an active service)
                else if(playlist!=null&&playlist.getCurrentIndex()!=-1){
                    // Reached only when the service has no current track; a current index of -1
                    // means nothing is selected and this branch is skipped.
                    AudioItem currentItem=playlist.getCurrentItem();
                    itemTitle=describeItem(currentItem);
                }

                //If we don't have a title yet, set it to the default text
                if(itemTitle.length()==0){
                    itemTitle=getString(R.string.listening_to,AppLabels.getLabel(this,defaultLabelId));
                }

                Intent shareIntent=new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,itemTitle);
                startActivity(shareIntent);
                consumed=true;
                break;
            }

            //Stop media playback
            case R.id.stop:
                if(service!=null){
                    Intent intent=new Intent(
                            service.getStopAction(),
                            null,
                            this,
                            service.getClass()
                    );
                    startService(intent);
                }
                consumed=true;
                break;

            //Configure the repeat mode
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item stays unconsumed and
                // reaches the superclass.
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            //Configure the shuffle mode
            case R.id.shuffle_mode_off:{
                Playlist.ShuffleMode shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:{
                Playlist.ShuffleMode shuffleMode=Playlist.ShuffleMode.SHUFFLE;
                break;
            }
        }

        if(!consumed){consumed=super.onOptionsItemSelected(item);}

        return consumed;
    }

    /**
     * Ticks the repeat submenu entry that matches the saved mode; for example ALL_TRACKS checks
     * repeat_mode_all, while OFF or any other value checks repeat_mode_off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu){

        //Check the currently selected repeat mode
        MenuItem submenuItem=menu.findItem(R.id.repeat_mode);
        if(submenuItem!=null){
            SubMenu submenu=submenuItem.getSubMenu();
            if(submenu!=null){
                Playlist.RepeatMode repeatMode=getRepeatMode();
                int menuItemId=R.id.repeat_mode_off;//default
                switch(repeatMode){
                    case ONE_TRACK:
                        menuItemId=R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId=R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item=submenu.findItem(menuItemId);
                if(item!=null){item.setChecked(true);}
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the track index and the group id the action. Groups 1 to 4 come from
     * onTrackContextMenu; groups 11 to 19 cover download, play, pause, stop, cache reset and
     * delete actions, and group 6 requests track info. Every group handled here consumes the
     * event; anything else goes to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item){

        boolean consumed=false;//Item was not consumed

        //If a valid id has been set
        final int trackId=item.getItemId();
        if(trackId!=-1){

            //Check the group
            switch(item.getGroupId()){
                // With write access the action goes straight to the storage check, otherwise write
                // access is requested first; both paths remember the request code and track so the
                // action resumes after the grant. Groups 2 and 3 follow the same flow.
                case 1:{
                    if(ringtoneEnabled){
                        if(canWriteSettings()){
                            checkRingtonePermission(RINGTONE_PERMISSIONS_REQUEST,trackId);
                        }

                        //Otherwise, ask for permission to write settings
                        else{
                            requestWriteSettings(RINGTONE_PERMISSIONS_REQUEST,trackId);
                        }
                    }
                    consumed=true;
                    break;
                }

                case 2:{
                    if (notificationEnabled){
                        if(canWriteSettings()){
                            checkRingtonePermission(NOTIFICATION_PERMISSIONS_REQUEST,trackId);
                        }

                        //Otherwise, ask for permission to write settings
                        else{
                            requestWriteSettings(NOTIFICATION_PERMISSIONS_REQUEST,trackId);
                        }
                    }
                    consumed=true;
                    break;
                }

                case 3:{
                    if(alarmEnabled){
                        if(canWriteSettings()){
                            checkRingtonePermission(ALARM_PERMISSIONS_REQUEST,trackId);
                        }

                        //Otherwise, ask for permission to write settings
                        else{
                            requestWriteSettings(ALARM_PERMISSIONS_REQUEST,trackId);
                        }
                    }
                    consumed=true;
                    break;
                }

                // Shares describeItem's text for the chosen track as plain text; a missing
                // playlist or item shows a toast and sends nothing.
                case 4:{
                    if(shareEnabled){
                        Intent intent=null;
                        if(playlist!=null){
                            AudioItem audioItem=playlist.getItem(trackId);
                            if (audioItem!=null){
                                //Generate a text string w/the appropriate data
                                String itemTitle=describeItem(audioItem);
                                //If we couldn't get a title, use the default title
                                if(itemTitle.length()==0){
                                    itemTitle=getString(
                                            R.string.listening_to,
                                            AppLabels.getLabel(this,defaultLabelId)
                                    );
                                }
                                intent=new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,itemTitle);
                            }
                            else {
                                //Display a Toast notifying the user that
                                //the audio item could not be obtained
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {
                            //Display a Toast notifying the user that no playlist is available
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if(intent!=null){
                            startActivity(intent);
                        }
                    }
                    consumed=true;
                    break;
                }

                // Both 14 and 15 play the chosen track.
                case 14:
                case 15:{
                    playTrack(trackId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    consumed=true;
                    break;
                }

                //Pause
                case 16:{
                    // Pause is sent only when the service plays this playlist and the chosen track
                    // is its current one; otherwise nothing happens. Stop (17) follows the same
                    // rule.
                    boolean pause=false;
                    if(service!=null&&playlist!=null){
                        boolean is_playlist_playing=playlist.isSamePlaylist(service.getPlaylist());
                        if(is_playlist_playing&&playlist.isCurrentIndex(trackId)){
                            pause=true;
                        }
                    }
                    if(pause){
                        service.playerType=1;
                        service.setAutoResume(false);
                        Intent intent=new Intent(
                                service.getPauseAction(),
                                null,
                                this,
                                service.getClass()
                        );
                        startService(intent);
                    }
                    consumed=true;
                    break;
                }

                //Stop
                case 17:{
                    boolean stop=false;
                    if(service!=null&&playlist!=null){
                        boolean is_playlist_playing=playlist.isSamePlaylist(service.getPlaylist());
                        if(is_playlist_playing&&playlist.isCurrentIndex(trackId)){
                            stop=true;
                        }
                    }
                    if(stop){
                        service.playerType=1;
                        service.setAutoResume(false);
                        Intent intent=new Intent(
                                service.getStopAction(),
                                null,
                                this,
                                service.getClass()
                        );
                        startService(intent);
                    }
                    consumed=true;
                    break;
                }

                //Reset the playing track if needed and reset the cached item
                case 18:{
                    // When the chosen track is the one playing, the service rewinds it before its
                    // cached size is set to 0; any other track only has its size reset, and only
                    // if a cache service is bound. The list is redrawn only when something was
                    // reset.
                    boolean update_list=false;
                    if(service!=null&&playlist!=null){
                        boolean is_playlist_playing=playlist.isSamePlaylist(service.getPlaylist());

                        // The playing track is reset to its start in the service before its cached
                        // copy is reset.
                        if(is_playlist_playing&&playlist.isCurrentIndex(trackId)){
                            service.playerType=1;
                            service.setAutoResume(false);
                            service.resetPosition();
                            if(cacheService!=null){
                                cacheService.setItemSize(playlist.getUri(trackId),0);
                            }
                            update_list=true;
                        }
                        else if(cacheService!=null){
                            cacheService.setItemSize(playlist.getUri(trackId),0);
                            update_list=true;
                        }
                        if(update_list){
                            //Refresh the list
                            RecyclerView.Adapter adapter=recyclerView.getAdapter();
                            if(adapter!=null){adapter.notifyDataSetChanged();}
                        }
                    }
                    consumed=true;
                    break;
                }

                //Download and play
                case 11:{
                    // Downloads a downloadable, non-live item and plays it afterwards. A
                    // PendingIntent wrapping an AudioService PLAY intent (track index, player
                    // type, playlist id, manager action prefix, title, and a nested pending load
                    // intent for the playlist file) is given to the cache service as the autoplay
                    // action, either through the bound service or inside a DOWNLOAD intent.
                    if (playlist!=null){
                        final AudioItem audioItem=playlist.getItem(trackId);
                        if (audioItem!=null&&audioItem.isDownloadable()&&!audioItem.type.isLiveStream()){
                            // Each PendingIntent gets its own request code from PendingIds.next(),
                            // so the system does not match it with an earlier PendingIntent
                            // holding an equal intent and return that one instead.
                            int nextRequestCode=PendingIds.next();
                            Playlist currentPlaylist=playlist;
                            String title=audioItem.title;
                            Intent intent=new Intent(
                                    "com.fenvenix.lbrfcse.app035.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            intent.putExtra("com.fenvenix.lbrfcse.app035.extra.TRACK_INDEX",trackId);
                            intent.putExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE",1);
                            if(currentPlaylist!=null){
                                intent.putExtra(
                                        "com.fenvenix.lbrfcse.app035.extra.PLAYLIST_ID",
                                        currentPlaylist.id
                                );
                            }
                            intent.putExtra(
                                    "com.fenvenix.lbrfcse.app035.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio26535_PlaylistManager.getActionPrefix()
                            );
                            // The title extra is left out when the title is null or empty.
                            if(title!=null&&!title.isEmpty()) {
                                intent.putExtra("com.fenvenix.lbrfcse.app035.extra.TITLE", title);
                            }
                            Intent serviceIntent=
                            Audio26535_PlaylistManager.createLoadIntent(
                                    this,"Audio26535_playlist.json");
                            intent.putExtra(
                                    "com.fenvenix.lbrfcse.app035.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            PendingIds.next(),
                                            serviceIntent,
                                            0
                                    )
                            );
                            // With flags 0 a matching existing PendingIntent would be returned
                            // unchanged; the fresh request code keeps this one from matching.
                            PendingIntent pendingIntent=PendingIntent.getService(
                                    this,
                                    nextRequestCode,
                                    intent,
                                    0
                            );
                            if(pendingIntent!=null){
                                //If the cache service is connected, ask it directly.
                                //Otherwise start it with a download intent.
                                if(cacheService!=null){
                                    cacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent
                                    );
                                }
                                else{
                                    Intent downloadIntent=new Intent(
                                            "com.fenvenix.lbrfcse.app035.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra(
                                            "com.fenvenix.lbrfcse.app035.extra.FROM_URI",
                                            audioItem.uri
                                    );
                                    downloadIntent.putExtra(
                                            "com.fenvenix.lbrfcse.app035.extra.AUTOPLAY",
                                            true
                                    );
                                    downloadIntent.putExtra(
                                            "com.fenvenix.lbrfcse.app035.extra.AUTOPLAY_INTENT",
                                            pendingIntent
                                    );
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                //Display a Toast notifying the user that
                                //a PendingIntent couldn't be created.
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    consumed=true;
                    break;
                }

                //Download
                case 12:{
                    // Download only: immediately through the bound cache service, or by starting
                    // the service with a DOWNLOAD intent whose AUTOPLAY extra is false.
                    if (playlist!=null){
                        AudioItem audioItem=playlist.getItem(trackId);
                        if (audioItem!=null&&audioItem.isDownloadable()&&!audioItem.type.isLiveStream()){
                            if (cacheService==null){
                                Intent intent=new Intent(
                                        "com.fenvenix.lbrfcse.app035.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.fenvenix.lbrfcse.app035.extra.FROM_URI",
                                        audioItem.uri
                                );
                                intent.putExtra(
                                        "com.fenvenix.lbrfcse.app035.extra.AUTOPLAY",
                                        false
                                );
                                startService(intent);
                            }
                            else {
                                cacheService.downloadNow(audioItem.uri);
                            }
                        }
                    }
                    consumed=true;
                    break;
                }

                    //Cancel download
                    case 13:{
                        // Cancelling needs the bound cache service; without one nothing happens.
                        if (playlist!=null && cacheService!=null){
                            AudioItem audioItem=playlist.getItem(trackId);
                            if (audioItem!=null){
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        consumed=true;
                        break;
                    }

                    //Delete
                    case 19:{
                        // Deletes the cached copy through the bound cache service, or by starting
                        // it with a DELETE intent when it is not bound.
                        if (playlist!=null){
                            AudioItem audioItem=playlist.getItem(trackId);
                            if (audioItem!=null){
                                if(cacheService==null){
                                    Intent intent=new Intent(
                                            "com.fenvenix.lbrfcse.app035.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "com.fenvenix.lbrfcse.app035.extra.FROM_URI",
                                            audioItem.uri
                                    );
                                    startService(intent);
                                }
                                else {
                                    cacheService.deleteItem(audioItem.uri);
                                }
                            }
                        }
                        consumed=true;
                        break;
                    }
                }

            //Describe the selected item
            if(item.getGroupId()==6){
                // Stores the item in pendingItem and shows the progress dialog; onPrepareDialog
                // for that dialog then starts the fetch. This check runs after the switch, so
                // group 6 is handled here whatever the switch did.
                if(playlist!=null){
                    AudioItem audioItem=playlist.getItem(trackId);
                    if(audioItem!=null){
                        pendingItem=audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                consumed=true;
            }
        }

        return consumed?true:super.onContextItemSelected(item);
    }

    /**
     * Builds each managed dialog once; the activity then keeps it and calls onPrepareDialog before
     * every showing, until removeDialog discards it.
     */
    @Override protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch(id){
            case DIALOG_TRACK_INFO:
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                dialog=new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener(){
                            // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                            // saved as open.
                            @Override public final void onClick(DialogInterface dialogInterface,int which){
                                showingTrackInfo=false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener(){
                            @Override public final void onCancel(DialogInterface dialogInterface){
                                showingTrackInfo=false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:{
                ProgressDialog progressDialog=new ProgressDialog(this);
                dialog=progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the request;
                // with no task running the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override public final void onCancel(DialogInterface dialogInterface){
                        if(infoTask!=null){
                            infoTask.cancel(true);
                            infoTask=null;
                            pendingItem=null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog=super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog each time it is shown. The info dialog shows each field with its heading and
     * line only when the text is non-empty and hides all three otherwise; the progress dialog
     * starts the fetch for pendingItem.
     */
    @Override protected void onPrepareDialog(int id,Dialog dialog){
        super.onPrepareDialog(id,dialog);
        if(id==DIALOG_TRACK_INFO){
            if(showingTrackInfo&&trackInfoView!=null){
                TextView titleText=trackInfoView.findViewById(R.id.title_text);
                if(titleText!=null){
                    // A null or empty title shows the "track has no title" string instead.
                    titleText.setText(trackInfoTitle!=null&&trackInfoTitle.length()>0
                            ?trackInfoTitle
                            :getString(R.string.track_has_no_title));
                }

                //Artist
                View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
                View artistLine=trackInfoView.findViewById(R.id.artist_line);
                TextView artistText=trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist!=null&&trackInfoArtist.length()>0){
                    if(artistHeading!=null){artistHeading.setVisibility(View.VISIBLE);}
                    if(artistLine!=null){artistLine.setVisibility(View.VISIBLE);}
                    if(artistText!=null){
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading!=null){artistHeading.setVisibility(View.GONE);}
                    if(artistLine!=null){artistLine.setVisibility(View.GONE);}
                    if(artistText!=null){artistText.setVisibility(View.GONE);}
                }

                //Album
                View albumHeading=trackInfoView.findViewById(R.id.album_heading);
                View albumLine=trackInfoView.findViewById(R.id.album_line);
                TextView albumText=trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0){
                    if(albumHeading!=null){albumHeading.setVisibility(View.VISIBLE);}
                    if(albumLine!=null){albumLine.setVisibility(View.VISIBLE);}
                    if(albumText!=null){
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading!=null){albumHeading.setVisibility(View.GONE);}
                    if(albumLine!=null){albumLine.setVisibility(View.GONE);}
                    if(albumText!=null){albumText.setVisibility(View.GONE);}
                }

                //Year
                View yearHeading=trackInfoView.findViewById(R.id.year_heading);
                View yearLine=trackInfoView.findViewById(R.id.year_line);
                TextView yearText=trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear!=null&&trackInfoYear.length()>0){
                    if(yearHeading!=null){yearHeading.setVisibility(View.VISIBLE);}
                    if(yearLine!=null){yearLine.setVisibility(View.VISIBLE);}
                    if(yearText!=null){
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading!=null){yearHeading.setVisibility(View.GONE);}
                    if(yearLine!=null){yearLine.setVisibility(View.GONE);}
                    if(yearText!=null){yearText.setVisibility(View.GONE);}
                }

                //Shoutcast
                View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText=trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0){
                    if(shoutcastHeading!=null){shoutcastHeading.setVisibility(View.VISIBLE);}
                    if(shoutcastLine!=null){shoutcastLine.setVisibility(View.VISIBLE);}
                    if(shoutcastText!=null){
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading!=null){shoutcastHeading.setVisibility(View.GONE);}
                    if(shoutcastLine!=null){shoutcastLine.setVisibility(View.GONE);}
                    if(shoutcastText!=null){shoutcastText.setVisibility(View.GONE);}
                }

                //Description
                View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine=trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText=trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription!=null&&trackInfoDescription.length()>0){
                    if(descriptionHeading!=null){descriptionHeading.setVisibility(View.VISIBLE);}
                    if(descriptionLine!=null){descriptionLine.setVisibility(View.VISIBLE);}
                    if(descriptionText!=null){
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        //Restore the scroll position
                        final ScrollView scrollView=trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the view is laid out; before layout
                        // the content has no height to scroll within.
                        if(scrollView!=null){
                            scrollView.post(new Runnable(){
                                @Override public final void run(){
                                    scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeading!=null){descriptionHeading.setVisibility(View.GONE);}
                    if(descriptionLine!=null){descriptionLine.setVisibility(View.GONE);}
                    if(descriptionText!=null){descriptionText.setVisibility(View.GONE);}
                }
            }
        }
        else if(id==DIALOG_GETTING_TRACK_INFO){
            // Chooses the fetch by item kind: live streams query stream metadata over HTTP, assets
            // are read from the app's assets, and anything else goes to RemoteItemTask. Each path
            // ends in showTrackInfo, which removes this progress dialog.
            final AudioItem item=pendingItem;
            if(item!=null){
                //Live streams: query the stream metadata unless this stream failed before
                if(item.type.isLiveStream()){
                    // A stream that returned nothing before is not queried again; empty data is
                    // shown at once instead.
                    if(isNewStreamUrl(item.uri)){
                        pendingItem=item;
                        HttpMetadataTask streamTask=new HttpMetadataTask(new TrackInfoTask.Listener(){
                            @Override public void onTrackInfo(TrackData trackData){
                                // An empty result records this URL in lastBadHtml, which is saved
                                // across recreation.
                                if(trackData==null||trackData==TrackData.empty()){
                                    lastBadHtml=item.uri;
                                }
                                showTrackInfo(item,trackData);
                            }
                        });
                        infoTask=streamTask;
                        // Returns at once; the task's listener calls showTrackInfo later.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item,TrackData.empty());
                    return;
                }
                pendingItem=item;
                TrackInfoTask.Listener listener=new TrackInfoTask.Listener(){
                    @Override public void onTrackInfo(TrackData trackData){
                        infoTask=null;
                        pendingItem=null;
                        new TrackInfoCallback(Audio26535.this,item).onTrackInfo(trackData);
                    }
                };
                // The asset path is the playlist folder, when set and non-empty, joined with the
                // file name; for example folder "sounds" and "a.mp3" give "sounds/a.mp3".
                if(item.isAsset()){
                    AssetTrackInfoTask assetTask=new AssetTrackInfoTask(listener);
                    infoTask=assetTask;
                    try{
                        String fileName=item.uri;
                        String folder=playlist!=null?playlist.folder:null;
                        String path=folder!=null&&!"".equals(folder)?folder+"/"+fileName:fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e){
                        // When the asset cannot be opened, the dialog shows the item with empty
                        // metadata instead of leaving the progress spinner open.
                        e.printStackTrace();
                        infoTask=null;
                        pendingItem=null;
                        if(handler!=null){
                            handler.post(new Runnable(){
                                @Override public void run(){
                                    showTrackInfo(item,TrackData.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteItemTask remoteTask=new RemoteItemTask(listener);
                infoTask=remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed, so it does not stay open with
            // nothing to fetch.
            if(handler!=null){
                handler.post(new Runnable(){
                    @Override public void run(){
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Saves the info request, the dialog's contents, and the refresh and status state, all read
     * back in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle outState){

        //Call superclass implementation
        super.onSaveInstanceState(outState);

        //Save track info dialog data
        if(pendingItem!=null){
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO,pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML,lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO,showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no scroll key is written and onCreate uses 0.
        if(showingTrackInfo&&trackInfoView!=null){
            View scrollView=trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null){
                trackInfoScrollY=scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y,trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE,trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM,trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST,trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR,trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST,trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION,trackInfoDescription);

        //Retain refresh state
        outState.putBoolean(BUNDLE_PROGRESS_WHEN_READY,progressWhenReady);

        //Retain refresh action
        outState.putBoolean(BUNDLE_NEED_REFRESH,needRefresh);

        //Retain playlist expansion behavior
        outState.putBoolean(BUNDLE_IS_EXPANDABLE,playlistExpandable);

        //Save the status text
        outState.putString(BUNDLE_STATUS_TEXT,statusText);

    }

    /**
     * Stops playback unless the screen is being recreated for a configuration change
     * (retainingInstance), and cancels any metadata fetch.
     */
    @Override public void onDestroy(){

        //Stop the player, if it is running
        if(service!=null&&!retainingInstance&&service.isPlaying()){
            Intent intent=new Intent(
                    service.getStopAction(),
                    null,
                    this,
                    service.getClass()
            );
            startService(intent);
        }

        if(infoTask!=null){infoTask.cancel(true);infoTask=null;}
        pendingItem=null;
        service=null;

        //Call superclass implementation
        super.onDestroy();
    }

    /**
     * For an expandable playlist, reads the manager's stored status: EXPANDED starts the expansion
     * again, SAVED reloads the file if it is under a day old, and other statuses do nothing.
     */
    @Override protected void onRestart(){
        super.onRestart();
        if(playlistExpandable){
            AdManager.onActivityRestart();
            PlaylistStatus status=Audio26535_PlaylistManager.readStatus(this);
            if(status==PlaylistStatus.EXPANDED){
                expandPlaylist();
                return;
            }
            if(status==PlaylistStatus.SAVED){
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onToolbarSwatchReady(int toolbarColor,int alternateColor){
        // -1 means no colour was given, and the previous colour is kept.
        if(toolbarColor!=-1){this.toolbarColor=toolbarColor;}
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to the
     * flags, and captures refreshMenuItem so showRefreshAction can expand it.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu){

        //Get the menu inflater
        MenuInflater menuInflater=getMenuInflater();

        //Inflate the content menu
        menuInflater.inflate(R.menu.soundboard_list_options_menu,menu);

        //If we should remove the share menu item, do so.
        //Otherwise, always show it as an action
        if(!shareMenuEnabled){
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        //Retain the refresh action
        if(needRefresh){
            // If showRefreshAction ran before the menu existed, progressWhenReady is set and the
            // spinner is shown now.
            refreshMenuItem=menu.findItem(R.id.refresh);
            if(progressWhenReady){showRefreshAction();}
        }
        else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        //Call superclass implementation
        return super.onCreateOptionsMenu(menuInflater,menu,false);
    }

    /**
     * Expands the refresh item's action view. When the item does not exist yet, progressWhenReady
     * stays true so onCreateOptionsMenu shows it later; for example onCreate during a running
     * expansion sets it, and the menu built afterwards picks it up.
     */
    private void showRefreshAction(){
        boolean refreshActionPending=true;
        if (refreshMenuItem!=null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending=false;
        }
        progressWhenReady=refreshActionPending;
    }

    private void hideRefreshAction(){
        if(refreshMenuItem!=null){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady=false;
    }

    /**
     * Stops playback when the screen goes to the background: an unchanged display rotation means
     * this pause is not a rotation, so the player is stopped; after a rotation playback continues.
     * The list position is saved in both cases.
     */
    @Override public void onPause(){
        super.onPause();

        //If the player is playing and the device hasn't rotated,
        //tell the audio service to stop playing
        if(service!=null&&service.isPlaying()){
            Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            //If the device hasn't rotated,
            if(display!=null){
                if(displayRotation==display.getRotation()){
                    //Stop playing the currently playing item
                    Intent intent=new Intent(
                            service.getStopAction(),
                            null,
                            this,
                            service.getClass()
                    );
                    startService(intent);
                }
            }
        }

        saveListPosition();

        // Reset here so that only a retain call made after this pause marks the coming destroy as
        // a configuration change.
        retainingInstance=false;
    }

    @Override public void onResume(){
        super.onResume();
    }

    /**
     * Called when the user leaves by choice, for example with Home; playback is stopped unless the
     * instance is being retained.
     */
    @Override protected void onUserLeaveHint(){
        //Stop the player, if it is running
        if(service!=null&&!retainingInstance&&service.isPlaying()){
            Intent intent=new Intent(
                    service.getStopAction(),
                    null,
                    this,
                    service.getClass()
            );
            startService(intent);
        }
    }

    /**
     * Runs only during a configuration change, so the flag lets onDestroy skip stopping the
     * player.
     */
    @Override public Object onRetainCustomNonConfigurationInstance(){
        retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver{

        @Override public void onReceive(Context context,Intent intent){
            String action=intent.getAction();
            if("com.fenvenix.lbrfcse.app035.SetRingtoneService.RINGTONE_SET".equals(action)){
            }
            else if("com.fenvenix.lbrfcse.app035.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }

    /**
     * Applies playlist manager replies. LOADED and EXPANDED adopt the shared playlist, reapply the
     * current repeat and shuffle modes, sync the service and refresh the list, and LOADED also
     * saves it back. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{

        @Override public void onReceive(Context context,Intent intent){
            String action=intent.getAction();
            boolean updateService=false;

            //The playlist was loaded
            if("com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Decided before playlist is replaced, since it checks whether the service holds
                // no playlist or the previous one.
                if(service!=null&&(service.getPlaylist()==null||service.getPlaylist().isSamePlaylist(playlist))){
                    updateService=true;
                }
                Playlist.RepeatMode repeatMode=getRepeatMode();
                Playlist.ShuffleMode shuffleMode=getShuffleMode();
                Playlist loadedPlaylist=Audio26535_PlaylistManager.getSharedPlaylist();
                if(loadedPlaylist!=null){
                    playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    if(updateService){
                        service.setPlaylist(playlist);
                        service.playerType=1;
                    }
                }
                return;
            }

            //The playlist could not be loaded, so expand it
            if("com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                expandPlaylist();
                return;
            }

            //The playlist was expanded
            if("com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                if(service!=null&&(service.getPlaylist()==null||service.getPlaylist().isSamePlaylist(playlist))){
                    updateService=true;
                }
                Playlist.RepeatMode repeatMode=getRepeatMode();
                Playlist.ShuffleMode shuffleMode=getShuffleMode();
                Playlist expandedPlaylist=Audio26535_PlaylistManager.getSharedPlaylist();
                if(expandedPlaylist!=null){
                    playlist=expandedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if(updateService){
                        service.setPlaylist(playlist);
                        service.playerType=1;
                    }
                }
                // Expansion has finished, so the spinner is collapsed.
                hideRefreshAction();
                return;
            }

            //An error occurred
            if(!"com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    &&"com.fenvenix.lbrfcse.app035.Audio26535.PlaylistManager.broadcast.ERROR".equals(action)){
                String status=intent.getStringExtra("com.fenvenix.lbrfcse.app035.PlaylistManager.extra.STATUS");
                if(status!=null){
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch(PlaylistStatus.valueOf(status)){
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override public void onReceive(Context context,Intent intent){
        }
    }

    /**
     * Reflects playback service broadcasts in the UI, but only while the service plays this
     * screen's playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{

        @Override public void onReceive(Context context,Intent intent){
            String action=intent.getAction();

            //If the player isn't the one playing the playlist, ignore the broadcast
            if(!isPlaylistPlaying()){return;}

            int progress;

            //If the broadcast was sent when the service's state changed,
            if("com.fenvenix.lbrfcse.app035.broadcast.STATE_CHANGED".equals(action)){
                String state=intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.STATE");
                int playerType=intent.getIntExtra("com.fenvenix.lbrfcse.app035.extra.PLAYER_TYPE",0);
                // Every row is redrawn so each one shows the new service state.
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if(adapter!=null){adapter.notifyDataSetChanged();}
            }

            //Otherwise, if the broadcast was sent when the play position changed,
            else if("com.fenvenix.lbrfcse.app035.broadcast.POSITION_CHANGED".equals(action)){
                if(seekBar!=null){
                    // 0 is used when the extra is absent.
                    progress=intent.getIntExtra("com.fenvenix.lbrfcse.app035.extra.SEEK_POSITION",0);
                    seekBar.setProgress(progress);
                    //If the current time view is null,
                    //try to get it
                    if(currentTimeView==null){
                        currentTimeView=findViewById(R.id.time_current);
                    }
                    //If the current time view isn't null,
                    //update the view's displayed time
                    if(currentTimeView!=null){
                        currentTimeView.setText(TimeFormatter.format(progress));
                    }
                }
            }

            //If the broadcast was sent when the track text changed,
            else if("com.fenvenix.lbrfcse.app035.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                //Nothing to do
            }
            //If the broadcast was sent when the track changed,
            else if("com.fenvenix.lbrfcse.app035.broadcast.TRACK_CHANGED".equals(action)){
            }
            //If the broadcast reports an error,
            else if("com.fenvenix.lbrfcse.app035.broadcast.ERROR".equals(action)){
                // The error message replaces the title text and is kept in statusText, which
                // survives recreation.
                String message=intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.ERROR_MESSAGE");
                if(message!=null){
                    //Set the track title
                    setTrackTitle(message);
                }
            }
        }
    }

    //Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask<Object,Object,Object>{
        /**
         * Set by cacheConnection before execute; the task reads the playlist, both services and
         * cachedFileExists through it.
         */
        Audio26535 activity;

        /**
         * Walks every playlist item the cache knows. A cached mark is kept only while
         * isWifiConnected reports true and the file exists; a DOWNLOADED item becomes cached under
         * the same test, or NONE otherwise. With a service, QUEUED items start downloading when
         * isMobileConnected is true, PLAYING or STREAMING items that are not current become
         * STOPPED, and the current item of the playing queue becomes STREAMING, PLAYING or PAUSED.
         * Returns whether anything changed.
         */
        @Override protected final Object doInBackground(Object[] params){
            Playlist currentPlaylist=activity.playlist;
            boolean changed=false;
            if(currentPlaylist!=null&&activity.cacheService!=null){
                boolean wifi=NetworkState.isWifiConnected();
                boolean mobile=NetworkState.isMobileConnected();
                if(activity.service!=null){

                    boolean queue_playing=activity.playlist.isSamePlaylist(activity.service.getPlaylist());

                    AudioItem currentItem;
                    if(queue_playing){
                        currentItem=activity.service.getCurrentItem();
                    }
                    else {
                        // When another playlist is playing, an empty item stands in as current,
                        // and the !queue_playing test below covers that case first.
                        currentItem=AudioItem.empty();
                    }
                    //Iterate through items on the queue
                    int itemCount=activity.playlist.size();
                    // isCancelled is checked on each item, so cancelling the task from onStop ends
                    // the walk early.
                    for(int i=0;i<itemCount;++i){
                        //End the task if cancelled
                        if(isCancelled()){break;}
                        AudioItem queueItem;
                        queueItem=activity.playlist.getItem(i);
                        if(queueItem!=null){
                            //Get the item's url
                            final String itemUrl=queueItem.uri;
                            boolean atCurrentItem=queueItem.isSameAs(currentItem);
                            //If the item is known to the cache,
                            if(activity.cacheService.hasItem(itemUrl)){
                                CacheItem cacheItem=activity.cacheService.getItem(itemUrl);
                                //If the item is marked as downloaded,
                                if(cacheItem.cached){
                                    //If the file is gone, clear the mark
                                    if(!(wifi&&activity.cachedFileExists(cacheItem.filename))){
                                        activity.cacheService.setItemCached(itemUrl,false);
                                        changed=true;
                                    }
                                }
                                else {
                                    if(cacheItem.state== CacheItem.CacheState.DOWNLOADED){
                                        if(wifi&&activity.cachedFileExists(cacheItem.filename)){
                                            activity.cacheService.setItemCached(itemUrl,true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(itemUrl,CacheItem.CacheState.NONE);
                                        }
                                        changed=true;
                                    }
                                }
                                //Start queued downloads if downloading is allowed
                                CacheItem.CacheState cacheState=cacheItem.state;
                                if(mobile&&
                                        (cacheState== CacheItem.CacheState.QUEUED)){
                                    if (queueItem.isDownloadable()){
                                        if(!queueItem.type.isLiveStream()){
                                            activity.cacheService.downloadNow(queueItem.uri);
                                        }
                                    }
                                }
                                //If the item is shown as playing but isn't the current item,
                                //change the state to stopped
                                else if((cacheState== CacheItem.CacheState.PLAYING||
                                        cacheState== CacheItem.CacheState.STREAMING)){
                                    if(!queue_playing||(atCurrentItem==false)){
                                        activity.cacheService.setItemStatus(itemUrl,
                                                CacheItem.CacheState.STOPPED);
                                        changed=true;
                                    }
                                }
                            }
                            //If the item is the current item of the playing queue,
                            if(queue_playing&&atCurrentItem){

                                //If the item is playing,
                                if(activity.service.isPlaying()){
                                    //If the item is streaming, update the cache state to streaming
                                    if(activity.service.isStreaming()){
                                        activity.cacheService.
                                                setItemStatus(itemUrl,
                                                        CacheItem.CacheState.STREAMING);
                                    }
                                    //Otherwise, update the cache state to playing
                                    else {
                                        activity.cacheService.
                                                setItemStatus(itemUrl,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                    changed=true;
                                }
                                //Otherwise, if the item is paused,
                                else if(activity.service.isPaused()){
                                    //Mark the current item as paused
                                    activity.cacheService.
                                            setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed=true;
                                }
                            }
                        }

                    }
                }

                //Otherwise (the activity doesn't have an audio service)
                else {
                    // Without a service only the downloaded and cached marks are reconciled;
                    // playback states are left alone.
                    int itemCount=activity.playlist.size();
                    for(int i=0;i<itemCount;++i){
                        //End the task if cancelled
                        if(isCancelled()){break;}
                        AudioItem queueItem=activity.playlist.getItem(i);
                        if(queueItem!=null){
                            //Get the item's url
                            final String itemUrl=queueItem.uri;
                            //If the item is known to the cache,
                            if(activity.cacheService.hasItem(itemUrl)){
                                //Fetch cache information for the item
                                CacheItem cacheItem=activity.cacheService.getItem(itemUrl);
                                //If the item is marked as downloaded,
                                if(cacheItem.cached){
                                    //If the file is gone, clear the mark
                                    if(!(wifi&&activity.cachedFileExists(cacheItem.filename))){
                                        activity.cacheService.setItemCached(itemUrl,false);
                                        changed=true;
                                    }
                                }
                                else {
                                    //If the file has finished downloading,
                                    if(cacheItem.state== CacheItem.CacheState.DOWNLOADED){
                                        if(wifi&&activity.cachedFileExists(cacheItem.filename)){
                                            activity.cacheService.setItemCached(itemUrl,true);
                                        }
                                        else{
                                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed=true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            else if(activity.playlist!=null){
                AudioCacheService cacheService=activity.cacheService;
            }

            return changed;
        }

        @Override protected final void onCancelled(){

        }

        /**
         * Runs on the UI thread and redraws all rows only when something changed and the task was
         * not cancelled.
         */
        @Override protected final void onPostExecute(Object result){
            boolean changed=((Boolean)result);
            if(!isCancelled()&&changed){
                RecyclerView.Adapter adapter;
                if(activity.recyclerView!=null){
                    adapter=activity.recyclerView.getAdapter();
                    if(adapter!=null){adapter.notifyDataSetChanged();}
                }
            }
        }
    }

    /**
     * The text is kept in statusText so it is saved and restored across recreation; the view is
     * looked up again when trackTitleView has been cleared.
     */
    private void setTrackTitle(String text){
        statusText=text;
        if(trackTitleView==null){
            trackTitleView=findViewById(R.id.track_title);
        }
        if(trackTitleView!=null){
            trackTitleView.setText(text);
        }
    }

    /**
     * serviceBound is true once the connection is up; serviceStarted is true from the bind call
     * until onStop unbinds. Together they keep onStart from binding twice and tell onStop to
     * unbind.
     */
    private boolean serviceBound=false;
    private boolean serviceStarted=false;
    private ServiceConnection serviceConnection=new ServiceConnection(){

        // Takes the service from the binder, then reconciles playlists: a missing or empty service
        // playlist receives this one, and a service already holding the same playlist has its copy
        // adopted here so the list shows the service's current state. Any autoplay request then
        // runs.
        @Override public final void onServiceConnected(ComponentName name,IBinder boundService){
            service=(AudioService)((ServiceBinder)boundService).serviceReference.get();
            serviceBound=true;

            //Send the playlist
            if(playlist!=null&&service!=null){
                Playlist servicePlaylist=service.getPlaylist();
                // The autoplay below runs in both branches, and also when the service holds a
                // different playlist.
                if (servicePlaylist==null || servicePlaylist.size()==0){
                    service.setPlaylist(Audio26535.this.playlist);
                    service.playerType=1;
                    service.setAutoResume(false);
                }
                else if (Audio26535.this.playlist.isSamePlaylist(servicePlaylist)){
                    Audio26535.this.playlist=servicePlaylist;
                    service.playerType=1;
                    service.setAutoResume(false);
                    //Refresh the list with the service's playlist
                    TrackListAdapter adapter=(TrackListAdapter)recyclerView.getAdapter();
                    if(adapter!=null){adapter.setPlaylist(servicePlaylist);}
                }
                //If a track is to be autoplayed,
                //start playback.
                if(autoPlayTrack>=0){
                    // autoPlayTrack takes precedence over pendingAutoPlay; both are reset so
                    // playback starts only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack=-1;
                    pendingAutoPlay=false;
                }
                else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay=false;
                }
            }
        }

        // Only serviceBound is reset here.
        @Override public final void onServiceDisconnected(ComponentName name){
            serviceBound=false;
        }
    };

    private ServiceConnection cacheConnection=new ServiceConnection(){
        // selectCache gets the shared cache file name and mergeCache this screen's own one, then
        // CacheSyncTask starts; it is kept in cacheTask so onStop can cancel it.
        @Override public final void onServiceConnected(ComponentName name,IBinder service){
            cacheService=(AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound=true;
            //Configure the cache files
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio26535_cache.dat");
            //Bring the cache states of the playlist items up to date
            cacheTask=new CacheSyncTask();
            cacheTask.activity=Audio26535.this;
            cacheTask.execute();

        }

        @Override public final void onServiceDisconnected(ComponentName name){
            cacheBound=false;
            cacheObserver=null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. With timeVisible false the
     * first run hides the view and sets the flag to true, so the next run shows it again.
     */
    private Blinker blinker=new Blinker(
            new Runnable(){
                @Override public final void run(){
                    if(currentTimeView!=null){
                        if(timeVisible){currentTimeView.setVisibility(View.VISIBLE);}
                        else {currentTimeView.setVisibility(View.INVISIBLE);}
                        timeVisible=!timeVisible;
                    }
                }
            }

    );

    private boolean timeVisible=false;

    /**
     * Reads the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing; it stops by itself when playback stops, or when
     * cancelProgressTimer removes it. A position of -1 means none: the bar clamps it to its
     * minimum and the label shows "0:00".
     */
    private Runnable progressUpdater=new Runnable(){

        @Override public final void run(){

            if(service!=null){
                if (seekBar !=null){

                    int progress=service.getPosition();
                    if(progress!=-1){
                        //Set the seek bar's progress
                        seekBar.setProgress(progress);
                        //If the current time view is null,
                        //try to get it
                        if(currentTimeView==null){
                            currentTimeView=findViewById(R.id.time_current);
                        }
                        //If the current time view isn't null,
                        //update the view's displayed time
                        if(currentTimeView!=null){
                            currentTimeView.setText(TimeFormatter.format(progress));
                        }
                    }
                    else {

                        //Set the seek bar's progress
                        seekBar.setProgress(progress);
                        //If the current time view is null,
                        //try to get it
                        if(currentTimeView==null){
                            currentTimeView=findViewById(R.id.time_current);
                        }
                        //If the current time view isn't null,
                        //update the view's displayed time
                        if(currentTimeView!=null){
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Update progress after a delay if still playing
                    if(service.isPlaying()){
                        seekBar.postDelayed(
                                progressUpdater,
                                1000L
                        );
                    }
                }
            }

        }

    };

    /**
     * Current cache sync task; set when the cache service connects, and cancelled and cleared in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Loads the ad into the same layout that onCreate uses.
     */
    @Override public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdManager.loadAd(this,findViewById(R.id.contentAdLayout));
    }

}
