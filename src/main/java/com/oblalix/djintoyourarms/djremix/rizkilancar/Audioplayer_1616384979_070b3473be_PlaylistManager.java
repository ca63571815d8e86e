/*
 * Loads, expands and saves a playlist on an IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents. onHandleIntent routes each queued intent to loadPlaylist, the
 * expand steps or savePlaylist, which use Playlist.PlaylistLoader and Playlist.PlaylistExpander.
 * Every step's status is kept both in a volatile field and in private SharedPreferences under
 * "STATUS", so the static helpers can read it from other components. The last loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE read, so a LOAD must succeed first.
 * Results go out as local broadcasts, and onStartCommand flags cancellation on the calling thread
 * while work runs.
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

public class Audioplayer_1616384979_070b3473be_PlaylistManager extends IntentService {


    /**
     * Set only after a successful load or expand, and read by EXPAND and SAVE; being static, it is
     * shared by every instance of the service.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them from the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast method below depends on it being set.
     */
    private LocalBroadcastManager broadcaster;


    /**
     * Rejects a null playlist or a null or empty filename, otherwise writes through a loader
     * wrapped around the playlist and ends in SAVED with a PLAYLIST_SAVED broadcast, or in
     * ERROR_SAVING if writing throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            // setStatus must come first, since broadcastError copies the current status field into
            // its STATUS extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so onStartCommand can reach it during the write; onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Returns the read playlist or null. On null, the status tells why: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING when the loader reports cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // Example: a timestamp 30 minutes old gives age 1,800,000 ms, which passes a
                // maxAge of 86,400,000; a maxAge of 0 skips the check entirely.
                long age = now - loader.timestamp;

                if (maxAge > 0) {
                    // A saved playlist older than maxAge (or from the future) is rejected as stale.
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                Playlist playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist here, before onHandleIntent checks for
                // cancellation.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * commit writes synchronously on the worker thread, so the value is stored before the caller
     * moves on.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor =
                    settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    public Audioplayer_1616384979_070b3473be_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1616384979_070b3473be_PlaylistManager");
    }

    /**
     * Appending "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL", or the
     * "broadcast." names, gives the strings used below; the extras use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException for a name that is not a constant, but only setStatus writes this
     * key, using name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                context.getSharedPreferences("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {

            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }

        }

        return status;
    }

    /**
     * These helpers reflect the last status written to preferences, not whether the service is
     * currently running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcasts always have a manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is cancelled unless the status is SAVING, so an
        // in-progress save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // The expander is cancelled if it is still running or pending.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is recorded before the filename is checked, so the stored status briefly
                // shows LOADING even for bad input.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // If we've been cancelled in the meantime, or if the loader or expander is reporting we've been cancelled,
                // broadcast a cancelled loading event.  Otherwise, broadcast a loaded/not loaded event.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // This check runs after loadPlaylist returns, so a cancel during loading is
                    // reported here rather than as a not-loaded event.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If we've loaded the playlist, broadcast a playlist loaded event.
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcaster.sendBroadcast(loadedIntent);

                    return;
                }

                // If we're here, we tried to load the playlist but we got a null or stale playlist. Broadcast
                // a not loaded event along with the current status.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                // loader failed without throwing.
                notLoadedIntent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            } else if ("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from the current playlist's metadata plus four
                // string-array resources whose IDs arrive as int extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;
                boolean saveAfterExpanding = false;
                // A missing extra yields 0, which reaches resources.getStringArray, and that
                // throws Resources.NotFoundException for an ID with no resource.
                int filesResId = intent.getIntExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.FILENAME");

                // The flag is read whenever the filename is not the empty string, including when
                // it is null; savePlaylist then rejects a null filename with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // The cancel flag is checked once before building; cancels that arrive during the
                // build are caught by the expander check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // addTracks runs; metadata is copied from the current playlist and tracks
                        // come from the arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if (expander != null) {
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;

                            playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // The stored playlistId is used so the broadcast names the playlist that was being
                // expanded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // The order is: EXPANDED, then notify AudioService, replace the current
                    // playlist, broadcast, and optionally save. Saving then moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    expandedIntent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcaster.sendBroadcast(expandedIntent);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                    return;
                }

                // Reached when no playlist was built and the expander does not report a cancel,
                // for example when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if ("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if none was loaded, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so CANCEL can
     * act while onHandleIntent is busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.action.CANCEL".equals(action)) {
                // Sets the flag that the LOAD and EXPAND branches check, marks the loader
                // cancelled, cancels the expander and asks the service to stop.
                cancelled = true;

                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit intent for this service with maxAge 0, which disables the age check in
     * loadPlaylist, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.oblalix.djintoyourarms.djremix.exampleuser.Audioplayer_1616384979_070b3473be.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1616384979_070b3473be_PlaylistManager.class);

        intent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
