/*
 * Runs each request on the IntentService worker thread. It parses the named app-private file with
 * AudioCacheMap.load and registers the map with AudioCacheService under that name. It then sends a
 * local broadcast whose action ends in the outcome and which carries every extra of the request,
 * so a receiver can tell which file it concerns.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService. LOADED, FILE_NOT_FOUND and ERROR carry the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
