/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * keeping the loaded or expanded playlist in a static field that other components read through
 * getSharedPlaylist. Every status change is stored both in a volatile field and in private
 * preferences, so static helpers such as readStatus can report progress from any context. Outcomes
 * go out as local broadcasts whose actions are the action prefix plus "broadcast." and a result
 * name. CANCEL is taken in onStartCommand on the main thread, where it flags the service and marks
 * the current file read or builder as cancelled before stopping the service.
 */
package com.fenvenix.lbrfcse.app035;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio26535_PlaylistManager extends IntentService {

   /** The playlist shared with the other components of the app. */
   private static Playlist sharedPlaylist;
   
   private static final String PACKAGE = "com.fenvenix.lbrfcse.app035";
   
   private static final String ACTION_PREFIX = PACKAGE + ".Audio26535.PlaylistManager.";
   private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.";
   private static final String PREFERENCES_NAME = PACKAGE + ".Audio26535.PlaylistManager";
   
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   
   private static final String BROADCAST_LOADED = "PLAYLIST_LOADED";
   private static final String BROADCAST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_EXPANDED = "PLAYLIST_EXPANDED";
   private static final String BROADCAST_SAVED = "PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "ERROR";
   
   
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   
   /**
    * 86,400,000 ms, which fits in an int; used only when a LOAD intent has no max-age extra, since
    * createLoadIntent always supplies one.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  /* 24 hours */
   
   
   /** Used to broadcast local intents. */
   private LocalBroadcastManager broadcaster;

   /** Whether or not a cancel request has been received. */
   private volatile boolean cancelled;
   
   /**
    * Held in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
    * read or build running on the worker thread; volatile makes the worker's newly created object
    * visible to them.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.Builder builder;
   
   /** The status of the PlaylistManager. */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   
   public Audio26535_PlaylistManager() {
      super("Audio26535_PlaylistManager");
   }
   
   
   /**
    * Creates an explicit Intent object to make a LOAD request to the Playlist Manager.
    *
    * @param context the context in which the intent will originate
    * @param fileName the playlist's file name
    * @return explicit Intent object
    */
   static Intent createLoadIntent(Context context, String fileName) {
      // Explicit intent naming this service class, so only this service handles the LOAD action.
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio26535_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
         /* zero means don't worry about its age, just load it */
      return intent;
   }
   
   
   
   /**
    * <p>Attempts to load the playlist from file.</p>
    * @param fileName the playlist's file name
    * @param maxAge maximum age of the file in milliseconds (zero for no limit)
    *
    * @return playlist object (or null if file not found, too old or error loading playlist)
    */
   private Playlist loadPlaylist(String fileName, long maxAge) {
      
      Playlist playlist = null;
      
      // A new reader on each call, stored in the field before reading so a CANCEL arriving
      // mid-read can mark it.
      this.playlistFile = new Playlist.PlaylistFile();
      
      if (this.playlistFile != null) {
         try {
            // Taken before the read, so time spent reading does not count toward the file's age.
            final long now = System.currentTimeMillis();
            this.playlistFile.read(this, fileName);
               /* may throw file not found / IO exceptions */
            
            if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                     /* check that reading was not cancelled or aborted */
               final long age = now - this.playlistFile.timestamp;
               // A timestamp in the future (negative age) also counts as stale. With maxAge
               // 86,400,000 and a file written 25 hours ago, age is 90,000,000, so the status
               // becomes STALE and null is returned; with maxAge 0 the check is skipped.
               if (maxAge > 0 && (age < 0 || age > maxAge)) {
                     /* the source file is too old */
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.playlistFile.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before the caller publishes the playlist as
                  // sharedPlaylist and broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (this.playlistFile.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException exception) {
            // Reaches the caller as a null result; onHandleIntent then sends PLAYLIST_NOT_LOADED
            // carrying this status.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      // Also null when the read was cancelled, which leaves the status as the caller set it, or
      // aborted, which sets ERROR_LOADING.
      return playlist;
   }
   
   
   /**
    * Extracts and returns the playlist status for the given context (or UNKNOWN if not found).
    */
   static PlaylistStatus readStatus(ContextWrapper context) {

      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      // Reads the persisted status rather than the volatile field, so a component without a
      // reference to the service instance can still query it.
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains("STATUS")) {
            // Values written by writeStatus are enum names, which valueOf maps back; any other
            // string under this key would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }
   
   
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }
   
   
   
   static void setSharedPlaylist(Playlist playlist) {
      Audio26535_PlaylistManager.sharedPlaylist = playlist;
   }
   
   
   private void savePlaylist(Playlist playlist, String fileName) {
      // A null playlist or a null or empty file name is rejected with ERROR_SAVING and an error
      // broadcast, without touching any file.
      if (playlist == null || null == fileName || "".equals(fileName) ) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
      // Replacing the field with a writer while the status is SAVING keeps onDestroy from marking
      // this write as cancelled.
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile != null) {
         try {
                  this.playlistFile.write(this, fileName);
                  // SAVED and the saved broadcast come only after write returns without an
                  // IOException.
                  this.setStatus(PlaylistStatus.SAVED);
                  this.broadcastPlaylistSaved(fileName);
               } catch (IOException e) {
                  e.printStackTrace();
                  this.setStatus(PlaylistStatus.ERROR_SAVING);
                  this.broadcastError(fileName, null);
               }
            }
         }
      }


   /** Sets the status and saves it into the preferences. */
   private void setStatus(PlaylistStatus status) {
      // The field is set first, then the preferences. broadcastError reads the field, so callers
      // must set the status before broadcasting an error for it.
      this.status = status;
      this.writeStatus("STATUS", status);
   }
      
     
   /**
    * Announces a successful write with only the file name; unlike broadcastError, no status extra
    * is added.
    */
   private void broadcastPlaylistSaved(String playlistFileName) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
      this.broadcaster.sendBroadcast(broadcastIntent);
   }
   
   
   private void writeStatus(String key, PlaylistStatus value) {
      final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null) {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the new status is stored before any broadcast that
            // follows, and a receiver calling readStatus sees it.
            editor.commit();
         }
      }
   }
   
   
   private void broadcastError(String filename, String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status extra tells receivers which failure this was, such as ERROR_SAVING or
      // CANCELLED_EXPANDING; the file name and playlist id are added only when non-null.
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      this.broadcaster.sendBroadcast(broadcastIntent);
   }

   
   /** Returns the playlist shared by this service. */
   static Playlist getSharedPlaylist() {
      return Audio26535_PlaylistManager.sharedPlaylist;
   }
   
   /**
    * Checks whether the stored status is EXPANDING.
    * @param context the context whose preferences are read
    * @return true if it's EXPANDING; false otherwise
    */
   static boolean isExpanding(ContextWrapper context) {     
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   
   /**
    * Both helpers read the stored status, so the answer is the last status written, whether or not
    * the service is still running.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      final PlaylistStatus s = readStatus(context);
      return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
   }

   
   static boolean isSavingOrExpanding(ContextWrapper context) {
      final PlaylistStatus s = readStatus(context);
      return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
      }
   
  
   @Override
   public void onCreate() {
      super.onCreate();
      // Set before onHandleIntent can run, since every broadcast goes through it.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }


   @Override
   public void onDestroy() {
      
      // While SAVING the playlist file is left alone, so destroying the service does not mark a write as
      // cancelled.
      if (this.status != PlaylistStatus.SAVING) {
         if (this.playlistFile != null && (this.playlistFile.isStarted() || this.playlistFile.isRunning())) {
            // Marks an unfinished read as cancelled, as onStartCommand does for a CANCEL request.
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }
      }

      if (this.builder != null) {
         if (this.builder.isStarted() || this.builder.isRunning()) {
            // A builder that is still started or running is cancelled through the same call that
            // onStartCommand uses.
            this.builder.cancel();
         }
      }
      super.onDestroy();
   }
   
   
   @Override
   protected void onHandleIntent(Intent intent) {
      
      // Runs on the worker thread, with intents handled one at a time in arrival order, so a SAVE
      // queued after a successful EXPAND writes the expanded playlist.
      if (intent != null) {
         final String action = intent.getAction();
         
         if (ACTION_LOAD.equals(action)) {
                  
            // Set before the file name is checked, so isLoadingOrExpanding reports true for the
            // whole request.
            this.setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra means the 24-hour default; createLoadIntent always sends 0, so its
            // loads never go stale.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            
            if (null == filename || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            } else {
               final Playlist playlist = this.loadPlaylist(filename, maxAge);
               // Cancellation takes precedence over any result: the service flag, the file reader
               // or the builder field can each turn the outcome into CANCELLED_LOADING.
               if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               } else if (playlist != null) {
                  if (playlist != null) {
                           final Intent broadcastIntent = new Intent();
                           broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + 
                                 BROADCAST_LOADED);
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // Published before sendBroadcast, so a receiver calling
                           // getSharedPlaylist gets this playlist.
                           Audio26535_PlaylistManager.sharedPlaylist = playlist;
                           broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           this.broadcaster.sendBroadcast(broadcastIntent);
                        }
               } else {
               
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_PREFIX + "broadcast." +
                        BROADCAST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                  // ERROR_LOADING, so receivers can tell why nothing loaded.
                  broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  this.broadcaster.sendBroadcast(broadcastIntent);
               }
            }
            
         } else if (ACTION_EXPAND.equals(action)) {

            this.setStatus(PlaylistStatus.EXPANDING);
            
            // EXPAND works on the last loaded or expanded playlist and fails with ERROR_EXPANDING
            // when there is none.
            Playlist playlist = Audio26535_PlaylistManager.sharedPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (playlist == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            } else {
               playlistId = playlist.id;
               // Each id names a string-array resource. An absent extra gives 0, and
               // getStringArray throws Resources.NotFoundException for an id it can't resolve.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs a non-empty name and the flag. A null name still passes this test,
               // and savePlaylist then reports ERROR_SAVING after the expansion succeeds.
               final boolean saveAfterExpanding = (!"".equals(filename)) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               
                  /* make sure we haven't been cancelled before starting the expansion */
               if (this.cancelled) {
                  // A CANCEL taken before the expansion starts ends the request here, without
                  // building.
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  final Resources resources = this.getResources();
                  if (resources != null) {
                     // Stored in the field before building, so onStartCommand or onDestroy can
                     // cancel it mid-build.
                     this.builder = new Playlist.Builder(this, playlist.id, playlist.name);
                     
                     if (this.builder != null) {
                        
                        final String[] filesArray = resources.getStringArray(filesResId);
                        final String[] titlesArray = resources.getStringArray(titlesResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String[] typesArray = resources.getStringArray(typesResId);
                           
                        /* copy the playlist's settings into the builder */
                        this.builder.currentTrack = playlist.currentTrack;
                        // The builder starts from the original's current track, playback position,
                        // track table and repeat mode before the resource tracks are added.
                        this.builder.playbackPosition = playlist.playbackPosition;
                        this.builder.trackTable = playlist.trackTable;
                        this.builder.repeatMode = playlist.repeatMode;
                              /* build the expanded playlist from the resource arrays */
                        
                        expandedPlaylist = this.builder
                                 .addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
                                 .build();
                              }
                           }
                        }
                        // A cancelled builder means CANCELLED_EXPANDING even if build returned a
                        // playlist, and sharedPlaylist is then left unchanged.
                        if (this.builder != null && this.builder.isCancelled()) {
                           this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                           this.broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                           
                           this.setStatus(PlaylistStatus.EXPANDED);
                           // AudioService gets the new playlist before it replaces sharedPlaylist
                           // and before the broadcast goes out.
                           AudioService.onPlaylistExpanded(expandedPlaylist);
                           
                           if (expandedPlaylist != null) {
                              final Intent broadcastIntent = new Intent();
                              broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + 
                                    BROADCAST_EXPANDED);
                              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              // From here on, SAVE and later EXPAND requests work on the expanded
                              // playlist.
                              Audio26535_PlaylistManager.sharedPlaylist = expandedPlaylist;
                              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                              this.broadcaster.sendBroadcast(broadcastIntent);
                           }
                           // Saving runs after the EXPANDED broadcast, so the stored status moves
                           // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                           if (saveAfterExpanding == true) {
                              this.savePlaylist(expandedPlaylist, filename);
                           }
                        } else {
                           // No expanded playlist was built, for example because build returned
                           // null or getResources returned null.
                           this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                           this.broadcastError(null, playlistId);
                        }
                     }
         } else if (ACTION_SAVE.equals(action)) {
            
            // SAVING is set here as well as in savePlaylist, so onDestroy leaves the file alone
            // from the start of the request.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio26535_PlaylistManager.sharedPlaylist, intent.getStringExtra(
                  EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            /* handled in onStartCommand() */
         }
         }
      }


   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Called on the main thread for each startService before the intent is queued, so CANCEL can
      // reach a LOAD or EXPAND that the worker is running.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            // The flag is checked by LOAD after reading and by EXPAND before building.
            this.cancelled = true;
            if (this.playlistFile != null) {
               this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.builder != null) {
               this.builder.cancel();
            }
            // Stopping the service also runs onDestroy, which repeats the cancellation for any
            // read or build still in progress.
            this.stopSelf();
         }
      }
      // Every intent, CANCEL included, is still passed to IntentService to be queued;
      // onHandleIntent ignores CANCEL when it reaches it.
      return super.onStartCommand(intent, flags, startId);
   }

}
