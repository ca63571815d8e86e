/*
 * Lists one page's tracks and shows a tapped track's tags in a dialog. onCreate subscribes to the
 * playlist manager's broadcasts, using its named action constants, and starts a load of
 * PLAYLIST_FILE. A NOT_LOADED reply makes an empty current playlist and asks the manager to expand
 * the page's resource arrays into it; any other reply shows the manager's loaded playlist. Tapping
 * a row opens progress dialog 3 and starts a TrackFetcher. Its result is posted to the UI thread,
 * where a handler closes dialog 3 and either sets the track fields and rebuilds dialog 2 from them
 * or shows a toast.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A player page: lists the tracks of its playlist, and shows a track's info when it is tapped.
 */
public class Audioplayer_1616384983_2da93de0c4 extends Activity {

    /**
     * Used for loading and passed again when expanding, so the saved list has the name the next
     * onCreate loads.
     */
    private static final String PLAYLIST_FILE = "playlist_1616384983.json";

    String errorMessage;
    /**
     * Set by the info handlers on the UI thread and read by onCreateDialog when it builds dialog
     * 2.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean trackInfoReady;

    /**
     * Replaced on each tap and set back to null by the info handlers.
     */
    private TrackFetcher trackFetcher;
    /**
     * The adapter's backing list; showPlaylist replaces its contents.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An exact match on the NOT_LOADED action; every other registered action shows the
            // playlist.
            if (Audioplayer_1616384983_2da93de0c4_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Reads the manager's static loaded playlist; the broadcast itself carries none.
                showPlaylist(Audioplayer_1616384983_2da93de0c4_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    /**
     * Hands the result on, on the UI thread: the info, a source with no tags, or one that could not
     * be read.
     */
    static void showTrackResult(final Audioplayer_1616384983_2da93de0c4 activity, final AudioItem item, final TrackResult result) {
        Runnable show;
        // Tested before info, so an unreadable source yields the toast even if info was filled in.
        if (result.unreadable) {
            show = new ShowInfoError(activity);
        } else if (result.info == null) {
            show = new ShowTitleAndUrl(activity, item);
        } else {
            // ShowInfo implements InfoCallback rather than Runnable, so a lambda wraps it to pass
            // the non-null info on the UI thread.
            show = () -> new ShowInfo(activity, item).onInfo(result.info);
        }
        // Every handler changes dialogs and fields, so each is posted to the UI thread.
        activity.runOnUiThread(show);
    }

    static void clearTrackFetcher(Audioplayer_1616384983_2da93de0c4 activity) {
        activity.trackFetcher = null;
    }

    static void replaceNullInfo(Audioplayer_1616384983_2da93de0c4 activity) {
        // Called by the info handlers last, so a TrackInfo with a null year, for example, reaches
        // the dialog as an empty string and no null goes to setTitle or getString.
        activity.trackTitle = emptyIfNull(activity.trackTitle);
        activity.trackArtist = emptyIfNull(activity.trackArtist);
        activity.trackAlbum = emptyIfNull(activity.trackAlbum);
        activity.trackYear = emptyIfNull(activity.trackYear);
        activity.trackComment = emptyIfNull(activity.trackComment);
        activity.trackUrl = emptyIfNull(activity.trackUrl);
    }

    /**
     * Drops dialog 2, so that it is built again from the new fields.
     */
    static void removeInfoDialog(Audioplayer_1616384983_2da93de0c4 activity) {
        activity.removeDialog(2);
    }

    private static String emptyIfNull(String value) {
        return value != null ? value : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_list);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        // Attached at once; the list stays empty until a playlist broadcast arrives.
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1616384983_2da93de0c4_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1616384983_2da93de0c4_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // Unlike the other two, EXPANDED is built from BROADCAST_PREFIX instead of a named
        // constant; the receiver treats it like LOADED.
        filter.addAction(Audioplayer_1616384983_2da93de0c4_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Nothing is shown until the reply comes back through the receiver.
        startService(Audioplayer_1616384983_2da93de0c4_PlaylistManager.loadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering lets the broadcast manager drop its reference to the receiver and this
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No saved playlist: the page's own tracks are expanded into an empty one and saved.
     */
    private void expandPlaylist() {
        // The empty playlist is made current first, and only then is the expansion requested.
        Audioplayer_1616384983_2da93de0c4_PlaylistManager.setLoadedPlaylist(
                new Playlist(getString(R.string.page_1616384983_playlist_id), getString(R.string.page_1616384983_title)));
        // Only the resource ids of the files, titles, descriptions and track types arrays are
        // sent, with the file name and SAVE_AFTER_EXPANDING true.
        startService(new Intent(Audioplayer_1616384983_2da93de0c4_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1616384983_2da93de0c4_PlaylistManager.class)
                .putExtra(Audioplayer_1616384983_2da93de0c4_PlaylistManager.EXTRA_FILES_RES_ID, R.array.page_1616384983_files)
                .putExtra(Audioplayer_1616384983_2da93de0c4_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.page_1616384983_titles)
                .putExtra(Audioplayer_1616384983_2da93de0c4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.page_1616384983_descriptions)
                .putExtra(Audioplayer_1616384983_2da93de0c4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.page_1616384983_track_types)
                .putExtra(Audioplayer_1616384983_2da93de0c4_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1616384983_2da93de0c4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        // Clears first, so a null playlist results in an empty list rather than stale rows.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        // A full refresh; no per-row change is tracked.
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        // The progress dialog is shown before the fetch starts and is removed by whichever handler
        // runs.
        showDialog(3);
        // The listener holds this item, so the handler can show its title and url with the result.
        trackFetcher = new TrackFetcher(item.url, new FetchListener(this, item));
        trackFetcher.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Built from the fields at creation time and reused afterwards until removeInfoDialog
            // drops it.
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.page_1616384983_info, trackArtist, trackAlbum, trackYear, trackComment, trackUrl))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // An indeterminate spinner with a loading message.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // Unknown ids fall to Activity's default.
        return super.onCreateDialog(id);
    }

    /**
     * An inner class, so it shares the activity's tracks and can call showTrackInfo.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1's root is a TextView; onBindViewHolder relies on that when it
            // casts.
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Replaced on each bind because holders are recycled; the lambda keeps this row's
            // item.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Track-fetch callback tied to the activity and item it was created with.
     */
    private static final class FetchListener implements TrackFetcher.TrackCallback {
        final Audioplayer_1616384983_2da93de0c4 activity;
        final AudioItem item;

        FetchListener(Audioplayer_1616384983_2da93de0c4 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackResult result) {
            // Goes to showTrackResult, which chooses a handler and posts it to the UI thread.
            showTrackResult(this.activity, this.item, result);
        }

        /**
         * Any other code leaves errorMessage unchanged.
         */
        @Override
        public void onError(final String message, final int code) {
            // Only error codes -3 and -1 keep their message.
            if (code == -3 || code == -1) {
                this.activity.errorMessage = message;
            }
        }
    }

    private static final class ShowInfo implements InfoCallback {
        final Audioplayer_1616384983_2da93de0c4 activity;
        final AudioItem item;

        ShowInfo(Audioplayer_1616384983_2da93de0c4 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onInfo(final TrackInfo trackInfo) {
            // Removes the progress dialog that showTrackInfo opened.
            this.activity.removeDialog(3);
            clearTrackFetcher(this.activity);
            this.activity.trackTitle = this.item.title;
            // Without trackInfo, artist, album and year are blanked so that values from an earlier
            // track do not carry over.
            if (trackInfo != null) {
                // Any of these may be null; replaceNullInfo below blanks them.
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackYear = trackInfo.year;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackYear = "";
            }
            // The comment field is always blank.
            this.activity.trackComment = "";
            this.activity.trackUrl = this.item.url;
            replaceNullInfo(this.activity);
            // Set only after every field has been assigned, and before dialog 2 is shown.
            this.activity.trackInfoReady = true;
            // Removed after the fields are final, so the next showDialog(2) rebuilds the dialog
            // with this track.
            removeInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    private static final class ShowTitleAndUrl implements Runnable {
        final Audioplayer_1616384983_2da93de0c4 activity;
        final AudioItem item;

        ShowTitleAndUrl(final Audioplayer_1616384983_2da93de0c4 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
            clearTrackFetcher(this.activity);
            // Removing dialog 2 before the fields are set still works, since it is rebuilt only at
            // showDialog(2) below.
            removeInfoDialog(this.activity);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
            this.activity.trackComment = "";
            this.activity.trackUrl = this.item.url;
            replaceNullInfo(this.activity);
            this.activity.trackInfoReady = true;
            this.activity.showDialog(2);
        }
    }

    private static final class ShowInfoError implements Runnable {
        final Audioplayer_1616384983_2da93de0c4 activity;

        ShowInfoError(final Audioplayer_1616384983_2da93de0c4 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Only the progress dialog is closed; the track fields and dialog 2 stay as before.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
