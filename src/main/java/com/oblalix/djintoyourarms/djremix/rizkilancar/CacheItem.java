package com.oblalix.djintoyourarms.djremix.rizkilancar;

/**
 * One audio file of the cache, keyed by the URI it is downloaded from.
 */
public class CacheItem {

    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String path = "";
    public boolean downloaded;
    public State state = State.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
