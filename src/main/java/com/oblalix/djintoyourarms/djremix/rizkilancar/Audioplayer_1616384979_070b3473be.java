/*
 * Shows one page's playlist in a RecyclerView and an info dialog for a tapped track. On create it
 * registers for the playlist manager's local broadcasts and asks the manager to load
 * PLAYLIST_FILE. NOT_LOADED starts an expansion from the page's string arrays; LOADED or EXPANDED
 * shows the manager's current playlist. A tap raises progress dialog 3 and starts a TrackFetcher
 * whose result is posted to the UI thread, where one handler closes dialog 3 and then either fills
 * the info fields and shows dialog 2 or shows a toast. The info fields are the state those
 * handlers share with onCreateDialog.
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
public class Audioplayer_1616384979_070b3473be extends Activity {

    /**
     * Sent with both the load request and the expansion, so the expanded list goes under the same
     * name the next load reads.
     */
    private static final String PLAYLIST_FILE = "playlist_1616384979.json";
    /**
     * Each extra key sent with EXPAND is this prefix plus a name such as FILENAME.
     */
    private static final String EXTRA = "com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.";

    String trackInfoError;
    /**
     * Read only when onCreateDialog builds dialog 2; the handlers fill them on the UI thread and
     * then have the dialog rebuilt.
     */
    String infoName;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoDialogShown;

    /**
     * The fetch for the last tap; a new tap replaces it, and the info handlers clear it.
     */
    private TrackFetcher trackFetcher;
    /**
     * Refilled by showPlaylist and read directly by the adapter.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix, so only the NOT_LOADED action starts expansion; LOADED and
            // EXPANDED both fall to the else branch.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                // The playlist comes from the manager's static state, not from the broadcast.
                showPlaylist(Audioplayer_1616384979_070b3473be_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * Hands the result on, on the UI thread: the info, a source with no tags, or one that could not
     * be read.
     */
    static void showTrackResult(final Audioplayer_1616384979_070b3473be activity, final AudioItem item, final TrackResult result) {
        Runnable show;
        // Checked first, so an unreadable result shows the error toast even when info is set.
        if (result.unreadable) {
            show = new ShowInfoError(activity);
        } else if (result.info == null) {
            show = new ShowNameAndPath(activity, item);
        } else {
            // ShowInfo is an InfoCallback, not a Runnable, so it is wrapped to run on the UI
            // thread with the non-null info.
            show = () -> new ShowInfo(activity, item).onInfo(result.info);
        }
        // Each handler touches dialogs and fields, so all three are posted to the UI thread
        // whatever thread the callback came on.
        activity.runOnUiThread(show);
    }

    static void clearTrackFetcher(Audioplayer_1616384979_070b3473be activity) {
        activity.trackFetcher = null;
    }

    static void replaceNullInfo(Audioplayer_1616384979_070b3473be activity) {
        // Both info handlers call this after assigning, so onCreateDialog gets no null title or
        // format argument; a TrackInfo with a null album shows it as empty.
        activity.infoName = emptyIfNull(activity.infoName);
        activity.infoArtist = emptyIfNull(activity.infoArtist);
        activity.infoAlbum = emptyIfNull(activity.infoAlbum);
        activity.infoGenre = emptyIfNull(activity.infoGenre);
        activity.infoComment = emptyIfNull(activity.infoComment);
        activity.infoPath = emptyIfNull(activity.infoPath);
    }

    /**
     * Drops dialog 2, so that it is built again from the new fields.
     */
    static void removeInfoDialog(Audioplayer_1616384979_070b3473be activity) {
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
        // Attached before any playlist arrives, the adapter shows zero rows until showPlaylist
        // fills tracks.
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        String broadcast = Audioplayer_1616384979_070b3473be_PlaylistManager.getActionPrefix() + "broadcast.";
        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it, and the cache
        // services here add it to theirs.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request starts, so a quick reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The reply comes back as one of the three broadcasts above and drives what follows.
        startService(Audioplayer_1616384979_070b3473be_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Without this the broadcast manager keeps the receiver, and the activity with it, after
        // destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No saved playlist: the page's own tracks are expanded into an empty one and saved.
     */
    private void expandPlaylist() {
        // An empty playlist with the page's id and title is made current before the request goes
        // out.
        Audioplayer_1616384979_070b3473be_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.page_1616384979_playlist_id), getString(R.string.page_1616384979_title)));
        // Four string-array resource ids are sent, not the arrays themselves, together with
        // PLAYLIST_FILE and SAVE_AFTER_EXPANDING true.
        startService(new Intent(Audioplayer_1616384979_070b3473be_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audioplayer_1616384979_070b3473be_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.page_1616384979_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.page_1616384979_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.page_1616384979_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.page_1616384979_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        // Rebuilt from scratch each time; a null playlist leaves the list empty.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        // A full refresh, since any number of rows may have changed.
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        // The progress dialog goes up first and stays until a handler removes dialog 3.
        showDialog(3);
        // The listener carries the item, so the handlers get its title and url along with the
        // result.
        trackFetcher = new TrackFetcher(item.url, new FetchListener(this, item));
        trackFetcher.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The fields are read only when the dialog is created; after that the activity reuses
            // the built dialog.
            return new AlertDialog.Builder(this)
                    .setTitle(infoName)
                    .setMessage(getString(R.string.page_1616384979_info, infoArtist, infoAlbum, infoGenre, infoComment, infoPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // Other ids go to Activity's default handling.
        return super.onCreateDialog(id);
    }

    /**
     * Non-static, so it reads the enclosing activity's tracks and calls its showTrackInfo.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 has a TextView at its root, which onBindViewHolder casts itemView
            // to.
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Set again on every bind, because holders are reused for other positions; it captures
            // this position's item.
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
     * Listener bound to one AudioItem, so the fetched data reaches the activity with the item it was
     * requested for.
     */
    private static final class FetchListener implements TrackFetcher.TrackCallback {
        final AudioItem item;
        final Audioplayer_1616384979_070b3473be outer;

        FetchListener(Audioplayer_1616384979_070b3473be activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public void onResult(TrackResult result) {
            // showTrackResult picks the handler and moves to the UI thread.
            showTrackResult(outer, item, result);
        }

        @Override
        public void onError(String message, int code) {
            // Only codes -3 and -1 store the message in trackInfoError. Other codes are ignored.
            if ((code == -3) || (code == -1)) {
                outer.trackInfoError = message;
            }
        }
    }

    /**
     * Fills the info fields for one item and shows dialog 2 after dialog 3 is removed.
     */
    private static final class ShowInfo implements InfoCallback {
        final AudioItem item;
        final Audioplayer_1616384979_070b3473be outer;

        ShowInfo(Audioplayer_1616384979_070b3473be activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public void onInfo(TrackInfo info) {
            // Closes the progress dialog raised by showTrackInfo.
            outer.removeDialog(3);
            clearTrackFetcher(outer);
            outer.infoName = item.title;
            // A null info leaves artist, album and genre as empty strings, never null. Name and path
            // always come from the item.
            if (info != null) {
                // These tags may be null; replaceNullInfo below turns them into empty strings.
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment line is blank in every case here.
            outer.infoComment = "";
            outer.infoPath = item.url;
            replaceNullInfo(outer);
            // The flag is set before showDialog(2) is called.
            outer.infoDialogShown = true;
            // Dropped only after every field is set, so the rebuilt dialog shows this track and
            // not the one before.
            removeInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's name and path. Artist, album, genre and comment stay empty
     * strings.
     */
    private static final class ShowNameAndPath implements Runnable {
        final AudioItem item;
        final Audioplayer_1616384979_070b3473be outer;

        ShowNameAndPath(Audioplayer_1616384979_070b3473be activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public void run() {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            clearTrackFetcher(outer);
            // Dropping it before the fields change is enough, since showDialog(2) below builds it
            // after they are set.
            removeInfoDialog(outer);
            outer.infoName = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoPath = item.url;
            replaceNullInfo(outer);
            outer.infoDialogShown = true;
            outer.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a toast in place of the info dialog.
     */
    private static final class ShowInfoError implements Runnable {
        final Audioplayer_1616384979_070b3473be outer;

        ShowInfoError(Audioplayer_1616384979_070b3473be activity) {
            outer = activity;
        }

        @Override
        public void run() {
            // Only the progress dialog goes; the info fields and dialog 2 keep what they had.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
