/*
 * All methods but getCacheDirectory take the source URI as the item's key, so every query and
 * update names one cached item. StatusListener hears the state changes of that same key.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloads, deletion and the state of each item.
 */
public interface CacheEventListener {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.State state);
    }

    void setItemProgress(String fromUri, int progress);

    /**
     * Sets progress and state in one call instead of two.
     */
    void setItemProgressState(String fromUri, int progress, CacheItem.State state);

    void setItemState(String fromUri, CacheItem.State state);

    void setItemFlag(String fromUri, boolean flag);

    /**
     * The boolean result tells the caller whether the download was accepted.
     */
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}
