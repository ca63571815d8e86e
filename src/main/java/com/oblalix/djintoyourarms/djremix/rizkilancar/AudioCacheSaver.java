package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that app-private file, in
 * the foreground, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.oblalix.djintoyourarms.djremix.rizkilancar.AudioCacheSaver.broadcast.";
    /**
     * Apart from the id of AudioCacheService's download notification, so that neither replaces the
     * other.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the cache file services go to the foreground at once, on
     * the "audio_cache" channel that AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        service.startForeground(FOREGROUND_NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.rizkilancar.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
