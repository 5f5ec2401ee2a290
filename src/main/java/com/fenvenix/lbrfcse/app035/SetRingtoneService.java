/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It unpacks the
 * extras, calls setSound, then sends one reply broadcast whose action says whether setSound
 * returned. setSound works in a fixed order: it opens the source stream, picks the folder from the
 * type, builds and inserts the MediaStore row, copies the bytes, and only then sets the default.
 * Any exception along the way ends that chain and turns the reply into ERROR.
 */
package com.fenvenix.lbrfcse.app035;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset relative to the playlist folder, or the cached file of a downloaded track) into the shared
 * folder for that sound type, registers the copy with the MediaStore and sets it as the default.
 * Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.fenvenix.lbrfcse.app035.SetRingtoneService.";
    /**
     * Extras the caller fills: the track, the playlist folder its asset path is resolved against,
     * and a RingtoneManager type constant.
     */
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * The reply carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category to
     * match either action.
     */
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless setSound returns; because RuntimeException is caught too, a missing
        // item extra also ends as ERROR.
        String result = BROADCAST_ERROR;
        try {
            setSound(item, folder, type);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Unable to set the sound", e);
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        } else {
            String cachedPath = AudioService.getCachedFilePath(item.uri);
            // A track with no cached copy stops here, before any MediaStore row is created.
            if (cachedPath == null) {
                throw new FileNotFoundException("Not downloaded: " + item.uri);
            }
            in = new FileInputStream(cachedPath);
        }

        // Any type other than notification or alarm, unknown values included, uses the ringtones
        // folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // For example, a URI ending in /sounds/bell.mp3 gives bell.mp3; that name drives the MIME
        // guess, the file or display name, and the title when the track's title is empty.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For a known type exactly one of the three flags is true; an unknown type leaves all
        // three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Before Android 10 the copy is written as a file in the shared folder and registered by
        // its path; from 10 on the MediaStore places it in that folder and hands out a stream.
        File file = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        }
        // The insert comes before the copy because from Android 10 the returned URI is what the
        // bytes are written through.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // file is non-null only before Android 10; try-with-resources closes out, and the finally
        // block closes in.
        try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Reached only after the whole copy, so the default points at a complete file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
