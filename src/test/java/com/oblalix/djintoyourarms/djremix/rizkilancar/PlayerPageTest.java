/*
 * Runs each test once per player page. Each page has an activity class, title and file array
 * resources, and an info string resource. A ServiceHost executes the services that a page starts;
 * the tests compare the actions handed to them and the rows shown. A tap on a track is checked
 * three ways: it shows a dialog with the track's tags, a dialog with empty tags, or a toast.
 * tearDown closes each started activity and then the services.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerPageTest {

    /**
     * "{0}" names each run after its activity class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return List.of(
                new Object[] {Audioplayer_1616384979_070b3473be.class, R.array.page_1616384979_titles, R.array.page_1616384979_files, R.string.page_1616384979_info},
                new Object[] {Audioplayer_1616384983_2da93de0c4.class, R.array.page_1616384983_titles, R.array.page_1616384983_files, R.string.page_1616384983_info});
    }

    private final Class<? extends Activity> page;
    private final int titles;
    private final int files;
    private final int info;
    private final ServiceHost host = new ServiceHost();
    /**
     * Every controller built by start() is kept so that tearDown can end it.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public PlayerPageTest(Class<? extends Activity> page, int titles, int files, int info) {
        this.page = page;
        this.titles = titles;
        this.files = files;
        this.info = info;
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : started) {
            // Pause, stop and destroy follow Android's order. The services are destroyed after the
            // activities.
            controller.pause().stop().destroy();
        }
        host.destroyAll();
    }

    private Activity start() {
        // setup() takes the activity through creation, start and resume, so its services have been
        // requested before host.run().
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Reads only the attached children, so the expected lists assume that every title fits on
     * screen.
     */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds in all. Each round idles the main looper
     * so that work posted from another thread reaches the UI. If the condition still fails, the
     * final assert fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksAndTheNextLoadsThem() throws Exception {
        Activity first = start();
        // The first start is handed LOAD and then EXPAND. The second start, in the same test, is
        // handed LOAD alone and shows the same titles.
        assertEquals(List.of("LOAD", "EXPAND"), host.run());
        List<String> expected = List.of(first.getResources().getStringArray(titles));
        assertEquals(expected, rows(first));

        Activity second = start();
        assertEquals(List.of("LOAD"), host.run());
        assertEquals(expected, rows(second));
    }

    /** Taps row 0 and returns dialog 2 once the progress dialog 3 is removed, or null after a toast. */
    private AlertDialog tapFirstTrack(Activity activity) throws Exception {
        // Clears earlier toasts so that one left from a previous tap cannot make this tap return
        // null.
        ShadowToast.reset();
        ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(0).performClick();
        // The progress dialog is up right after the click, before the background work ends.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        waitFor(() -> shadowOf(activity).getDialogById(3) == null);
        return ShadowToast.getLatestToast() != null ? null : (AlertDialog) shadowOf(activity).getDialogById(2);
    }

    @Test
    public void aTapShowsTheTagsTheBareTrackOrAToast() throws Exception {
        Activity activity = start();
        host.run();
        String url = activity.getResources().getStringArray(files)[0];
        String title = activity.getResources().getStringArray(titles)[0];
        // The metadata added below is keyed on this source, built from the first track's URL, so
        // the first row's tap gets it.
        DataSource source = DataSource.toDataSource(url, new HashMap<>());

        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        AlertDialog tagged = tapFirstTrack(activity);
        assertTrue(tagged.isShowing());
        String message = shadowOf(tagged).getMessage().toString();
        // No album was added, so the album line is empty. Genre or year must appear further on.
        assertTrue(message, message.startsWith("Artist: Artist A\nAlbum: \n"));
        assertTrue(message, message.contains("House") || message.contains("2021"));

        // With the metadata cleared, the next tap finds no tags.
        ShadowMediaMetadataRetriever.reset();
        AlertDialog bare = tapFirstTrack(activity);
        // Each tap builds a new dialog rather than reusing the last one.
        assertNotSame(tagged, bare);
        assertEquals(title, shadowOf(bare).getTitle().toString());
        // The info string gets four empty tag values and the track's URL.
        assertEquals(activity.getString(info, "", "", "", "", url), shadowOf(bare).getMessage().toString());

        // Makes the retriever throw for this source, so the tap ends in the
        // unable_to_get_track_info toast and no dialog.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        assertEquals(null, tapFirstTrack(activity));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
