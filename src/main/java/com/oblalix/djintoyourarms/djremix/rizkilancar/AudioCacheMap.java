/*
 * Holds cache items in a LinkedHashMap kept in access order, so touching a key through item or
 * getItem makes it the most recent, and a put that takes the count past maxItems evicts the least
 * recent. Setters create a missing item on the fly, while getters return CacheItem.empty()
 * instead. Shared access to items goes through synchronized methods or a synchronized block; load
 * works on a map no other thread holds yet. save and load turn the items into a JSON array in
 * least-recently-used order, so a save followed by a load keeps that order.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URI, least recently used first, at most maxItems of them. An item pushed out
 * that was downloaded has its file deleted, and the deletion is told to the FileDeleteListener.
 * The loader, saver and updater keep it in app-private files as a JSON array of items.
 */
public class AudioCacheMap {

    /**
     * success is the result of File.delete for the evicted downloaded item's file.
     */
    public interface FileDeleteListener {
        void onFileDelete(String key, String path, boolean success);
    }

    /**
     * With maxItems 0 every put is evicted at once, so this map keeps no item, and its null
     * listener means no deletion is reported.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Told by setState only when an item's state really changes; null means nobody is told.
     */
    CacheEventListener.StatusListener serviceListener;
    FileDeleteListener fileDeleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, FileDeleteListener listener) {
        fileDeleteListener = listener;
        // The third argument true selects access order: get and put move a key to the tail, so the
        // eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after every put; with maxItems 3, a fourth distinct key
                // makes size() 4 and evicts the eldest.
                if (size() <= maxItems) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only downloaded items have a file to remove. Its path is built from the key
                // through getFilePath, not read from item.path, and the file is deleted whether or
                // not a listener is set.
                if (item.downloaded) {
                    String path = getFilePath(item.key);
                    boolean success = new File(path).delete();
                    if (fileDeleteListener != null) {
                        fileDeleteListener.onFileDelete(item.key, path, success);
                    }
                }
                // The entry is dropped even when the delete failed.
                return true;
            }
        };
    }

    /**
     * The item for key, created when missing.
     */
    private CacheItem item(String key) {
        // A new key goes in at the tail and may evict the eldest; callers hold the lock, or own
        // the map as load does.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setState(String key, CacheItem.State state) {
        CacheItem item = item(key);
        // Setting the same state twice notifies only once.
        if (item.state != state) {
            item.state = state;
            if (serviceListener != null) {
                serviceListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.State state) {
        // Progress is written before the state, so a listener called from setState that reads the
        // item already sees the new progress.
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized CacheItem getItem(String key) {
        // Unlike hasItem, this get counts as an access and moves the key to the recent end; a
        // missing key yields CacheItem.empty() and is not added.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The URI's last path segment.
     */
    public String getFileName(String key) {
        // A key whose path ends in /albums/track01.mp3 gives track01.mp3; a key with no path
        // segment gives an empty name, and getFilePath then ends in a slash.
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : "";
    }

    public String getFilePath(String key) {
        return getCacheDirectory() + "/" + getFileName(key);
    }

    public String getTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, and this one is locked per item, so
        // the two locks are never held together. Existing items keep their values; added ones are
        // the same CacheItem objects the other map holds, and each put may evict.
        for (CacheItem item : other.snapshot()) {
            synchronized (this) {
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    private synchronized List<CacheItem> snapshot() {
        // A copy taken under the lock, least recently used first, so callers iterate without
        // holding it.
        return new ArrayList<>(items.values());
    }

    /**
     * Reads the app-private file; FileNotFoundException when it is missing.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // maxItems is the service default, so a file with more items keeps only the most recent
        // ones, and evicted downloaded items lose their files with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        byte[] bytes = new byte[(int) context.getFileStreamPath(fileName).length()];
        // FileNotFoundException from openFileInput is not caught below and reaches the caller as
        // such.
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            in.readFully(bytes);
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.getJSONObject(i);
                // Through item, a key repeated in the file ends as one item holding the later
                // entry's values.
                CacheItem item = map.item(json.getString("key"));
                item.path = json.getString("path");
                item.downloaded = json.getBoolean("downloaded");
                // An unknown state name throws IllegalArgumentException, reported below as an
                // IOException just like bad JSON.
                item.state = CacheItem.State.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + fileName, e);
        }
        return map;
    }

    void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : snapshot()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file with the new array.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
