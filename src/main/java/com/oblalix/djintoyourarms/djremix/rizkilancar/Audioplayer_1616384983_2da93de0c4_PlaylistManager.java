/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time. Each job moves a PlaylistStatus forward and writes it to shared preferences, so the
 * static helpers can read it from any context. Results go out as local broadcasts. The current
 * playlist is kept in a static field. An expand job works on whatever a load or setLoadedPlaylist
 * put there, and a save job writes it out. A cancel intent is caught in onStartCommand on the main
 * thread, which is why the fields the worker reads are volatile.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616384983_2da93de0c4_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the last status under the single key "STATUS".
     */
    public static final String PREF_FILE = "com.oblalix.djintoyourarms.djremix.rizkilancar.Audioplayer_1616384983_2da93de0c4.PlaylistManager";
    public static final String BROADCAST_PREFIX = "com.oblalix.djintoyourarms.djremix.rizkilancar.Audioplayer_1616384983_2da93de0c4.PlaylistManager.broadcast.";
    /**
     * Reader/writer for the job in progress. Each load or save replaces it, and onStartCommand and
     * onDestroy flag it as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by this
     * instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives a single service instance and is what later expand and save jobs use.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1616384983_2da93de0c4_PlaylistManager() {
        super("Audioplayer_1616384983_2da93de0c4_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static final String ACTION_LOAD = "com.oblalix.djintoyourarms.djremix.rizkilancar.Audioplayer_1616384983_2da93de0c4.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist accept the file however
     * old it is.
     */
    static Intent loadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616384983_2da93de0c4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the file opened without cancel or failure and its age
     * fits maxAgeMillisecs. Otherwise it returns null. After a cancel or failed open the status is
     * left as it was (LOADING from onHandleIntent).
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistIo = new Playlist.PlaylistLoader();

        if (playlistIo != null) {
            try {
                long timestamp = System.currentTimeMillis();
                playlistIo.open(this, filename);
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    // Age is measured from the loader's timestamp to the moment before open. For
                    // example, with a 24 h limit a file stamped 2 h earlier is read, while a 30 h
                    // old one or one with a future stamp (negative age) is marked STALE.
                    long ageOfLoadedFile = timestamp - playlistIo.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageOfLoadedFile >= 0 && ageOfLoadedFile <= maxAgeMillisecs)) {
                        playlist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before the broadcast in
                        // onHandleIntent goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status and falls back to UNKNOWN when the key has never been written. It
     * works from any ContextWrapper, not only the running service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.oblalix.djintoyourarms.djremix.rizkilancar.Audioplayer_1616384983_2da93de0c4.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast before anything is written. An IOException from write falls through to the same
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader built around the playlist to be written replaces any loader left from an
        // earlier job.
        playlistIo = new Playlist.PlaylistLoader(playlist);

        try {
            playlistIo.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is also committed to preferences synchronously, so readStatus sees it as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (prefs != null) {
            // We need an Editor object to make preference changes
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the status at the time it is sent, so callers must set the
     * failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PREFIX + "ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still reading or writing is flagged cancelled, but it is left alone while the
        // status is SAVING. A running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isReading() || playlistIo.isWriting())) {
            playlistIo.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the default allows files up to one day old (24 * 60 * 60 *
                // 1000 ms).
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancel flag wins over a result that was read, so a playlist read just
                    // before the cancel is dropped and not stored.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;

                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);

                        return;
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells listeners why nothing loaded, for example STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING after a failed open.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(i);

                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already loaded or set. Without one the job ends with
                // ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving here. A missing filename still sets
                // saveAfter, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander copies id, title and metadata from the current playlist.
                        // The four string arrays come from the resource ids in the intent and are
                        // passed to addTracks together.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);

                            expander.description = playlist.description;
                            expander.created = playlist.created;
                            expander.author = playlist.author;
                            expander.modified = playlist.modified;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Checked after building, so a cancel that arrives while tracks are being added
                // overrides the built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the stored one before the broadcast is sent,
                    // so a listener calling getLoadedPlaylist gets the new one.
                    loadedPlaylist = expandedPlaylist;

                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(i);

                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    public static final String ACTION_EXPAND = "com.oblalix.djintoyourarms.djremix.rizkilancar.Audioplayer_1616384983_2da93de0c4.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = "com.oblalix.djintoyourarms.djremix.rizkilancar.Audioplayer_1616384983_2da93de0c4.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.oblalix.djintoyourarms.djremix.rizkilancar.Audioplayer_1616384983_2da93de0c4.PlaylistManager.action.CANCEL";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as the intent arrives, before earlier queued work finishes.
            // That lets it flag the running loader and expander, which onHandleIntent checks once
            // their work returns.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
