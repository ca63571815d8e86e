/*
 * Robolectric tests drive AudioCacheService end to end against a local HttpServer. It serves a
 * fixed byte pattern as audio/mpeg, an HTML page for .html paths, and a 404 for paths containing
 * "missing". A local receiver records every cache and downloader broadcast so tests can assert on
 * their names and order, with host.run() called after each request. Every test starts with a
 * service obtained through its binder. tearDown stops the server, restores connectivity and
 * destroys every service the test made.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.oblalix.djintoyourarms.djremix.rizkilancar.";
    /**
     * 150000 bytes is more than two 65536-byte downloader buffers, so a download takes at least
     * three reads.
     */
    private static final byte[] AUDIO = new byte[150000];

    private final List<Intent> broadcasts = new ArrayList<>();
    private final ServiceHost host = new ServiceHost();
    /**
     * Collects each service newCacheService builds, so tearDown can destroy it.
     */
    private final List<Service> cacheServices = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application application;
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; ++i) {
            // The cast wraps every 256 bytes, so a chunk written out of order fails the byte
            // comparison.
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still sends a body, so only the status marks the failure.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // Matches the CATEGORY_DEFAULT that FileDownloader adds to its broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
        // The deleter's background work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache = newCacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // ConnectivityChecker's flag is static and outlives this test, so it is reset here.
        setConnected(true);
        host.destroyAll();
        for (Service service : cacheServices) {
            service.onDestroy();
        }
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
    }

    /** A client's view of the service: what its binder hands out. */
    @SuppressWarnings("unchecked")
    private AudioCacheService newCacheService() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        cacheServices.add(service);
        // Tests call the object the binder hands out, as a bound client would.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void setConnected(boolean connected) {
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        // Idling the main looper delivers the broadcast before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the broadcasts so far, from PREFIX on, and forgets them. */
    private List<String> takeBroadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // For example "...rizkilancar.AudioCache.broadcast.DOWNLOADED" becomes
            // "AudioCache.DOWNLOADED".
            names.add(broadcast.getAction().substring(PREFIX.length()).replace("broadcast.", ""));
        }
        broadcasts.clear();
        return names;
    }

    private Intent request(String action, String url) {
        // For instance request("DELETE", song) gives action PREFIX + "AudioCache.action.DELETE"
        // with the URI in the FROM_URI extra.
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra.FROM_URI", url);
    }

    @Test
    public void downloadThenFindItInTheCacheThenDeleteIt() throws Exception {
        String song = url("song.mp3");
        cache.onStartCommand(request("DOWNLOAD", song), 0, 1);
        host.run();

        List<String> names = takeBroadcasts();
        // Only the last two names are compared, because PROGRESS broadcasts come between them.
        assertEquals(List.of("AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED"), names.subList(names.size() - 2, names.size()));
        assertTrue(names.contains("FileDownloader.PROGRESS"));
        assertTrue(cache.isDownloaded(song));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(song).state);
        File file = new File(cache.getItemPath(song));
        assertEquals("song.mp3", file.getName());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The .part file must be gone after the rename.
        assertFalse(new File(file.getPath() + ".part").exists());

        cache.onStartCommand(request("DOWNLOAD", song), 0, 2);
        host.run();
        assertEquals(List.of("AudioCache.ALREADY_IN_CACHE"), takeBroadcasts());
        // A second download of a cached URI broadcasts only ALREADY_IN_CACHE and leaves the
        // foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(request("DELETE", song), 0, 3);
        host.run();
        assertEquals(List.of("AudioCache.DELETED"), takeBroadcasts());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(song));
    }

    @Test
    public void unacceptableAnswersAndNoConnectivityDownloadNothing() throws Exception {
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            // page.html is served as text/html and missing.mp3 with a 404; each must end in ERROR
            // with no file left behind.
            assertTrue(cache.download(url(name)));
            host.run();
            assertEquals(CacheItem.State.ERROR, cache.getItem(url(name)).state);
            assertTrue(takeBroadcasts().contains("AudioCache.ERROR"));
            assertFalse(new File(cache.getItemPath(url(name))).exists());
        }

        setConnected(false);
        // While offline the download is refused and no service is started.
        assertFalse(cache.download(url("offline.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void cancelOfAQueuedDownloadLeavesNoFile() throws Exception {
        String song = url("cancelled.mp3");
        assertTrue(cache.download(song));
        assertEquals(CacheItem.State.QUEUED, cache.getItem(song).state);
        // Captures the queued downloader intent before it runs, so the cancel can reach it while
        // it is still waiting.
        Intent download = shadowOf(application).getNextStartedService();

        cache.cancelDownload(song);
        host.run();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // Replays the captured request after the cancel; the downloader drops it before
        // connecting.
        application.startService(download);
        host.run();

        assertEquals(CacheItem.State.CANCELLED, cache.getItem(song).state);
        assertFalse(cache.isDownloaded(song));
        assertFalse(new File(cache.getItemPath(song)).exists());
        assertFalse(new File(cache.getItemPath(song) + ".part").exists());
    }

    @Test
    public void savedCacheFilesLoadAndMergeInANewService() throws Exception {
        String song = url("saved.mp3");
        cache.setCurrentFile("a");
        host.run();
        cache.download(song);
        host.run();
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();
        List<String> names = takeBroadcasts();
        assertEquals("AudioCache.SAVED", names.get(names.size() - 1));

        // Another cache file, with an item that "a" lacks.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // This item is marked downloaded only in file "b".
        other.setFlag(url("other.mp3"), true);
        other.save(application, "b");

        // As in a new process: the old service is gone and nothing is registered, so the file is read.
        cache.onDestroy();
        cacheServices.remove(cache);
        host.run();
        // Clears the registered map for "a", so the new service has to read the file.
        AudioCacheService.putCacheMap("a", null);
        AudioCacheService next = newCacheService();
        next.setCurrentFile("a");
        host.run();
        assertTrue(takeBroadcasts().contains("AudioCache.LOADED"));
        assertTrue(next.isDownloaded(song));
        assertFalse(next.hasItem(url("other.mp3")));

        next.mergeCacheFile("b");
        host.run();
        // The merge loads "b", then saves the merged map; file "b" is removed after that.
        assertEquals(List.of("AudioCache.LOADED", "AudioCache.SAVED"), takeBroadcasts());
        assertTrue(next.isDownloaded(url("other.mp3")));
        assertTrue(next.isDownloaded(song));
        assertFalse(application.getFileStreamPath("b").exists());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedNext() throws Exception {
        String song = url("during.mp3");
        cache.setCurrentFile("c");
        host.run();
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // The saver writes the file, then the item changes before its SAVED reaches the service.
        ServiceHost.work(Robolectric.buildService(AudioCacheSaver.class).create().get(), shadowOf(application).getNextStartedService());
        // Moves the clock so the change carries a later time than the save that was just written.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        cache.setItemState(song, CacheItem.State.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(takeBroadcasts().contains("AudioCache.SAVED"));

        // The change came after the last save, so this ONLY_IF_CHANGED request still writes, and
        // the reloaded file shows QUEUED.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        host.run();
        assertEquals(CacheItem.State.QUEUED, AudioCacheMap.load(application, "c").getState(song));
    }

    @Test
    public void aDownloadForAFileThatIsNoLongerOpenIsRecordedInIt() throws Exception {
        String song = url("later.mp3");
        cache.setCurrentFile("first");
        host.run();
        assertTrue(cache.download(song));
        Intent download = shadowOf(application).getNextStartedService();
        cache.setCurrentFile("second");
        // The download finishes after the current file has switched to "second".
        application.startService(download);
        host.run();

        assertTrue(takeBroadcasts().contains("AudioCache.DOWNLOADED"));
        // The open map "second" does not have the item, while the saved file "first" records it as
        // downloaded.
        assertFalse(cache.hasItem(song));
        AudioCacheMap first = AudioCacheMap.load(application, "first");
        assertTrue(first.isDownloaded(song));
        assertEquals(CacheItem.State.DOWNLOADED, first.getState(song));
    }

    @Test
    public void aFullMapDeletesTheOldestDownloadedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map with room for two items that records each deletion as "key success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File oldest = new File(map.getFilePath(url("one.mp3")));
        oldest.getParentFile().mkdirs();
        Files.write(oldest.toPath(), AUDIO);
        map.setFlag(url("one.mp3"), true);
        map.setFlag(url("two.mp3"), true);
        // A third item pushes the map past two, so the oldest downloaded item, one.mp3, and its
        // file are removed.
        map.setState(url("three.mp3"), CacheItem.State.QUEUED);

        assertEquals(List.of(url("one.mp3") + " true"), deleted);
        assertFalse(oldest.exists());
        assertFalse(map.hasItem(url("one.mp3")));
        assertTrue(map.hasItem(url("two.mp3")));
    }
}
