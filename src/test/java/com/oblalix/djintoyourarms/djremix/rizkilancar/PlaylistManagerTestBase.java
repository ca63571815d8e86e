/*
 * Before each test, the static current playlist is cleared and a recorder is registered on
 * LocalBroadcastManager for five broadcast actions, and one manager service is created. handle()
 * hands one intent to that service's onHandleIntent through ServiceHost, idles the main looper and
 * returns the short names of the broadcasts recorded. The tests then check those names and their
 * extras. They also check the manager's static current playlist and its stored status, both read
 * through the subclass hooks.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The same requests for each playlist manager; a subclass names the manager and its static helpers.
 */
public abstract class PlaylistManagerTestBase {

    abstract Class<? extends IntentService> managerClass();

    abstract String actionPrefix();

    abstract String extraPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract PlaylistStatus storedStatus(ContextWrapper context);

    abstract boolean isLoadingOrExpanding(ContextWrapper context);

    abstract boolean isSavingOrExpanding(ContextWrapper context);

    abstract Intent loadIntent(Context context, String filename);

    /**
     * Filled by the recorder and cleared by each handle() call, so it holds one request's
     * broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ContextWrapper context;
    private IntentService service;

    @Before
    public void createService() {
        context = RuntimeEnvironment.getApplication();
        // The current playlist is static, so it is cleared here to keep a playlist from an earlier
        // test out of this one.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is actionPrefix() + "broadcast." + name, e.g. a prefix followed by
            // "broadcast.PLAYLIST_SAVED".
            filter.addAction(actionPrefix() + "broadcast." + name);
        }
        // A filter matches only intents whose categories it lists, so broadcasts that carry
        // CATEGORY_DEFAULT still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        // create() runs onCreate only. Intents reach the service later through handle() or
        // onStartCommand.
        service = Robolectric.buildService(managerClass()).create().get();
    }

    @After
    public void unregister() {
        // Stops the recorder from collecting broadcasts after its test has ended.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
    }

    private Intent request(String action, String filename) {
        // E.g. request("LOAD", "x.json") gives actionPrefix() + "action.LOAD" with "x.json" under
        // the FILENAME extra. A null filename leaves that extra null.
        return new Intent(actionPrefix() + "action." + action).putExtra(extraPrefix() + "FILENAME", filename);
    }

    /** Hands the intent to the worker's method, as the IntentService does, and returns the broadcasts. */
    private List<String> handle(Intent intent) throws Exception {
        broadcasts.clear();
        ServiceHost.handle(service, intent);
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Cuts off the prefix and "broadcast.", so "…broadcast.ERROR" becomes "ERROR".
            names.add(broadcast.getAction().substring(actionPrefix().length() + "broadcast.".length()));
        }
        return names;
    }

    private String lastExtra(String name) {
        // Reads from the most recent broadcast; with none recorded, get() throws.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(extraPrefix() + name);
    }

    private void saveTwoTrackPlaylist(String filename) throws Exception {
        Playlist playlist = new Playlist("mix", "Mix");
        playlist.tracks.add(new AudioItem("One", "https://example.org/one.mp3", "first", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Two", "https://example.org/two.mp3", "second", "audio/mpeg"));
        setCurrentPlaylist(playlist);
        // A save sends only PLAYLIST_SAVED and stores the SAVED status.
        assertEquals(List.of("PLAYLIST_SAVED"), handle(request("SAVE", filename)));
        assertEquals(PlaylistStatus.SAVED, storedStatus(context));
        // Cleared after saving, so a later load has to read the file.
        setCurrentPlaylist(null);
    }

    private static String[] urls(Playlist playlist) {
        return playlist.tracks.stream().map(track -> track.url).toArray(String[]::new);
    }

    @Test
    public void loadOfASavedFileMakesItTheCurrentPlaylist() throws Exception {
        saveTwoTrackPlaylist("mix.json");

        assertEquals(List.of("PLAYLIST_LOADED"), handle(loadIntent(context, "mix.json")));
        assertEquals("mix", lastExtra("PLAYLIST_ID"));
        assertArrayEquals(new String[] {"https://example.org/one.mp3", "https://example.org/two.mp3"}, urls(currentPlaylist()));
        assertEquals("Two", currentPlaylist().tracks.get(1).title);
        // The loaded playlist is the same object that AudioService hands out.
        assertSame(currentPlaylist(), AudioService.getPlaylist());
        // After a successful load, the stored status is FRESH.
        assertEquals(PlaylistStatus.FRESH, storedStatus(context));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(loadIntent(context, "missing.json")));
        assertEquals("NOT_FOUND", lastExtra("STATUS"));

        saveTwoTrackPlaylist("old.json");
        // Dated two days back, as if written then.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath("old.json").toPath())));
        // The timestamp is moved two days back. The load below allows one day, so the file counts
        // as STALE.
        file.put("timestamp", System.currentTimeMillis() - Duration.ofDays(2).toMillis());
        Files.write(context.getFileStreamPath("old.json").toPath(), file.toString().getBytes());
        Intent load = request("LOAD", "old.json").putExtra(extraPrefix() + "MAX_AGE_MILLISECS", Duration.ofDays(1).toMillis());
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals("STALE", lastExtra("STATUS"));

        // An empty filename ends in ERROR with the ERROR_LOADING status.
        assertEquals(List.of("ERROR"), handle(request("LOAD", "")));
        assertEquals("ERROR_LOADING", lastExtra("STATUS"));
    }

    @Test
    public void aFileThatIsNoPlaylistLeavesTheStatusLoading() throws Exception {
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }

        // A file that is not a playlist gives PLAYLIST_NOT_LOADED with the LOADING status. The
        // loading check then stays true and the saving check false.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(loadIntent(context, "broken.json")));
        assertEquals("LOADING", lastExtra("STATUS"));
        assertTrue(isLoadingOrExpanding(context));
        assertFalse(isSavingOrExpanding(context));
    }

    @Test
    public void expandWithTheArraysThenSaveAndLoadThemBack() throws Exception {
        setCurrentPlaylist(new Playlist("page", "Page"));
        // Four array resource ids supply the tracks. SAVE_AFTER_EXPANDING makes one request send
        // two broadcasts, expanded then saved, in that order.
        Intent expand = request("EXPAND", "page.json")
                .putExtra(extraPrefix() + "FILES_RES_ID", R.array.page_1616384983_files)
                .putExtra(extraPrefix() + "TITLES_RES_ID", R.array.page_1616384983_titles)
                .putExtra(extraPrefix() + "DESCRIPTIONS_RES_ID", R.array.page_1616384983_descriptions)
                .putExtra(extraPrefix() + "TRACK_TYPES_RES_ID", R.array.page_1616384983_track_types)
                .putExtra(extraPrefix() + "SAVE_AFTER_EXPANDING", true);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        String[] files = context.getResources().getStringArray(R.array.page_1616384983_files);
        assertArrayEquals(files, urls(currentPlaylist()));
        assertSame(currentPlaylist(), AudioService.getPlaylist());

        // Clearing and then loading the file back checks the saved URLs, the third title and the
        // playlist id.
        setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(loadIntent(context, "page.json")));
        assertArrayEquals(files, urls(currentPlaylist()));
        assertEquals(context.getResources().getStringArray(R.array.page_1616384983_titles)[2], currentPlaylist().tracks.get(2).title);
        assertEquals("page", currentPlaylist().id);
    }

    @Test
    public void expandAndSaveWithoutACurrentPlaylistFail() throws Exception {
        assertEquals(List.of("ERROR"), handle(request("EXPAND", "page.json")));
        assertEquals("ERROR_EXPANDING", lastExtra("STATUS"));

        assertEquals(List.of("ERROR"), handle(request("SAVE", "page.json")));
        assertEquals("ERROR_SAVING", lastExtra("STATUS"));
        // The failed save is also persisted as ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, storedStatus(context));
    }

    @Test
    public void cancelSentFirstCancelsTheNextLoad() throws Exception {
        saveTwoTrackPlaylist("mix.json");
        // CANCEL goes through onStartCommand, which runs before the worker method. The load that
        // follows then ends as CANCELLED_LOADING, and no playlist becomes current.
        service.onStartCommand(request("CANCEL", null), 0, 1);

        assertEquals(List.of("ERROR"), handle(loadIntent(context, "mix.json")));
        assertEquals("CANCELLED_LOADING", lastExtra("STATUS"));
        assertEquals(null, currentPlaylist());
    }
}
