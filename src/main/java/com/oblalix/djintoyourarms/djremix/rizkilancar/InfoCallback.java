package com.oblalix.djintoyourarms.djremix.rizkilancar;

/**
 * Takes the info of a track whose tags were read.
 */
public interface InfoCallback {
    void onInfo(TrackInfo trackInfo);
}
