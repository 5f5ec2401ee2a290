package com.fenvenix.lbrfcse.app035;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file named by EXTRA_FILENAME and registers the map under that name
 * (AudioCacheService.putCache) before it answers. Answers with one local broadcast, LOADED,
 * FILE_NOT_FOUND or ERROR, that echoes the request's extras (EXTRA_FILENAME and
 * EXTRA_MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.fenvenix.lbrfcse.app035.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
