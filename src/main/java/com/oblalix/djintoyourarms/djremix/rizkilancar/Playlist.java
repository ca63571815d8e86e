/*
 * Holds a playlist's metadata and ordered track list, and two helpers that produce one.
 * PlaylistLoader round-trips a Playlist through JSON: write serialises the held playlist together
 * with a save time, and open parses a file into a new Playlist that read then returns.
 * PlaylistExpander copies its own metadata and four parallel arrays into a fresh Playlist. Both
 * helpers expose volatile flags so another thread can poll their progress and cancel them.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader keeps it in an app-private JSON file,
 * PlaylistExpander builds one from arrays of track data.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public long created;
    public long modified;
    public String copyright;
    /**
     * Tracks keep file order when loaded and array order when expanded.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file (open, then read) or writes one (write). Setting mode to CANCELLED from
     * another thread stops a running read.
     */
    public static final class PlaylistLoader {

        public enum LoaderMode {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the track loop in open.
         */
        public volatile LoaderMode mode = LoaderMode.IDLE;
        /**
         * When the file that open read was written, in milliseconds.
         */
        public long timestamp;
        /**
         * This is null for a loader made with the no-argument constructor until an open succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file. A file that is not a playlist leaves
         * hasFailed() true.
         */
        public void open(Context context, String name) throws IOException {
            // The buffer is sized from the file's length before the file is opened; a missing file
            // then makes openFileInput throw.
            byte[] bytes = new byte[(int) context.getFileStreamPath(name).length()];
            try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
                // READING is set only once the file has opened, so a missing file leaves the mode
                // as it was.
                setModeUnlessCancelled(LoaderMode.READING);
                // If the file shrank after its length was taken, readFully throws EOFException.
                in.readFully(bytes);
            }
            try {
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // "id" is required, but the other metadata is optional: optString gives "" and
                // optLong gives 0 for a missing key.
                Playlist read = new Playlist(json.getString("id"), json.optString("title"));
                read.description = json.optString("description");
                read.author = json.optString("author");
                read.imageUrl = json.optString("imageUrl");
                read.category = json.optString("category");
                read.created = json.optLong("created");
                read.modified = json.optLong("modified");
                read.copyright = json.optString("copyright");
                // A missing "tracks" array, or a track without "url", throws JSONException and the
                // loader ends in FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel ends the loop early, yet the partial playlist is still kept below while
                // the mode stays CANCELLED. isCancelled tells this case apart from DONE.
                for (int i = 0; i < tracks.length() && mode != LoaderMode.CANCELLED; ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title"), track.getString("url"),
                            track.optString("description"), track.optString("type")));
                }
                // "timestamp" is read only after all tracks. A file without it fails here and
                // leaves the earlier playlist in place.
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only after every required key has parsed.
                playlist = read;
                setModeUnlessCancelled(LoaderMode.DONE);
            } catch (JSONException e) {
                setModeUnlessCancelled(LoaderMode.FAILED);
            }
        }

        public Playlist read(Context context) {
            // Returns the result of the last successful open, or the playlist given to the
            // constructor.
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void write(Context context, String name) throws IOException {
            setModeUnlessCancelled(LoaderMode.WRITING);
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // The saved time is what a later open puts into timestamp.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category)
                        .put("created", playlist.created)
                        .put("modified", playlist.modified)
                        .put("copyright", playlist.copyright);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // org.json's put drops a key whose value is null, so a null description or
                    // type is read back as "".
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("url", item.url)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                setModeUnlessCancelled(LoaderMode.FAILED);
                throw new IOException(e);
            }
            // DONE is set only after the file was written and closed without error.
            setModeUnlessCancelled(LoaderMode.DONE);
        }

        /**
         * A cancel set from another thread is never overwritten.
         */
        private void setModeUnlessCancelled(LoaderMode end) {
            // Cancellation sticks: once the mode is CANCELLED, no later step changes it.
            if (mode != LoaderMode.CANCELLED) {
                mode = end;
            }
        }

        public boolean isReading() {
            return mode == LoaderMode.READING;
        }

        public boolean isWriting() {
            return mode == LoaderMode.WRITING;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoaderMode.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata, one track for each entry of the
     * arrays handed to addTracks.
     */
    public static final class PlaylistExpander {
        private final String id;
        private final String title;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public long created;
        public long modified;
        public String copyright;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        /**
         * The four arrays are read at the same index. files sets the track count, so each other
         * array needs at least that many entries or build throws ArrayIndexOutOfBoundsException.
         */
        private String[] types;
        private volatile boolean pending;
        private volatile boolean running;
        /**
         * Volatile so that a build on one thread sees a cancel from another, and pollers see
         * running and pending.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Replaces any arrays given before instead of appending. The tracks stay pending until
         * build starts.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            pending = true;
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // running is raised before pending is cleared, so a poller never sees both false while
            // a build is under way.
            running = true;
            pending = false;
            try {
                Playlist playlist = new Playlist(id, title);
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.category = category;
                playlist.created = created;
                playlist.modified = modified;
                playlist.copyright = copyright;
                // With null files the playlist has metadata only.
                for (int i = 0; files != null && i < files.length; ++i) {
                    // Checked before each track, so a cancel stops the copy partway and nothing
                    // partial is returned.
                    if (cancelled) {
                        return null;
                    }
                    playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
                }
                // A cancel that lands after the last track still yields null.
                return cancelled ? null : playlist;
            } finally {
                // Cleared on every exit, including the null returns and an exception thrown by a
                // short array.
                running = false;
            }
        }

        public void cancel() {
            // Nothing resets this, so every later build returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }
}
