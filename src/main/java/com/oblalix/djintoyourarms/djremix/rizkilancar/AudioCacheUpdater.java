/*
 * Handles one finished download per request on the worker thread. It takes the map
 * AudioCacheService has registered for the file, else loads the file, else starts an empty map
 * when no file exists. It then sets the key's path, downloaded flag and DOWNLOADED state and
 * writes the whole map back, so any IOException from reading or writing turns the broadcast into
 * ERROR.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not open: marks KEY downloaded at PATH in
 * AUDIO_CACHE_FILENAME (the registered map, else the file), writes the file, and broadcasts SAVED
 * or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.oblalix.djintoyourarms.djremix.rizkilancar.extra.";
    private static final String BROADCAST = "com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same foreground notification as AudioCacheSaver, so the service can run when
        // started with startForegroundService.
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A fresh map is saved below but not registered with the service.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and flag are set before setState, so a listener on a registered map sees a
            // complete item when told of DOWNLOADED.
            cacheMap.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheItem.State.DOWNLOADED);
            cacheMap.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
