package com.fenvenix.lbrfcse.app035;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvenix.lbrfcse.app035.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY, EXTRA_PATH) as cached and DOWNLOADED in the cache named
 * by EXTRA_AUDIO_CACHE_FILENAME, which is not the current one: in its registered map if there is
 * one, else in a map read from its file (a new one if there is no file), and writes that file.
 * Started as a foreground service; answers with one local broadcast, SAVED or ERROR, that echoes
 * all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this, R.string.status_updating_audio_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Not through setCached/setStatus: this cache is not current, so its change is not
            // reported as a status change of the current one.
            CacheItem item = cache.getItem(key);
            item.filename = new File(path).getName();
            item.cached = true;
            item.state = CacheState.DOWNLOADED;
            cache.putItem(key, item);
            cache.save(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent resultIntent = new Intent("com.fenvenix.lbrfcse.app035.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
