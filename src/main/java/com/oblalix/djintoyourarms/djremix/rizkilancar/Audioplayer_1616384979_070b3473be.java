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

import java.util.ArrayList;
import java.util.List;

/**
 * A player page: lists the tracks of its playlist, and shows a track's info when it is tapped.
 * Its anonymous classes stay under 16, since $16 to $19 are the helpers' names.
 */
public class Audioplayer_1616384979_070b3473be extends Activity {

    private static final String PLAYLIST_FILE = "playlist_1616384979.json";
    private static final String EXTRA = "com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.";

    String trackInfoError;
    String infoName;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoDialogShown;

    private TrackFetcher trackFetcher;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1616384979_070b3473be_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * Hands the result on, on the UI thread: the info, a source with no tags, or one that could not
     * be read.
     */
    static void access$3300(final Audioplayer_1616384979_070b3473be activity, final AudioItem item, final TrackResult result) {
        Runnable show;
        if (result.unreadable) {
            show = new Audioplayer_1616384979_070b3473be$19(activity);
        } else if (result.info == null) {
            show = new Audioplayer_1616384979_070b3473be$18(activity, item);
        } else {
            show = () -> new Audioplayer_1616384979_070b3473be$17(activity, item).onInfo(result.info);
        }
        activity.runOnUiThread(show);
    }

    static void access$5300(Audioplayer_1616384979_070b3473be activity) {
        activity.trackFetcher = null;
    }

    static void access$5100(Audioplayer_1616384979_070b3473be activity) {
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
    static void access$5500(Audioplayer_1616384979_070b3473be activity) {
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
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        String broadcast = Audioplayer_1616384979_070b3473be_PlaylistManager.getActionPrefix() + "broadcast.";
        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1616384979_070b3473be_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No saved playlist: the page's own tracks are expanded into an empty one and saved.
     */
    private void expandPlaylist() {
        Audioplayer_1616384979_070b3473be_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.page_1616384979_playlist_id), getString(R.string.page_1616384979_title)));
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
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        trackFetcher = new TrackFetcher(item.url, new Audioplayer_1616384979_070b3473be$16(this, item));
        trackFetcher.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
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
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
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
}
