/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE one at a time on
 * the worker thread, while onStartCommand acts on CANCEL as soon as it arrives, so it can stop
 * work already in progress. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, which lets the static getStatus and is...-style helpers answer from
 * any ContextWrapper. The static currentPlaylist is set by a successful load, used by EXPAND and
 * SAVE, and replaced by a successful expansion.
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

public class Audioplayer_1616384974_f2aabf8b96_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name here. getActionPrefix also returns it, and
     * SHARED_PREF_NAME is built from it; it ends with a dot, so names read as prefix plus
     * "action.LOAD".
     */
    private static final String BASE_ACTION = "com.oblalix.djintoyourarms.djremix.rizkilancar.Audioplayer_1616384974_f2aabf8b96.PlaylistManager.";
    public static final String ACTION_LOAD =
            BASE_ACTION + "action.LOAD";
    public static final String ACTION_EXPAND =
            BASE_ACTION + "action.EXPAND";
    public static final String EXTRA_FILENAME = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE =
            BASE_ACTION + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BASE_ACTION + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BASE_ACTION + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL =
            BASE_ACTION + "action.CANCEL";
    public static final String BROADCAST_ERROR =
            BASE_ACTION + "broadcast.ERROR";
    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * BASE_ACTION without its trailing dot, so the instance writer and the static readers open the
     * same preferences file.
     */
    private static final String SHARED_PREF_NAME = BASE_ACTION.substring(0, BASE_ACTION.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so the static accessors can see it; written by LOAD and EXPAND on the worker thread
     * and by setCurrentPlaylist from callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread. Nothing in this
     * class clears it, so once it is set, every later LOAD or EXPAND handled by this instance ends
     * in a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * to report the cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so a CANCEL in onStartCommand, or onDestroy, can reach the loader or expander
     * that is currently working.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1616384974_f2aabf8b96_PlaylistManager() {
        super("Audioplayer_1616384974_f2aabf8b96_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read however
     * old it is.
     */
    static Intent buildLoadIntent(final Context startingActivity, final String filePath) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                startingActivity, Audioplayer_1616384974_f2aabf8b96_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the file opens and is fresh enough. Otherwise it
     * returns null, with the status giving the reason: STALE, NOT_FOUND or ERROR_LOADING. If the
     * loader reports cancelled or failed after opening, no status is set here, so it stays LOADING
     * from onHandleIntent.
     */
    private Playlist loadPlaylist(final String filePath, final long maxAge) {
        Playlist result = null;
        // Assigned to the field before opening, so a concurrent cancel can mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long dtNow = System.currentTimeMillis();
                loader.open(this, filePath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long dtFile = loader.timestamp;
                    final long dtDiff = dtNow - dtFile;
                    // && binds tighter than ||, so this reads maxAge <= 0 || (dtDiff >= 0 &&
                    // dtDiff <= maxAge). With the one-day default, a file stamped two hours
                    // earlier gives dtDiff 7,200,000 and is read. One stamped 30 hours earlier
                    // (108,000,000) or in the future (negative dtDiff) is STALE.
                    if (maxAge <= 0 || dtDiff >= 0 && dtDiff <= maxAge) {
                        // a max age of zero will disable caching
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    /**
     * Reads the persisted status rather than an instance field, so it reflects the last setStatus
     * call. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = cw.getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREF_STATUS)) {
                final String key = sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // writeStatusPref stores enum names, which valueOf maps back to constants.
                result = PlaylistStatus.valueOf(key);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return BASE_ACTION;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a new loader that wraps the playlist. A null playlist, a null or empty path,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast. Only a completed
     * write reaches SAVED and the saved broadcast, then returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filePath) {
        if(playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL or onDestroy during the write acts on this
            // writer and not on an earlier reader.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePath);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Updates the field and the preference together, so the static readers and this instance's
     * broadcasts report the same status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filePath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatusPref(final String prefKey, final PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out; receivers tell failures apart by
     * EXTRA_STATUS.
     */
    private void broadcastError(final String filePath, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller set just before, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcast.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status on every call, like isExpanding and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus currentStatus = getStatus(cw);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus currentStatus = getStatus(cw);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast sent from this class goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left unmarked, so a write in progress is not
        // flagged cancelled at shutdown. Otherwise a loader that is reading or writing is marked
        // cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        // Stops an expansion that is running or still pending.
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra use the one-day default; buildLoadIntent always passes
                // 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filePath != null && !"".equals(filePath)) {
                    Playlist pl = loadPlaylist(filePath, maxAge);
                    // The result is dropped if the flag, the loader or the expander reports a
                    // cancel, even when the file was read. The expander check can match one left
                    // over from an earlier EXPAND in this instance.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only after the cancellation check, so a cancelled load leaves
                            // the previous playlist in place.
                            currentPlaylist = pl;
                            broadcast.putExtra(EXTRA_FILENAME, filePath);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                            // loader reported failure without throwing.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filePath);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    }
                } else {
                    // A null or empty path never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the last loaded or expanded playlist; with none, it reports
                // ERROR_EXPANDING with no id.
                final Playlist pl = currentPlaylist;
                if(pl != null) {
                    final String id = pl.id;
                    final int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty path turns off saving whatever the flag says. A null path with the
                    // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result;
                    // Catches a CANCEL that arrived before this request started; nothing is built.
                    if (cancelled) {
                        result = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (pl != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(filesArrayResourceId);
                                final String[] titles = resources.getStringArray(titlesArrayResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayResourceId);
                                expander.description = pl.description;
                                expander.imageUrl = pl.imageUrl;
                                expander.author = pl.author;
                                expander.copyright = pl.copyright;
                                // Tracks come from the four string arrays whose resource ids the
                                // intent carries.
                                result = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            } else {
                                result = null;
                            }
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                    // A null expander counts as not cancelled, which leaves the null-result branch
                    // to report ERROR_EXPANDING.
                    if(expander == null || !expander.isCancelled()) {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(result);
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                            // Saving starts only after EXPANDED has been broadcast. It then moves
                            // the status through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filePath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filePath);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for each start request, before the intent is queued for the
     * worker. That is why CANCEL is acted on here: it sets the flag, marks the loader and the
     * expander, and asks the service to stop. Every intent, CANCEL included, still goes to super,
     * which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
