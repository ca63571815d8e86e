package com.oblalix.djintoyourarms.djremix.rizkilancar;

/**
 * What a TrackFetcher found: the info (null when the source has no tags), or that the source could
 * not be read.
 */
public class TrackResult {
    public final TrackInfo info;
    public final boolean unreadable;

    public TrackResult(TrackInfo info, boolean unreadable) {
        this.info = info;
        this.unreadable = unreadable;
    }
}
