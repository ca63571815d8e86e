/*
 * Runs one metadata read for each start() on a new thread, and both callbacks run on that thread,
 * not the caller's. fetch chooses how to set the data source from the URL scheme and collects four
 * tags into a TrackInfo. It releases the retriever before the final onResult.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever on a background thread. The callback's onResult
 * always ends the fetch; a source that can't be read first gets onError(message, -1).
 */
public class TrackFetcher {

    public interface TrackCallback {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    private final String source;
    private final TrackCallback callback;

    /**
     * source is a file path, or an http(s) URL.
     */
    public TrackFetcher(String source, TrackCallback callback) {
        this.source = source;
        this.callback = callback;
    }

    public void start() {
        new Thread(this::fetch, "TrackFetcher").start();
    }

    private void fetch() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackResult result;
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                // Remote sources use the overload that takes request headers, here with none.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // An untagged file gives TrackResult(null, false), unlike an unreadable one, which
            // gives (null, true).
            boolean tagged = info.artist != null || info.album != null || info.genre != null || info.year != null;
            result = new TrackResult(tagged ? info : null, false);
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into "null". Only a RuntimeException is reported
            // this way.
            callback.onError(String.valueOf(e.getMessage()), -1);
            result = new TrackResult(null, true);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // A failed release is only printed and still lets onResult run.
                e.printStackTrace();
            }
        }
        callback.onResult(result);
    }
}
